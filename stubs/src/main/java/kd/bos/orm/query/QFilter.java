// Stand-in for the platform, written from this project's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

/**
 * A filter evaluated in Java over loaded objects. and/or change the receiver and return it; a chain
 * is read left to right.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private String expr;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String expr, Object... params) {
        QFilter f = new QFilter(null, null, null);
        StringBuilder sb = new StringBuilder();
        int p = 0;
        for (char c : expr.toCharArray()) {
            if (c == '?' && params != null && p < params.length) {
                Object v = params[p++];
                sb.append(v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : String.valueOf(v));
            } else {
                sb.append(c);
            }
        }
        f.expr = sb.toString();
        return f;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.expr = expr;
        for (Object[] n : nests) {
            f.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return f;
    }

    /** The property paths this filter reads (for the stand-in's queries). */
    public Set<String> properties() {
        Set<String> set = new LinkedHashSet<>();
        if (property != null) {
            set.add(property);
        }
        for (Object[] n : nests) {
            set.addAll(((QFilter) n[1]).properties());
        }
        return set;
    }

    public boolean test(DynamicObject obj) {
        return test(obj, null);
    }

    /** Whether the object meets the filter; entry rows bound by entry name stand for their entry. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = testSelf(obj, bound);
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(obj, bound);
            result = "and".equals(n[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> bound) {
        if (expr != null) {
            String e = expr.trim().replace(" ", "");
            if ("1=1".equals(e) || "\"1\"=1".equals(e)) {
                return true;
            }
            return Expr.test(expr, name -> {
                List<Object> vs = Values.resolve(obj, name, bound);
                return vs.isEmpty() ? null : Values.plain(vs.get(0));
            });
        }
        if (property == null) {
            return true;
        }
        if (property.matches("\\d+")) {
            return match(property);
        }
        List<Object> vs = Values.resolve(obj, property, bound);
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
        if (vs.isEmpty()) {
            return negative || "is null".equals(cp);
        }
        for (Object v : vs) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return Values.eq(v, value);
            case "!=":
            case "<>":
                return !Values.eq(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object o : Values.list(value)) {
                    found |= Values.eq(v, o);
                }
                return "in".equals(cp) == found;
            case "like":
                return Values.like(v, value);
            case "not like":
                return !Values.like(v, value);
            case "is null":
                return v == null || "".equals(Values.plain(v));
            case "is not null":
                return v != null && !"".equals(Values.plain(v));
            default:
                throw new IllegalArgumentException("不支持的比较符: " + cp);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(expr != null ? expr : property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
