// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        propertyType = BigDecimal.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? BigDecimal.ZERO : coerce(null, defValue);
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value == null ? BigDecimal.ZERO : value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
