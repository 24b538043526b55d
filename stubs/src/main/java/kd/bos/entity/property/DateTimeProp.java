// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        propertyType = Date.class;
    }

    @Override
    public Object coerce(DynamicObject owner, Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(s, e);
            }
        }
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        return value;
    }
}
