// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** The type of a field, inferred from its values. */
public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType, TimestampType, AnyType;

    /** The type of a value; AnyType for null or an unknown class. */
    public static DataType of(Object v) {
        if (v instanceof String) return StringType;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return IntegerType;
        if (v instanceof Long) return LongType;
        if (v instanceof Number) return BigDecimalType;
        if (v instanceof Boolean) return BooleanType;
        if (v instanceof java.sql.Timestamp) return TimestampType;
        if (v instanceof Date) return DateType;
        return AnyType;
    }
}
