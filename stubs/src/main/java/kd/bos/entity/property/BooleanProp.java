// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue != null && coerce(null, defValue) == Boolean.TRUE;
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        String s = value == null ? "" : value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
