// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Turns a filter condition's rows into one QFilter, honouring brackets and and/or. */
public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType type, FilterCondition condition, boolean ignoreInvalid) {
        this(type, condition);
    }

    public void buildFilter() {
        buildFilter(false);
    }

    public void buildFilter(boolean ignore) {
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (SimpleFilterRow row : rows) {
            if (!tokens.isEmpty()) {
                tokens.add("1".equals(row.getLogic()) ? "or" : "and");
            }
            for (int i = 0; i < count(row.getLeftBracket(), '('); i++) {
                tokens.add("(");
            }
            tokens.add(single(row));
            for (int i = 0; i < count(row.getRightBracket(), ')'); i++) {
                tokens.add(")");
            }
        }
        qFilter = tokens.isEmpty() ? null : group(tokens, new int[] {0});
    }

    private QFilter group(List<Object> tokens, int[] pos) {
        QFilter result = null;
        String logic = null;
        while (pos[0] < tokens.size()) {
            Object t = tokens.get(pos[0]++);
            if (")".equals(t)) {
                break;
            }
            if ("and".equals(t) || "or".equals(t)) {
                logic = (String) t;
                continue;
            }
            QFilter item = "(".equals(t) ? group(tokens, pos) : (QFilter) t;
            result = result == null ? item : "or".equals(logic) ? result.or(item) : result.and(item);
        }
        return result;
    }

    private static int count(String s, char c) {
        int n = 0;
        for (char ch : (s == null ? "" : s).toCharArray()) {
            n += ch == c ? 1 : 0;
        }
        return n;
    }

    private QFilter single(SimpleFilterRow row) {
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            values.add(v.getValue());
        }
        String cp = row.getCompareType() == null ? "=" : row.getCompareType();
        Object value = cp.contains("in") ? values : values.isEmpty() ? null : values.get(0);
        return new QFilter(row.getFieldName(), cp, value);
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
