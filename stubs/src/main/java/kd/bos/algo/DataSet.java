// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory rows read through a cursor: next() and iteration consume rows; hasNext(), isEmpty()
 * and count() do not. Derived data sets (filter, join, groupBy, ...) are computed lazily, on
 * first use, from the rows of their sources that are unread at that time; a join consumes its
 * two sources, the others do not. copy() takes the unread rows at once.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private static final Pattern ALIAS = Pattern.compile("(?is)^\\s*(.*?)\\s+as\\s+([^\\s]+)\\s*$");

    private RowMeta meta;
    private List<Row> rows;
    private int pos;
    private Supplier<DataSet> pending;

    DataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private DataSet(Supplier<DataSet> pending) {
        this.pending = pending;
    }

    static DataSet lazy(Supplier<DataSet> pending) {
        return new DataSet(pending);
    }

    /** Builds a data set; a null type (or types array) is inferred from the column's values. */
    static DataSet build(String[] names, DataType[] types, List<Object[]> values) {
        Field[] fields = new Field[names.length];
        for (int c = 0; c < names.length; c++) {
            DataType t = types == null ? null : types[c];
            for (int r = 0; t == null && r < values.size(); r++) {
                Object v = c < values.get(r).length ? values.get(r)[c] : null;
                if (v != null) t = DataType.of(v);
            }
            fields[c] = new Field(names[c], t);
        }
        RowMeta m = new RowMeta(fields);
        List<Row> out = new ArrayList<>(values.size());
        for (Object[] v : values) out.add(new Row(m, v));
        return new DataSet(m, out);
    }

    /** Splits "expr as alias" into {expr, alias}; without alias the alias is the expression. */
    static String[] alias(String item) {
        Matcher m = ALIAS.matcher(item);
        return m.matches() ? new String[]{m.group(1), m.group(2)} : new String[]{item.trim(), item.trim()};
    }

    /** A type for an output column: the source field's type when expr names one, else null. */
    static DataType typeOf(String expr, RowMeta m) {
        int i = m.indexOf(expr);
        return i < 0 ? null : m.getField(i).getDataType();
    }

    /** A value key that is equal for equal values (numbers by value, dates by time). */
    static Object key(Object v) {
        if (v instanceof String && ((String) v).matches("-?(0|[1-9]\\d*)(\\.\\d+)?")) v = Expr.num(v);
        if (v instanceof Number) return Expr.num(v).stripTrailingZeros().toPlainString();
        if (v instanceof Date) return ((Date) v).getTime();
        return v;
    }

    private void load() {
        if (pending != null) {
            DataSet d = pending.get();
            pending = null;
            meta = d.getRowMeta();
            rows = d.rest();
        }
    }

    /** The unread rows, without consuming them. */
    List<Row> rest() {
        load();
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    /** The unread rows, consuming them: what a join reads is used up. */
    List<Row> take() {
        List<Row> r = rest();
        pos = rows.size();
        return r;
    }

    public RowMeta getRowMeta() {
        load();
        return meta;
    }

    public boolean hasNext() {
        load();
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) throw new NoSuchElementException("No more rows");
        return rows.get(pos++);
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** Iterating consumes the rows. */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        DataSetFactory.OPEN.remove(this);
        pending = null;
        if (meta == null) meta = new RowMeta(new Field[0]);
        rows = new ArrayList<>();
        pos = 0;
    }

    public DataSet copy() {
        List<Row> r = rest();
        return new DataSet(meta, r);
    }

    /** Number of non-null values of the field among the unread rows (distinct values if asked). */
    public int count(String field, boolean distinct) {
        List<Row> src = rest();
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Row r : src) {
            Object v = r.get(i);
            if (v != null && (!distinct || seen.add(key(v)))) n++;
        }
        return n;
    }

    public DataSet filter(String expr) {
        Expr.Node n = Expr.parse(expr);
        return lazy(() -> {
            List<Row> out = new ArrayList<>();
            for (Row r : rest()) {
                if (Expr.isTrue(n.eval(r::get))) out.add(r);
            }
            return new DataSet(meta, out);
        });
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        Expr.Node[] nodes = new Expr.Node[exprs.length];
        for (int i = 0; i < exprs.length; i++) nodes[i] = Expr.parse(exprs[i]);
        return lazy(() -> {
            List<Row> src = rest();
            int n0 = meta.getFieldCount();
            List<Object[]> values = new ArrayList<>(src.size());
            for (Row r : src) {
                Object[] v = Arrays.copyOf(r.values(), n0 + nodes.length);
                for (int i = 0; i < nodes.length; i++) v[n0 + i] = nodes[i].eval(r::get);
                values.add(v);
            }
            return build(concat(meta.getFieldNames(), aliases), Arrays.copyOf(types(meta), n0 + nodes.length), values);
        });
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static DataType[] types(RowMeta m) {
        DataType[] t = new DataType[m.getFieldCount()];
        for (int i = 0; i < t.length; i++) t[i] = m.getField(i).getDataType();
        return t;
    }

    /** Items are "expr" or "expr as alias". */
    public DataSet select(String[] fields) {
        return lazy(() -> {
            String[] e = new String[fields.length], a = new String[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String[] ea = alias(fields[i]);
                e[i] = ea[0];
                a[i] = ea[1];
            }
            return project(e, a);
        });
    }

    private DataSet project(String[] exprs, String[] aliases) {
        List<Row> src = rest();
        int n = exprs.length;
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        Expr.Node[] nodes = new Expr.Node[n];
        int[] direct = new int[n];
        for (int c = 0; c < n; c++) {
            direct[c] = meta.indexOf(exprs[c]);
            names[c] = direct[c] >= 0 && exprs[c].trim().equals(aliases[c].trim()) ? meta.getField(direct[c]).getName() : aliases[c];
            types[c] = typeOf(exprs[c], meta);
            nodes[c] = direct[c] >= 0 ? null : Expr.parse(exprs[c]);
        }
        List<Object[]> values = new ArrayList<>(src.size());
        for (Row r : src) {
            Object[] v = new Object[n];
            for (int c = 0; c < n; c++) v[c] = nodes[c] == null ? r.get(direct[c]) : nodes[c].eval(r::get);
            values.add(v);
        }
        return build(names, types, values);
    }

    public DataSet removeFields(String[] fields) {
        return lazy(() -> {
            List<Row> src = rest();
            Set<String> drop = new HashSet<>();
            for (String f : fields) drop.add(f.trim().toLowerCase());
            List<Integer> keep = new ArrayList<>();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                if (!drop.contains(meta.getField(i).getName().toLowerCase())) keep.add(i);
            }
            Field[] fs = new Field[keep.size()];
            for (int i = 0; i < fs.length; i++) fs[i] = meta.getField(keep.get(i));
            RowMeta m = new RowMeta(fs);
            List<Row> out = new ArrayList<>(src.size());
            for (Row r : src) {
                Object[] v = new Object[fs.length];
                for (int i = 0; i < fs.length; i++) v[i] = r.get(keep.get(i));
                out.add(new Row(m, v));
            }
            return new DataSet(m, out);
        });
    }

    /** Items are "expr", "expr asc" or "expr desc"; nulls sort first. The sort is stable. */
    public DataSet orderBy(String[] fields) {
        return lazy(() -> {
            List<Row> src = rest();
            Comparator<Row> order = null;
            for (String f : fields) {
                String s = f.trim();
                boolean desc = s.toLowerCase().endsWith(" desc");
                if (desc || s.toLowerCase().endsWith(" asc")) s = s.substring(0, s.lastIndexOf(' ')).trim();
                Expr.Node n = Expr.parse(s);
                Comparator<Row> c = (a, b) -> Expr.compare(n.eval(a::get), n.eval(b::get));
                if (desc) c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            if (order != null) src.sort(order);
            return new DataSet(meta, src);
        });
    }

    /** Appends the other's rows by position, under this data set's fields. */
    public DataSet union(DataSet other) {
        return lazy(() -> {
            List<Row> src = rest();
            for (Row r : other.rest()) src.add(new Row(meta, r.values()));
            return new DataSet(meta, src);
        });
    }

    public DataSet distinct() {
        return lazy(() -> {
            Set<List<Object>> seen = new HashSet<>();
            List<Row> out = new ArrayList<>();
            for (Row r : rest()) {
                List<Object> k = new ArrayList<>();
                for (Object v : r.values()) k.add(key(v));
                if (seen.add(k)) out.add(r);
            }
            return new DataSet(meta, out);
        });
    }

    /** One data set per group of equal values, in order of first appearance. */
    public DataSet[] splitByGroup(String[] groupFields) {
        List<Row> src = rest();
        int[] idx = new int[groupFields.length];
        for (int i = 0; i < idx.length; i++) idx[i] = meta.getFieldIndex(groupFields[i]);
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row r : src) groups.computeIfAbsent(groupKey(r, idx), k -> new ArrayList<>()).add(r);
        List<DataSet> out = new ArrayList<>();
        for (List<Row> g : groups.values()) out.add(new DataSet(meta, g));
        return out.toArray(new DataSet[0]);
    }

    static List<Object> groupKey(Row r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) k.add(key(r.get(i)));
        return k;
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    @Override
    public String toString() {
        load();
        StringBuilder sb = new StringBuilder("DataSet").append(Arrays.toString(meta.getFieldNames()));
        for (int i = pos; i < rows.size(); i++) sb.append('\n').append(rows.get(i));
        return sb.toString();
    }
}
