// Stand-in for the platform, written from this project's calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.MetadataLoader;

public class EntityMetadataCache {
    private static final Map<Long, TableDefine> TABLES = new HashMap<>();
    private static final Map<String, TableDefine> TABLE_KEYS = new HashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        return MetadataLoader.getType(number);
    }

    /** The table definition of an entity's head (entityKey = the number) or entry, with a stable id. */
    public static synchronized TableDefine loadTableDefine(String entityNumber, String entityKey) {
        String key = entityNumber + "#" + entityKey;
        TableDefine define = TABLE_KEYS.get(key);
        if (define == null) {
            define = new TableDefine(9_000_000_000L + TABLES.size() + 1, entityNumber);
            TABLES.put(define.getTableId(), define);
            TABLE_KEYS.put(key, define);
        }
        return define;
    }

    public static synchronized TableDefine loadTableDefine(Long tableId) {
        return TABLES.get(tableId);
    }

    /** The operations of an entity, from its metadata: key, type, name and (when set) the opbiz list. */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        com.alibaba.fastjson.JSONObject meta = MetadataLoader.getMeta(number);
        com.alibaba.fastjson.JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Map<String, Object> op = new HashMap<>();
                op.put("key", key);
                op.put("type", ops.getJSONObject(key).getString("type"));
                op.put("name", ops.getJSONObject(key).getString("name"));
                if (ops.getJSONObject(key).containsKey("opbiz")) {
                    op.put("opbiz", ops.getJSONObject(key).getJSONArray("opbiz").toJavaList(String.class));
                }
                list.add(op);
            }
        }
        return list;
    }
}
