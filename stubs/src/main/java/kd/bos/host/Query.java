// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/** The stand-in's flat queries: one row an object, or one a row of the entry that the select names. */
public final class Query {
    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?([\\w.]+)$");

    public final List<String> columns = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    public final List<Object[]> rows = new ArrayList<>();

    private Query() {
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : DataStore.loadAll(entity)) {
            if (accept(obj, filters, null)) {
                out.add(obj);
            }
        }
        return out;
    }

    static boolean accept(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static Query run(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Query q = new Query();
        MainEntityType type = DataStore.type(entity);
        for (String col : split(select)) {
            Matcher m = AS.matcher(col);
            if (m.matches() && !m.group(1).trim().isEmpty()) {
                q.paths.add(m.group(1).trim());
                q.columns.add(m.group(2));
            } else {
                q.paths.add(col);
                q.columns.add(col);
            }
        }
        List<String> chain = entryChain(type, q.paths);
        List<Object[]> tuples = new ArrayList<>();
        for (DynamicObject obj : DataStore.loadAll(entity)) {
            for (Map<String, DynamicObject> bound : bindings(obj, type, chain)) {
                if (accept(obj, filters, bound)) {
                    tuples.add(new Object[] {obj, bound});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> terms = split(orderBy);
            tuples.sort((a, b) -> {
                for (String term : terms) {
                    String[] parts = term.trim().split("\\s+");
                    String path = pathOf(q, parts[0]);
                    int c = Values.compare(value(a, path), value(b, path));
                    if (c != 0) {
                        return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        for (Object[] t : tuples) {
            if (top > 0 && q.rows.size() >= top) {
                break;
            }
            Object[] row = new Object[q.paths.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(t, q.paths.get(i));
            }
            q.rows.add(row);
        }
        return q;
    }

    private static String pathOf(Query q, String name) {
        int i = q.columns.indexOf(name);
        return i >= 0 ? q.paths.get(i) : name;
    }

    @SuppressWarnings("unchecked")
    private static Object value(Object[] tuple, String path) {
        if (path.startsWith("'") && path.endsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            return new java.math.BigDecimal(path);
        }
        List<Object> vs = Values.resolve((DynamicObject) tuple[0], path, (Map<String, DynamicObject>) tuple[1]);
        Object v = vs.isEmpty() ? null : Values.plain(vs.get(0));
        Object type = ((DynamicObject) tuple[0]).getDataEntityType();
        Object prop = v == null && type instanceof MainEntityType ? ((MainEntityType) type).findProperty(path) : null;
        // an empty base data field is read as the empty pk (0), as its column holds
        return prop instanceof BasedataProp ? DataStore.emptyPk(((BasedataProp) prop).getBaseEntityId()) : v;
    }

    public DynamicObjectCollection toCollection() {
        DynamicObjectType rowType = new DynamicObjectType("queryrow");
        rowType.setPrimaryKeyName(null);
        for (String c : columns) {
            rowType.registerSimpleProperty(c, Object.class);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < r.length; i++) {
                o.setRaw(columns.get(i), r[i]);
            }
            out.add(o);
        }
        return out;
    }

    /** The entries (outer first) whose rows the select expands. */
    private static List<String> entryChain(MainEntityType type, List<String> paths) {
        Map<String, EntityType> entities = type.getAllEntities();
        List<String> best = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = new ArrayList<>();
            String[] segs = path.split("\\.");
            DynamicObjectType current = type;
            for (String seg : segs) {
                IDataEntityProperty p = current.getProperties().get(seg);
                if (p == null) {
                    String owner = ownerEntry(current, seg);
                    if (owner == null) {
                        break;
                    }
                    chain.add(owner);
                    break;
                }
                if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)
                        && entities.containsKey(seg)) {
                    chain.add(seg);
                    current = ((DynamicCollectionProperty) p).getItemType();
                    continue;
                }
                break;
            }
            if (chain.size() > best.size()) {
                best = chain;
            }
        }
        if (best.size() == 1 && !(entities.get(best.get(0)).getParent() instanceof MainEntityType)) {
            String parent = entities.get(best.get(0)).getParent().getName();
            best.add(0, parent);
        }
        return best;
    }

    private static String ownerEntry(DynamicObjectType type, String field) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)
                    && ((DynamicCollectionProperty) p).getItemType().getProperties().containsKey(field)) {
                return p.getName();
            }
        }
        return null;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, MainEntityType type, List<String> chain) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        DynamicObjectType current = type;
        for (String entry : chain) {
            DynamicCollectionProperty prop = (DynamicCollectionProperty) current.getProperties().get(entry);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                DynamicObject owner = b.isEmpty() ? obj : b.get(current.getName().toLowerCase());
                List<DynamicObject> rows = owner == null ? new ArrayList<>() : owner.getDynamicObjectCollection(entry);
                if (rows.isEmpty()) {
                    rows = Arrays.asList(new DynamicObject(prop.getItemType()));
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(entry.toLowerCase(), row);
                    next.add(nb);
                }
            }
            out = next;
            current = prop.getItemType();
        }
        return out;
    }

    /** Splits a list at the commas that are outside parentheses and quotes. */
    public static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        int depth = 0;
        boolean quote = false;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                if (sb.toString().trim().length() > 0) {
                    out.add(sb.toString().trim());
                }
                sb.setLength(0);
                continue;
            }
            sb.append(c);
        }
        if (sb.toString().trim().length() > 0) {
            out.add(sb.toString().trim());
        }
        return out;
    }
}
