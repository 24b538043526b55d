// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefIdProp;

/**
 * The stand-in's ORM store: the saved objects of each entity, kept as copies whose base data values
 * are pks. Save and load copy; loads resolve references from the store.
 */
public final class DataStore {
    private static final AtomicLong IDS = new AtomicLong(3_000_000_000L);
    private static Map<String, LinkedHashMap<Object, DynamicObject>> tables = new HashMap<>();
    private static final Deque<Map<String, LinkedHashMap<Object, DynamicObject>>> SNAPSHOTS = new ArrayDeque<>();
    private static final int MAX_DEPTH = 3;

    private DataStore() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Forgets every saved object (for a fresh test). */
    public static synchronized void clear() {
        tables = new HashMap<>();
        SNAPSHOTS.clear();
    }

    public static synchronized void begin() {
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> e : tables.entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        SNAPSHOTS.push(copy);
    }

    public static synchronized void end(boolean rollback) {
        Map<String, LinkedHashMap<Object, DynamicObject>> snapshot = SNAPSHOTS.pop();
        if (rollback) {
            tables = snapshot;
        }
    }

    /** Whether a transaction is open: one whose end has not come yet. */
    public static synchronized boolean inTransaction() {
        return !SNAPSHOTS.isEmpty();
    }

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(MetadataLoader.storeOf(entity), k -> new LinkedHashMap<>());
    }

    public static Object emptyPk(String entity) {
        return isStringPk(entity) ? "" : 0L;
    }

    private static boolean isStringPk(String entity) {
        if (entity == null || !MetadataLoader.exists(entity)) {
            return false;
        }
        IDataEntityProperty pk = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey();
        return pk != null && pk.getPropertyType() == String.class;
    }

    /** A pk in the entity's own pk type (Long or String), whatever it was given as. */
    public static Object normalizePk(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        if (isStringPk(entity)) {
            return pk.toString();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }

    /** The object a base data field points to: loaded from the store, or one holding only its pk. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject obj = load(entity, pk, 1);
        if (obj == null) {
            obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            obj.setRaw("id", normalizePk(entity, pk));
        }
        return obj;
    }

    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        assignIds(obj);
        DynamicObjectType type = obj.getDynamicObjectType();
        if (type.getProperties().containsKey("createtime") && obj.get("createtime") == null) {
            obj.set("createtime", new Date());
        }
        if (type.getProperties().containsKey("modifytime")) {
            obj.set("modifytime", new Date());
        }
        table(entity).put(normalizePk(entity, obj.getPkValue()), toStored(obj));
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk)) {
            if (obj.getDynamicObjectType().getPrimaryKey().getPropertyType() == String.class) {
                obj.setRaw("id", String.valueOf(newId()));
            } else {
                obj.setRaw(obj.getDynamicObjectType().getPrimaryKeyName(), newId());
            }
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static DynamicObject toStored(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        int seq = 0;
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof BasedataProp) {
                copy.setRaw(p.getName(), v == null ? null : normalizePk(((BasedataProp) p).getBaseEntityId(), v));
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject stored = toStored(row);
                    if (stored.getDynamicObjectType().getProperties().containsKey("seq")) {
                        stored.setRaw("seq", ++seq);
                        row.setRaw("seq", seq);
                    }
                    rows.add(stored);
                }
                copy.setRaw(p.getName(), rows);
            } else {
                copy.setRaw(p.getName(), v);
            }
        }
        return copy;
    }

    private static DynamicObject fromStored(DynamicObject stored, int depth) {
        DynamicObject obj = new DynamicObject(stored.getDynamicObjectType());
        for (IDataEntityProperty p : stored.getDynamicObjectType().getProperties()) {
            Object v = stored.get(p.getName());
            if (p instanceof BasedataProp) {
                String ref = ((BasedataProp) p).getBaseEntityId();
                DynamicObject target = null;
                if (v != null && !v.equals(emptyPk(ref))) {
                    target = depth < MAX_DEPTH ? load(ref, v, depth + 1) : null;
                    if (target == null) {
                        target = new DynamicObject(EntityMetadataCache.getDataEntityType(ref));
                        target.setRaw("id", v);
                    }
                }
                obj.setRaw(p.getName(), target);
            } else if (p instanceof RefIdProp) {
                obj.setRaw(p.getName(), v);
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(fromStored(row, depth));
                }
            } else {
                obj.setRaw(p.getName(), v);
            }
        }
        return obj;
    }

    public static DynamicObject load(String entity, Object pk) {
        return load(entity, pk, 0);
    }

    private static synchronized DynamicObject load(String entity, Object pk, int depth) {
        LinkedHashMap<Object, DynamicObject> t = tables.get(MetadataLoader.storeOf(entity));
        if (t == null) {
            return null;
        }
        DynamicObject stored = t.get(normalizePk(entity, pk));
        return stored == null ? null : fromStored(stored, depth);
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        LinkedHashMap<Object, DynamicObject> t = tables.get(MetadataLoader.storeOf(entity));
        if (t != null) {
            for (DynamicObject stored : t.values()) {
                list.add(fromStored(stored, 0));
            }
        }
        return list;
    }

    public static synchronized boolean exists(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = tables.get(MetadataLoader.storeOf(entity));
        return t != null && t.containsKey(normalizePk(entity, pk));
    }

    public static synchronized void delete(String entity, Object pk) {
        LinkedHashMap<Object, DynamicObject> t = tables.get(MetadataLoader.storeOf(entity));
        if (t != null) {
            t.remove(normalizePk(entity, pk));
        }
    }

    /** The entities that have saved objects, with their stored copies (for the SQL side). */
    public static synchronized Map<String, LinkedHashMap<Object, DynamicObject>> tables() {
        return tables;
    }

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
