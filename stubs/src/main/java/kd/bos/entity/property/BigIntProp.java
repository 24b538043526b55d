// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BigIntProp extends FieldProp {
    public BigIntProp() {
        propertyType = Long.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? 0L : coerce(null, defValue);
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return coerce(owner, ((DynamicObject) value).getPkValue());
        }
        String s = value == null ? "" : value.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }
}
