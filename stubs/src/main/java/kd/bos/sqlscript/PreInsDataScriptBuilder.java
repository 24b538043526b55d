// Stand-in for the platform, written from this project's calls.
package kd.bos.sqlscript;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Insert scripts of the rows a where clause selects from a table. */
public class PreInsDataScriptBuilder {

    /** "sql": one INSERT statement a selected row, each ending with ";" on its own line. */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String selectFields, String where,
            Object option, Object context) {
        String sql = "SELECT " + selectFields + " FROM " + table + " WHERE " + where;
        String script = DB.query(route, sql, null, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append("INSERT INTO ").append(table).append(" (").append(selectFields).append(") VALUES (");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    sb.append(i > 1 ? ", " : "").append(literal(rs, i));
                }
                sb.append(");\r\n");
            }
            return sb.toString();
        });
        Map<String, Object> result = new HashMap<>();
        result.put("sql", script);
        return result;
    }

    private static String literal(ResultSet rs, int i) throws Exception {
        Object v = rs.getObject(i);
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        String s = v instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }
}
