// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.MulBasedataProp;

/** Paths over objects and value comparison, as the stand-in's filters and queries use them. */
public final class Values {
    private Values() {
    }

    /**
     * The values a path reaches from an object: basedata are followed, entries give one value a row
     * (rows bound by name are used alone), and an entry field may be named without its entry.
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        if (hasKey(obj, path)) {
            return one(obj.get(path));
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        List<Object> current = new ArrayList<>();
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(head);
        if (bound != null && bound.containsKey(head.toLowerCase())) {
            current.add(bound.get(head.toLowerCase()));
        } else if (prop instanceof MulBasedataProp) {
            boolean rowField = "fbasedataid".equals(rest) || "pkid".equals(rest);
            for (DynamicObject row : (DynamicObjectCollection) obj.get(head)) {
                current.add(row.get(rowField ? rest : "fbasedataid"));
            }
            if (rowField) {
                return current;
            }
        } else if (prop instanceof DynamicCollectionProperty) {
            current.addAll((DynamicObjectCollection) obj.get(head));
        } else if (prop != null) {
            current.add(obj.get(head));
        } else {
            // an entry's field named without its entry
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)
                        && ((DynamicCollectionProperty) p).getItemType().getProperties().containsKey(head)) {
                    List<Object> out = new ArrayList<>();
                    Collection<DynamicObject> rows = bound != null && bound.containsKey(p.getName().toLowerCase())
                            ? Collections.singletonList(bound.get(p.getName().toLowerCase()))
                            : (DynamicObjectCollection) obj.get(p.getName());
                    for (DynamicObject row : rows) {
                        out.addAll(resolve(row, path, bound));
                    }
                    return out;
                }
            }
            throw new IllegalArgumentException("编码为" + path + "的属性在实体" + obj.getDynamicObjectType().getName() + "中不存在");
        }
        if (rest == null) {
            return current;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : current) {
            if (o instanceof DynamicObject) {
                out.addAll(resolve((DynamicObject) o, rest, bound));
            } else if (o == null) {
                out.add(null);
            }
        }
        return out;
    }

    private static boolean hasKey(DynamicObject obj, String path) {
        return obj.containsProperty(path);
    }

    private static List<Object> one(Object v) {
        List<Object> l = new ArrayList<>(1);
        l.add(v);
        return l;
    }

    /** A value in comparable form: base data become their pk. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return blank(a) && blank(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean blank(Object v) {
        return v == null || "".equals(v);
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Orders two values: numbers by value (whatever their boxing), dates as dates, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** The values of an "in" operand: a collection, an array, or one value. */
    public static List<Object> list(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    public static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return String.valueOf(plain(v)).matches("(?s)" + re);
    }
}
