// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? "" : defValue.toString();
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
