// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.DataStore;

/** A reference to a base data object; a pk given to set is resolved from the store. */
public class BasedataProp extends FieldProp {
    protected String baseEntityId;
    private String refIdPropName;
    private DynamicSimpleProperty refIdProp;

    public BasedataProp() {
        propertyType = DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Points the field at another base entity. */
    public void setComplexType(DynamicObjectType type) {
        this.baseEntityId = type.getName();
    }

    public String getRefIdPropName() {
        return refIdPropName != null ? refIdPropName : name + "_id";
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    /** The pk field (x_id) of this field in its type. */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp != null ? refIdProp
                : (DynamicSimpleProperty) ((DynamicObjectType) getParent()).getProperty(getRefIdPropName());
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /** A new pk field for this field (to be added to a type). */
    public DynamicSimpleProperty createRefIDProp() {
        return new RefIdProp(this);
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        DynamicObject ref;
        if (value == null || value instanceof DynamicObject) {
            ref = (DynamicObject) value;
        } else if ("".equals(value) || Long.valueOf(0L).equals(DataStore.normalizePk(baseEntityId, value))) {
            ref = null;
        } else {
            ref = DataStore.reference(baseEntityId, value);
        }
        if (owner != null) {
            owner.setRaw(getRefIdPropName(), ref == null ? DataStore.emptyPk(baseEntityId) : ref.getPkValue());
        }
        return ref;
    }
}
