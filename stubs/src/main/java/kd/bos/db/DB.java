// Stand-in for the platform, written from this project's calls.
package kd.bos.db;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetFactory;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.exception.KDException;
import kd.bos.host.DataStore;
import kd.bos.host.MetadataLoader;

/**
 * SQL on one in-memory H2 database (routes are ignored). Before a statement, the tables of every
 * entity whose metadata table (head or entry) the SQL names are rebuilt from the ORM store; after a
 * writing statement they are copied back into the store. Tables that only SQL touches come from the
 * sql/*.sql resources on the class path, loaded once.
 */
public final class DB {
    private static final Pattern WORD = Pattern.compile("[A-Za-z0-9_$]+");
    private static Connection connection;
    private static Map<String, String> tableEntities;

    private DB() {
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(sql, true, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, true, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    /** The rows as a DataSet whose fields are the column labels of the SQL, lower-case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = plain(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return DataSetFactory.create(names, rows);
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    private interface Work<T> {
        T apply(Connection c) throws Exception;
    }

    /**
     * Unlike the platform's DB, which runs SQL against a real database, every call here, queries
     * included, first drops and recreates the tables of each entity the SQL names from the ORM
     * store. Those tables hold only the key columns and one column for each property with an
     * alias, so SQL that names any other column of the real table fails here.
     */
    private static <T> T run(String sql, boolean writes, Work<T> work) {
        synchronized (DataStore.class) {
            try {
                Connection c = connection();
                List<Table> tables = new ArrayList<>();
                for (String entity : entitiesIn(sql)) {
                    Table head = new Table(DataStore.type(entity), null, null);
                    load(c, head);
                    tables.add(head);
                }
                T result = work.apply(c);
                // Rows reach the store only at this point, after the SQL has run without an
                // exception. A statement that throws leaves the store unchanged, and its H2 tables
                // are rebuilt from the store on the next call.
                if (writes) {
                    for (Table head : tables) {
                        storeBack(c, head);
                    }
                }
                return result;
            } catch (KDException e) {
                throw e;
            } catch (Exception e) {
                KDException ex = new KDException(e.getMessage() + " SQL: " + sql);
                ex.initCause(e);
                throw ex;
            }
        }
    }

    // ---------------------------------------------------------------- database and discovery

    private static Connection connection() throws Exception {
        if (connection == null) {
            Connection c = DriverManager.getConnection("jdbc:h2:mem:fcs;DB_CLOSE_DELAY=-1");
            try (Statement st = c.createStatement()) {
                st.execute("CREATE ALIAS IF NOT EXISTS TO_DATE FOR \"" + SqlFunctions.class.getName() + ".toDate\"");
                for (URL url : resources("sql", ".sql")) {
                    String script;
                    try (InputStream in = url.openStream()) {
                        script = new String(readAll(in), StandardCharsets.UTF_8);
                    }
                    for (String stmt : script.split(";\\s*(\\r?\\n|$)")) {
                        if (!stmt.replaceAll("--[^\\n]*", "").trim().isEmpty()) {
                            st.execute(stmt);
                        }
                    }
                }
            }
            connection = c;
        }
        return connection;
    }

    /** The entities (by number) whose head or entry table the SQL names as a whole word. */
    private static Set<String> entitiesIn(String sql) throws Exception {
        if (tableEntities == null) {
            Map<String, String> map = new HashMap<>();
            for (URL url : resources("metadata", ".json")) {
                String file = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
                String formId = file.substring(0, file.length() - ".json".length());
                JSONObject meta = MetadataLoader.getMeta(formId);
                if (meta != null && meta.getString("table") != null) {
                    indexTables(meta, formId, map);
                }
            }
            tableEntities = map;
        }
        Set<String> entities = new LinkedHashSet<>();
        Matcher m = WORD.matcher(sql);
        while (m.find()) {
            String entity = tableEntities.get(m.group().toLowerCase());
            if (entity != null) {
                entities.add(entity);
            }
        }
        return entities;
    }

    private static void indexTables(JSONObject meta, String formId, Map<String, String> map) {
        if (meta.getString("table") != null) {
            map.putIfAbsent(meta.getString("table").toLowerCase(), formId);
            map.putIfAbsent(meta.getString("table").toLowerCase() + "_l", formId);
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                if (entries.get(name) instanceof JSONObject) {
                    indexTables(entries.getJSONObject(name), formId, map);
                }
            }
        }
    }

    /** The resources dir/*ext in every class path directory and jar. */
    private static List<URL> resources(String dir, String ext) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = DB.class.getClassLoader();
        }
        List<URL> urls = new ArrayList<>();
        Enumeration<URL> roots = loader.getResources(dir);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                File[] files = new File(root.toURI()).listFiles((d, n) -> n.endsWith(ext));
                if (files != null) {
                    java.util.Arrays.sort(files);
                    for (File f : files) {
                        urls.add(f.toURI().toURL());
                    }
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                List<String> names = new ArrayList<>();
                for (JarEntry e : Collections.list(jar.entries())) {
                    String n = e.getName();
                    if (n.startsWith(dir + "/") && n.endsWith(ext) && n.indexOf('/', dir.length() + 1) < 0) {
                        names.add(n);
                    }
                }
                Collections.sort(names);
                for (String n : names) {
                    urls.add(new URL("jar:" + root.getPath().substring(0, root.getPath().indexOf("!/") + 2) + n));
                }
            }
        }
        return urls;
    }

    // ---------------------------------------------------------------- tables of an entity

    /** The table of a head, entry or sub-entry: key columns, then one column a field. */
    private static final class Table {
        final EntityType type;
        final String name;
        final String entryProp;
        final List<String> columns = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final List<DynamicProperty> props = new ArrayList<>();
        final List<DynamicProperty> langProps = new ArrayList<>();
        final int first;
        final List<Table> children = new ArrayList<>();

        /** Head: fid. Entry: fentryid, fid. Sub-entry: fdetailid, fentryid (its parent row). */
        Table(EntityType type, Table parent, String entryProp) {
            this.type = type;
            this.name = type.getAlias();
            this.entryProp = entryProp;
            IDataEntityProperty pk = type.getPrimaryKey();
            columns.add(parent == null ? "fid" : parent.first == 1 ? "fentryid" : "fdetailid");
            types.add(pk != null && pk.getPropertyType() == String.class ? "VARCHAR" : "BIGINT");
            if (parent != null) {
                columns.add(parent.columns.get(0));
                types.add(parent.types.get(0));
            }
            first = columns.size();
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (dp instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) dp).getItemType();
                    if (!(dp instanceof MulBasedataProp) && item instanceof EntityType && item.getAlias() != null) {
                        children.add(new Table((EntityType) item, this, dp.getName()));
                    }
                } else if (!(dp instanceof RefIdProp) && dp.getAlias() != null
                        && !dp.getName().equals(type.getPrimaryKeyName())
                        && !columns.contains(dp.getAlias().toLowerCase())) {
                    columns.add(dp.getAlias().toLowerCase());
                    types.add(sqlType(dp));
                    props.add(dp);
                    if (dp instanceof MuliLangTextProp) {
                        langProps.add(dp);
                    }
                }
            }
        }
    }

    private static void load(Connection c, Table t) throws Exception {
        Map<Table, List<Object[]>> rows = new LinkedHashMap<>();
        LinkedHashMap<Object, DynamicObject> stored = DataStore.tables().get(t.type.getName());
        if (stored != null) {
            for (DynamicObject obj : stored.values()) {
                collectRows(t, obj, null, rows);
            }
        }
        create(c, t, rows);
    }

    private static void collectRows(Table t, DynamicObject obj, Object parentPk, Map<Table, List<Object[]>> rows) {
        Object[] row = new Object[t.columns.size()];
        row[0] = obj.getPkValue();
        if (t.first == 2) {
            row[1] = parentPk;
        }
        for (int i = 0; i < t.props.size(); i++) {
            row[t.first + i] = toSql(t.props.get(i), obj.get(t.props.get(i).getName()));
        }
        rows.computeIfAbsent(t, k -> new ArrayList<>()).add(row);
        for (Table child : t.children) {
            Object entries = obj.get(child.entryProp);
            if (entries instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) entries) {
                    collectRows(child, entry, row[0], rows);
                }
            }
        }
    }

    private static void create(Connection c, Table t, Map<Table, List<Object[]>> rows) throws Exception {
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(t.name).append(" (");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(t.name).append(" VALUES (");
        for (int i = 0; i < t.columns.size(); i++) {
            ddl.append(i == 0 ? "" : ", ").append(t.columns.get(i)).append(' ').append(t.types.get(i));
            insert.append(i == 0 ? "?" : ", ?");
        }
        try (Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + t.name);
            st.execute(ddl.append(')').toString());
        }
        List<Object[]> list = rows.getOrDefault(t, Collections.emptyList());
        if (!list.isEmpty()) {
            try (PreparedStatement ps = c.prepareStatement(insert.append(')').toString())) {
                for (Object[] row : list) {
                    bind(ps, row);
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
        for (Table child : t.children) {
            create(c, child, rows);
        }
        createLang(c, t, list);
    }

    /**
     * The "_L" table of the multi-language texts (read only): fpkid, the row's key column, flocaleid, then
     * one column a text; one row (zh_CN) an object.
     */
    private static void createLang(Connection c, Table t, List<Object[]> rows) throws Exception {
        if (t.langProps.isEmpty()) {
            return;
        }
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(t.name).append("_L (fpkid VARCHAR, ")
                .append(t.columns.get(0)).append(' ').append(t.types.get(0)).append(", flocaleid VARCHAR");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(t.name).append("_L VALUES (?, ?, ?");
        for (DynamicProperty p : t.langProps) {
            ddl.append(", ").append(p.getAlias()).append(" VARCHAR");
            insert.append(", ?");
        }
        try (Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + t.name + "_L");
            st.execute(ddl.append(')').toString());
        }
        try (PreparedStatement ps = c.prepareStatement(insert.append(')').toString())) {
            for (Object[] row : rows) {
                Object[] lang = new Object[3 + t.langProps.size()];
                lang[0] = row[0] + "_zh_CN";
                lang[1] = row[0];
                lang[2] = "zh_CN";
                for (int i = 0; i < t.langProps.size(); i++) {
                    lang[3 + i] = row[t.first + t.props.indexOf(t.langProps.get(i))];
                }
                bind(ps, lang);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return DataStore.emptyPk(((BasedataProp) p).getBaseEntityId()) instanceof String ? "VARCHAR" : "BIGINT";
        }
        Class<?> type = p.getPropertyType();
        if (type == Long.class) {
            return "BIGINT";
        } else if (type == Integer.class) {
            return "INT";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(38,10)";
        } else if (type == Date.class) {
            return "TIMESTAMP";
        } else if (type == Boolean.class) {
            return "CHAR(1)";
        }
        return "VARCHAR";
    }

    /** A stored value as it goes into its column. */
    private static Object toSql(DynamicProperty p, Object v) {
        if (p instanceof BasedataProp) {
            String ref = ((BasedataProp) p).getBaseEntityId();
            return v == null ? DataStore.emptyPk(ref) : DataStore.normalizePk(ref, v);
        }
        if (v == null || v instanceof Number || v instanceof String) {
            return v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        return v.toString();
    }

    // ---------------------------------------------------------------- back into the store

    private static void storeBack(Connection c, Table head) throws Exception {
        Map<Table, Map<Object, List<Object[]>>> byParent = new HashMap<>();
        readChildren(c, head, byParent);
        Map<Object, Object[]> rows = new LinkedHashMap<>();
        for (Object[] row : read(c, head)) {
            rows.put(row[0], row);
        }
        String entity = head.type.getName();
        LinkedHashMap<Object, DynamicObject> old = DataStore.tables().get(entity);
        LinkedHashMap<Object, DynamicObject> fresh = new LinkedHashMap<>();
        if (old != null) {
            for (Map.Entry<Object, DynamicObject> e : old.entrySet()) {
                Object[] row = rows.remove(toSql(e.getValue().getPkValue()));
                if (row != null) {
                    fresh.put(e.getKey(), rebuild(head, e.getValue(), row, byParent));
                }
            }
        }
        for (Object[] row : rows.values()) {
            DynamicObject obj = rebuild(head, null, row, byParent);
            fresh.put(DataStore.normalizePk(entity, obj.getPkValue()), obj);
        }
        DataStore.tables().put(entity, fresh);
    }

    private static void readChildren(Connection c, Table t, Map<Table, Map<Object, List<Object[]>>> byParent)
            throws Exception {
        for (Table child : t.children) {
            Map<Object, List<Object[]>> map = new HashMap<>();
            for (Object[] row : read(c, child)) {
                map.computeIfAbsent(row[1], k -> new ArrayList<>()).add(row);
            }
            byParent.put(child, map);
            readChildren(c, child, byParent);
        }
    }

    private static List<Object[]> read(Connection c, Table t) throws Exception {
        String sql = "SELECT " + String.join(", ", t.columns) + " FROM " + t.name
                + (t.columns.contains("fseq") ? " ORDER BY fseq" : "");
        List<Object[]> rows = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Object[] row = new Object[t.columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** A stored copy from a row: the old copy's values, with the columns that differ replaced. */
    private static DynamicObject rebuild(Table t, DynamicObject old, Object[] row,
            Map<Table, Map<Object, List<Object[]>>> byParent) {
        DynamicObject obj = new DynamicObject(t.type);
        if (old != null) {
            for (IDataEntityProperty p : t.type.getProperties()) {
                obj.setRaw(p.getName(), old.get(p.getName()));
            }
        }
        IDataEntityProperty pk = t.type.getPrimaryKey();
        Object id = row[0] == null ? (Object) DataStore.newId() : row[0];
        obj.setRaw(t.type.getPrimaryKeyName(), pk != null && pk.getPropertyType() == String.class
                ? String.valueOf(id) : Long.valueOf(((Number) id).longValue()));
        for (int i = 0; i < t.props.size(); i++) {
            DynamicProperty p = t.props.get(i);
            Object v = row[t.first + i];
            if (old == null || !same(toSql(p, old.get(p.getName())), v)) {
                fromSql(obj, p, v);
            }
        }
        for (Table child : t.children) {
            Map<Object, DynamicObject> oldRows = new HashMap<>();
            Object oldEntries = old == null ? null : old.get(child.entryProp);
            if (oldEntries instanceof DynamicObjectCollection) {
                for (DynamicObject e : (DynamicObjectCollection) oldEntries) {
                    oldRows.put(toSql(e.getPkValue()), e);
                }
            }
            DynamicObjectCollection entries = new DynamicObjectCollection();
            for (Object[] r : byParent.get(child).getOrDefault(row[0], Collections.emptyList())) {
                entries.add(rebuild(child, oldRows.get(r[0]), r, byParent));
            }
            obj.setRaw(child.entryProp, entries);
        }
        return obj;
    }

    /** A pk as H2 gives it back (Long or String). */
    private static Object toSql(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static void fromSql(DynamicObject obj, DynamicProperty p, Object v) {
        v = plain(v);
        if (p instanceof BasedataProp) {
            String ref = ((BasedataProp) p).getBaseEntityId();
            Object pk = v == null ? null : DataStore.normalizePk(ref, v);
            if (pk != null && pk.equals(DataStore.emptyPk(ref))) {
                pk = null;
            }
            obj.setRaw(p.getName(), pk);
            obj.setRaw(((BasedataProp) p).getRefIdPropName(), pk == null ? DataStore.emptyPk(ref) : pk);
        } else {
            obj.setRaw(p.getName(), p.coerce(obj, v));
        }
    }

    // ---------------------------------------------------------------- values

    private static void bind(PreparedStatement ps, Object[] params) throws Exception {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
    }

    /** A value read from H2 in the form the rest of the stand-in uses. */
    private static Object plain(Object v) {
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0) : b;
        }
        return v;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Functions the project's SQL calls that H2 lacks (registered as aliases; not for callers). */
    public static final class SqlFunctions {
        private SqlFunctions() {
        }

        /** to_date('yyyy-MM-dd') or to_date('yyyy-MM-dd HH:mm:ss'). */
        public static Timestamp toDate(String s) throws Exception {
            if (s == null || s.trim().isEmpty()) {
                return null;
            }
            String f = s.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new Timestamp(new SimpleDateFormat(f).parse(s.trim()).getTime());
        }
    }
}
