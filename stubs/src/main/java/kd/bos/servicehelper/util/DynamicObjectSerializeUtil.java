// Stand-in for the platform, written from this project's calls.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.RefIdProp;

/** Objects to JSON and back: base data as their pk, entries as lists of rows. */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object o : objs) {
            list.add(toMap((DynamicObject) o));
        }
        return JSON.toJSONString(list);
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof RefIdProp) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray arr = JSON.parseArray(json);
        Object[] out = new Object[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            out[i] = fromMap(arr.getJSONObject(i), type);
        }
        return out;
    }

    private static DynamicObject fromMap(JSONObject map, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!map.containsKey(p.getName()) || p instanceof RefIdProp) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty && map.get(p.getName()) instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                JSONArray arr = map.getJSONArray(p.getName());
                for (int i = 0; i < arr.size(); i++) {
                    rows.add(fromMap(arr.getJSONObject(i), ((DynamicCollectionProperty) p).getItemType()));
                }
            } else if (p.getName().equals(type.getPrimaryKeyName())) {
                obj.setRaw(p.getName(), map.get(p.getName()));
            } else {
                obj.set(p.getName(), map.get(p.getName()));
            }
        }
        return obj;
    }
}
