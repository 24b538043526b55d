// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;

/**
 * The stand-in's designer metadata: one JSON file a form, metadata/&lt;formId&gt;.json on the class path
 * (format in DESIGN.md), turned into entity types.
 */
public final class MetadataLoader {
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private MetadataLoader() {
    }

    /** The form's metadata JSON, or null when no file names it. */
    public static JSONObject getMeta(String formId) {
        if (formId == null) {
            return null;
        }
        JSONObject meta = JSONS.get(formId);
        if (meta == null) {
            try (InputStream in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("metadata/" + formId + ".json")) {
                if (in == null) {
                    return null;
                }
                meta = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            JSONS.put(formId, meta);
        }
        return meta;
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean exists(String formId) {
        return getMeta(formId) != null;
    }

    /** Whether the metadata is of a form over another entity ("entity"), whose data it shows and saves. */
    public static boolean isFormOf(JSONObject meta) {
        return meta != null && meta.containsKey("entity") && !"list".equals(meta.getString("type"));
    }

    /** The entity whose store keeps the data of a form or entity: the one a form is over, else itself. */
    public static String storeOf(String number) {
        JSONObject meta = getMeta(number);
        return isFormOf(meta) ? meta.getString("entity") : number;
    }

    public static MainEntityType getType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type != null) {
            return type;
        }
        JSONObject meta = getMeta(number);
        if (meta == null) {
            throw new IllegalArgumentException("实体元数据不存在: " + number);
        }
        if (isFormOf(meta)) {
            return getType(meta.getString("entity"));
        }
        String kind = meta.getString("type");
        type = "bill".equals(kind) ? new BillEntityType(number)
                : "basedata".equals(kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setDisplayName(new LocaleString(meta.getString("name")));
        type.setAlias(meta.getString("table"));
        type.setAppId(meta.getString("app"));
        if (meta.containsKey("dbroute")) {
            type.setDBRouteKey(meta.getString("dbroute"));
        }
        TYPES.put(number, type);
        fill(type, meta, "text".equals(meta.getString("pk")) ? String.class : Long.class);
        return type;
    }

    private static void fill(EntityType type, JSONObject meta, Class<?> pkType) {
        DynamicSimpleProperty pk = type.registerSimpleProperty("id", pkType);
        pk.setAlias(type instanceof EntryType ? "FEntryId" : "FId");
        if (type instanceof EntryType) {
            type.registerSimpleProperty("seq", Integer.class).setAlias("FSeq");
        }
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                addField(type, name, fields.get(name));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                JSONObject entryMeta = entries.getJSONObject(name);
                EntryType entry = name.endsWith("_lk") ? new LinkEntryType(name)
                        : type instanceof EntryType ? new SubEntryType(name) : new EntryType(name);
                entry.setAlias(entryMeta == null ? null : entryMeta.getString("table"));
                entry.setParent(type);
                fill(entry, entryMeta == null ? new JSONObject() : entryMeta, Long.class);
                if (name.endsWith("_lk")) {
                    for (String f : new String[] {"_stableid", "_sbillid", "_sid"}) {
                        addField(entry, name + f, "bigint");
                    }
                }
                EntryProp prop = new EntryProp();
                prop.setName(name);
                prop.setDisplayName(new LocaleString(entryMeta == null || entryMeta.getString("name") == null ? name
                        : entryMeta.getString("name")));
                prop.setItemType(entry);
                type.addProperty(prop);
            }
        }
    }

    private static void addField(EntityType type, String name, Object spec) {
        JSONObject def = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof String ? (String) spec : def.getString("type");
        String ref = null;
        int colon = kind.indexOf(':');
        if (colon > 0) {
            ref = kind.substring(colon + 1);
            kind = kind.substring(0, colon);
        }
        DynamicProperty prop = newProp(kind);
        prop.setName(name);
        prop.setAlias("f" + name);
        prop.setDisplayName(new LocaleString(def.getString("name") == null ? name : def.getString("name")));
        if (prop instanceof FieldProp) {
            ((FieldProp) prop).setMustInput(def.getBooleanValue("must"));
            ((FieldProp) prop).setDefValue(def.get("default"));
        }
        if (prop instanceof ComboProp) {
            List<ValueMapItem> items = new ArrayList<>();
            JSONArray arr = def.getJSONArray("items");
            for (int i = 0; arr != null && i < arr.size(); i++) {
                String item = arr.getString(i);
                int c = item.indexOf(':');
                items.add(new ValueMapItem(null, c < 0 ? item : item.substring(0, c),
                        new LocaleString(c < 0 ? item : item.substring(c + 1))));
            }
            ((ComboProp) prop).setComboItems(items);
        }
        if (prop instanceof BasedataProp) {
            BasedataProp bd = (BasedataProp) prop;
            bd.setBaseEntityId(ref != null ? ref : "org".equals(kind) ? "bos_org"
                    : "user".equals(kind) ? "bos_user" : "currency".equals(kind) ? "bd_currency" : null);
            prop.setAlias(def.getString("column") != null ? def.getString("column") : "f" + name + "id");
            type.addProperty(prop);
            type.addProperty(new RefIdProp(bd));
            return;
        }
        if (prop instanceof MulBasedataProp) {
            MulBasedataProp mul = (MulBasedataProp) prop;
            mul.setBaseEntityId(ref);
            EntityType item = new EntityType(name);
            item.setParent(type);
            item.registerSimpleProperty("pkid", Long.class);
            item.setPrimaryKeyName("pkid");
            JSONObject f = new JSONObject();
            f.put("fbasedataid", "basedata:" + ref);
            for (String key : f.keySet()) {
                addField(item, key, f.get(key));
            }
            mul.setItemType(item);
        }
        type.addProperty(prop);
        if (prop instanceof LargeTextProp) {
            addField(type, name + "_tag", "text");
        }
    }

    private static DynamicProperty newProp(String kind) {
        switch (kind) {
            case "largetext":
                return new LargeTextProp();
            case "mullang":
                return new MuliLangTextProp();
            case "integer":
                return new IntegerProp();
            case "bigint":
            case "long":
                return new BigIntProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                return new AmountProp();
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "combo":
                return new ComboProp();
            case "mulcombo":
                return new MulComboProp();
            case "basedata":
                return new BasedataProp();
            case "org":
                return new OrgProp();
            case "user":
                return new UserProp();
            case "currency":
                return new CurrencyProp();
            case "mulbasedata":
                return new MulBasedataProp();
            default:
                return new TextProp();
        }
    }
}
