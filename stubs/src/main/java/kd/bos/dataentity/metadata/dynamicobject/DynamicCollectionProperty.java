// Stand-in for the platform, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    protected DynamicObjectType itemType;

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
        if (value instanceof Iterable) {
            for (Object o : (Iterable<?>) value) {
                rows.add((DynamicObject) o);
            }
        }
        return rows;
    }
}
