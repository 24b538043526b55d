// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** Several references to base data: rows whose fbasedataid holds the object. */
public class MulBasedataProp extends DynamicCollectionProperty {
    protected String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The base data field of its rows (fbasedataid). */
    public BasedataProp getRefBaseProp() {
        return (BasedataProp) itemType.getProperty("fbasedataid");
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
        Iterable<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof Iterable ? (Iterable<?>) value : null;
        if (items != null) {
            for (Object o : items) {
                if (o instanceof DynamicObject && ((DynamicObject) o).getDynamicObjectType() == itemType) {
                    rows.add((DynamicObject) o);
                } else {
                    rows.addNew().set("fbasedataid", o);
                }
            }
        }
        return rows;
    }
}
