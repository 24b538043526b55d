// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/** One row of a DataSet. Getters convert between number types, strings and dates. */
public class Row implements Serializable {
    private static final long serialVersionUID = 1L;
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = java.util.Arrays.copyOf(values, meta.getFieldCount());
    }

    Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    /** The value of the field (case-insensitive); AlgoException for an unknown field. */
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        if (v == null) return null;
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public Long getLong(String field) {
        BigDecimal b = getBigDecimal(field);
        return b == null ? null : b.longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || "".equals(v)) return null;
        BigDecimal b = Expr.num(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
        if (b == null) throw new AlgoException("Not a number: " + field + "=" + v);
        return b;
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v == null || "".equals(v)) return null;
        Date d = Expr.date(v);
        if (d == null) throw new AlgoException("Not a date: " + field + "=" + v);
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(meta.getField(i).getName()).append('=').append(values[i]);
        }
        return sb.append(']').toString();
    }
}
