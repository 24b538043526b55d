// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

/** The pk column (x_id) of a base data field x: setting it sets the reference too. */
public class RefIdProp extends FieldProp {
    private final BasedataProp ref;

    public RefIdProp(BasedataProp ref) {
        this.ref = ref;
        this.name = ref.getRefIdPropName();
        this.propertyType = Object.class;
    }

    @Override
    public Object getDefaultValue() {
        return DataStore.emptyPk(ref.getBaseEntityId());
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        owner.setRaw(ref.getName(), ref.coerce(owner, value));
        DynamicObject obj = (DynamicObject) owner.get(ref.getName());
        return obj == null ? getDefaultValue() : obj.getPkValue();
    }
}
