// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * An inner or left join being set up. on() and select() change this object and return it.
 * Without select(), the output has every left field, then every right field. Rows with a null
 * key never match; a left join keeps unmatched left rows with nulls on the right.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean leftOuter;
    private final List<String[]> ons = new ArrayList<>();
    private String[] both;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean leftOuter) {
        this.left = left;
        this.right = right;
        this.leftOuter = leftOuter;
    }

    public JoinDataSet on(String leftField, String rightField) {
        ons.add(new String[]{leftField, rightField});
        return this;
    }

    /** Output fields looked up on the left first, then on the right ("expr [as alias]"). */
    public JoinDataSet select(String[] fields) {
        both = fields;
        leftFields = null;
        rightFields = null;
        return this;
    }

    /** Output: the left fields, then the right fields ("expr [as alias]"). */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        both = null;
        return this;
    }

    public DataSet finish() {
        return DataSet.lazy(this::compute);
    }

    private DataSet compute() {
        List<Row> lrows = left.take(), rrows = right.take();
        RowMeta lm = left.getRowMeta(), rm = right.getRowMeta();
        int[] li = new int[ons.size()], ri = new int[ons.size()];
        for (int i = 0; i < li.length; i++) {
            li[i] = lm.getFieldIndex(ons.get(i)[0]);
            ri[i] = rm.getFieldIndex(ons.get(i)[1]);
        }
        Map<List<Object>, List<Row>> index = new HashMap<>();
        for (Row r : rrows) {
            List<Object> k = DataSet.groupKey(r, ri);
            if (!k.contains(null)) index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        // Output columns: 0 = resolve on both sides, 1 = left only, 2 = right only.
        List<String[]> cols = new ArrayList<>();
        List<Integer> sides = new ArrayList<>();
        if (both != null) {
            for (String f : both) add(cols, sides, f, 0);
        } else if (leftFields != null) {
            for (String f : leftFields) add(cols, sides, f, 1);
            for (String f : rightFields == null ? new String[0] : rightFields) add(cols, sides, f, 2);
        } else {
            for (String f : lm.getFieldNames()) add(cols, sides, f, 1);
            for (String f : rm.getFieldNames()) add(cols, sides, f, 2);
        }
        int n = cols.size();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        Expr.Node[] nodes = new Expr.Node[n];
        for (int c = 0; c < n; c++) {
            String expr = cols.get(c)[0];
            int side = sides.get(c);
            names[c] = cols.get(c)[1];
            boolean onLeft = side != 2 && lm.indexOf(expr) >= 0;
            types[c] = DataSet.typeOf(expr, onLeft || side == 1 ? lm : rm);
            nodes[c] = Expr.parse(expr);
        }
        List<Object[]> values = new ArrayList<>();
        for (Row l : lrows) {
            List<Row> matches = index.get(DataSet.groupKey(l, li));
            if (matches == null) matches = leftOuter ? Collections.singletonList((Row) null) : Collections.<Row>emptyList();
            for (Row r : matches) {
                Object[] v = new Object[n];
                for (int c = 0; c < n; c++) v[c] = nodes[c].eval(resolver(sides.get(c), lm, l, rm, r));
                values.add(v);
            }
        }
        return DataSet.build(names, types, values);
    }

    private static void add(List<String[]> cols, List<Integer> sides, String item, int side) {
        cols.add(DataSet.alias(item));
        sides.add(side);
    }

    private static Function<String, Object> resolver(int side, RowMeta lm, Row l, RowMeta rm, Row r) {
        return name -> side == 1 || (side == 0 && lm.indexOf(name) >= 0) ? value(lm, l, name) : value(rm, r, name);
    }

    private static Object value(RowMeta m, Row r, String name) {
        int i = m.getFieldIndex(name);
        return r == null ? null : r.get(i);
    }
}
