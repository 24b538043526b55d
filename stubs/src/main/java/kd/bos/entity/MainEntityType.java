// Stand-in for the platform, written from this project's calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends EntityType {
    protected String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** A copy with copies of its properties and entries, to which run-time fields may be added. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = (MainEntityType) newType(getClass(), name);
        copy.setAlias(alias);
        copy.setDisplayName(displayName);
        copy.setAppId(appId);
        copy.setDBRouteKey(dbRouteKey);
        copy.setPrimaryKeyName(primaryKeyName);
        copyProperties(this, copy);
        return copy;
    }

    private static DynamicObjectType newType(Class<?> cls, String name) {
        try {
            return (DynamicObjectType) cls.getConstructor(String.class).newInstance(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyProperties(DynamicObjectType from, DynamicObjectType to) {
        for (IDataEntityProperty p : from.getProperties()) {
            DynamicProperty copy = ((DynamicProperty) p).copy();
            if (copy instanceof DynamicCollectionProperty && !(copy instanceof MulBasedataProp)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectType itemCopy = newType(item.getClass(), item.getName());
                itemCopy.setAlias(item.getAlias());
                itemCopy.setParent(to);
                itemCopy.setPrimaryKeyName(item.getPrimaryKeyName());
                copyProperties(item, itemCopy);
                ((DynamicCollectionProperty) copy).setItemType(itemCopy);
            }
            to.addProperty(copy);
        }
    }

    /** The head (under the entity number) and every entry and sub-entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        map.put(getName(), this);
        collectEntities(this, map);
        return map;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> map) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item instanceof EntityType) {
                    map.put(p.getName(), (EntityType) item);
                    collectEntities(item, map);
                }
            }
        }
    }

    /** The fields of the head and of every entry, by bare name (the head's first). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if ((p instanceof FieldProp || p instanceof MulBasedataProp) && !map.containsKey(p.getName())) {
                    map.put(p.getName(), p);
                }
            }
        }
        return map;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    /** A property of the head or of any entry, by name; "entry.field" is accepted too. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            EntityType entry = getAllEntities().get(name.substring(0, dot));
            return entry == null ? null : entry.getProperties().get(name.substring(dot + 1));
        }
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty p = type.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
