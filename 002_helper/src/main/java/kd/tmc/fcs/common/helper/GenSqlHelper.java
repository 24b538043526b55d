/*
 * Builds SQL insert scripts for operation business rule metadata and hands SQL or XML text to the
 * browser as temporary downloadable files. exportMetaSql appends two generated scripts to a
 * caller-owned StringBuilder, entry rows first and header rows second, both limited by the same
 * rule and object type filter. exportLongTextXml turns each text buffer in a map into UTF-8 bytes
 * and passes each one to exportSql, which stores it in the temporary file cache and opens the
 * returned URL in the current view.
 */
package kd.tmc.fcs.common.helper;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * sql生成
 */
public class GenSqlHelper {

    /**
     * 导出元数据相关sql
     * @param builder
     * @param meta
     * @param opBizRule
     * @param objectTypeIdSet
     */
    public static void exportMetaSql(PreInsDataScriptBuilder builder, StringBuilder meta, String opBizRule, Set<String> objectTypeIdSet) {
        // Values are run through escapeSql before being quoted, so a rule such as O'Neil becomes
        // 'O''Neil' and each object type id becomes one quoted item in the IN list.
        String metaWhere = "FOPBIZRULE = '" + escapeSql(opBizRule) + "' AND FOBJECTTYPEID IN ('"
                + objectTypeIdSet.stream().map(GenSqlHelper::escapeSql).collect(Collectors.joining("','")) + "')";
        String metaESelect = "FID,FOPERATIONKEY,FENTRYID,FSEQ";
        // Entry rows have no rule or type columns of their own, so they are chosen through a
        // subquery on their header table with the same filter.
        String metaEWhere = "FID IN (SELECT FID FROM T_META_OPBIZRULESET WHERE " + metaWhere + ")";
        Map<String, Object> metaEMap = builder.genInsertSQLScript(DBRouteConst.META, "T_META_OPBIZRULESETENTRY", metaESelect, metaEWhere, null, null);
        // Only the "sql" value of the generator's result map is used, and a blank line separates
        // it from the next script.
        meta.append(metaEMap.get("sql"));
        meta.append("\r\n\r\n");
        String metaSelect = "FID,FOPBIZRULE,FENABLED,FOBJECTTYPEID";
        Map<String, Object> metaMap = builder.genInsertSQLScript(DBRouteConst.META, "T_META_OPBIZRULESET", metaSelect, metaWhere, null, null);
        meta.append(metaMap.get("sql"));
        meta.append("\r\n\r\n");
    }

    /**
     * 转义sql字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside one SQL string literal; null passes
        // through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 导出长文本xml数据
     * @param view
     * @param map
     */
    public static void exportLongTextXml(IFormView view, Map<String, Object> map) {
        Object xml = map.get("xml");
        if (xml != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> longTextDataFile = (HashMap<String, Object>) xml;
            for (Map.Entry<String, Object> entry : longTextDataFile.entrySet()) {
                StringWriter sw = (StringWriter) entry.getValue();
                GenSqlHelper.exportSql(view, sw.toString().getBytes(StandardCharsets.UTF_8), entry.getKey());
            }
        }
    }

    /**
     * 生成sql文件并直接下载
     * @param view
     * @param sql
     * @param sqlName
     */
    public static void exportSql(IFormView view, byte[] sql, String sqlName) {
        // The same view must be the one that opens the URL, since the browser download starts from
        // view.openUrl.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlName, sql, 5000);
        view.openUrl(url);
    }
}
