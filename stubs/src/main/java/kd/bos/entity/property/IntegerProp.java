// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends DecimalProp {
    public IntegerProp() {
        propertyType = Integer.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? 0 : coerce(null, defValue);
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String s = value == null ? "" : value.toString().trim();
        return s.isEmpty() ? 0 : new java.math.BigDecimal(s).intValue();
    }
}
