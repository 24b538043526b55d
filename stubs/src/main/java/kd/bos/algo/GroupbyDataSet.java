// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A grouping being set up; each aggregate call changes this object and returns it. finish()
 * gives the group fields, then the aggregates in call order, one row per group in order of first
 * appearance. sum ignores nulls (null when all are null); count counts rows; countDistinct
 * counts distinct non-null values and keeps the field's name.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggs = new ArrayList<>(); // {kind, field, output name}

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggs.add(new String[]{"sum", field, field});
        return this;
    }

    /** Number of rows in the group, under the given name. */
    public GroupbyDataSet count(String alias) {
        aggs.add(new String[]{"count", null, alias});
        return this;
    }

    public GroupbyDataSet countDistinct(String[] fields) {
        for (String f : fields) aggs.add(new String[]{"countDistinct", f, f});
        return this;
    }

    public DataSet finish() {
        return DataSet.lazy(this::compute);
    }

    private DataSet compute() {
        List<Row> rows = source.rest();
        RowMeta m = source.getRowMeta();
        int[] gi = new int[groupFields.length];
        for (int i = 0; i < gi.length; i++) gi[i] = m.getFieldIndex(groupFields[i]);
        int[] ai = new int[aggs.size()];
        for (int i = 0; i < ai.length; i++) ai[i] = aggs.get(i)[1] == null ? -1 : m.getFieldIndex(aggs.get(i)[1]);
        Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
        for (Row r : rows) groups.computeIfAbsent(DataSet.groupKey(r, gi), k -> new ArrayList<>()).add(r);

        int n = gi.length + ai.length;
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < gi.length; i++) {
            names[i] = m.getField(gi[i]).getName();
            types[i] = m.getField(gi[i]).getDataType();
        }
        for (int a = 0; a < ai.length; a++) {
            String kind = aggs.get(a)[0];
            names[gi.length + a] = aggs.get(a)[2];
            types[gi.length + a] = "sum".equals(kind) ? DataType.BigDecimalType : DataType.IntegerType;
        }
        List<Object[]> values = new ArrayList<>();
        for (List<Row> g : groups.values()) {
            Object[] v = new Object[n];
            for (int i = 0; i < gi.length; i++) v[i] = g.get(0).get(gi[i]);
            for (int a = 0; a < ai.length; a++) v[gi.length + a] = aggregate(aggs.get(a)[0], ai[a], g);
            values.add(v);
        }
        return DataSet.build(names, types, values);
    }

    private static Object aggregate(String kind, int field, List<Row> group) {
        if ("count".equals(kind)) return group.size();
        Object result = null;
        Set<Object> seen = new HashSet<>();
        for (Row r : group) {
            Object v = r.get(field);
            if (v == null) continue;
            if ("countDistinct".equals(kind)) {
                seen.add(DataSet.key(v));
            } else {
                BigDecimal b = Expr.num(v);
                if (b == null) throw new AlgoException("Not a number: " + v);
                result = result == null ? b : ((BigDecimal) result).add(b);
            }
        }
        return "countDistinct".equals(kind) ? (Object) seen.size() : result;
    }
}
