// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.log.bean.SnapLog;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Report snapshots (entity tmc_datasnap): a report's rows, fields and columns, each Java-serialized,
 * Base64-encoded and gzip-compressed (GzipUtils) into snap_tag, fields_tag and columns_tag.
 */
public class SnapDataHelper {
    private static final String SNAP = "tmc_datasnap";

    /** Saves the rows of the data set (closed afterwards) as a snapshot of the form, created now. */
    public static void saveDataSet(String formId, long orgId, String snapNum, DataSet ds,
            List<AbstractReportColumn> columns) {
        List<Row> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row);
        }
        ds.close();
        DynamicObject snap = BusinessDataServiceHelper.newDynamicObject(SNAP);
        snap.set("number", snapNum);
        snap.set("formid", formId);
        snap.set("org", orgId);
        snap.set("fields_tag", tag(ds.getRowMeta().getFields()));
        snap.set("snap_tag", tag(rows));
        snap.set("columns_tag", tag(columns));
        SaveServiceHelper.save(new DynamicObject[] {snap});
    }

    private static String tag(Object value) {
        return GzipUtils.compress(SerializationUtils.serializeToBase64(value));
    }

    /** The latest snapshot of the form created on the day of snapDate; a null org or number matches any. */
    public static DynamicObject getDataSnap(String formId, Long orgId, String snapNumber, Date snapDate) {
        Date begin = DateUtils.getDataFormat(snapDate, true);
        QFilter filter = new QFilter("formid", "=", formId);
        if (orgId != null) {
            filter.and("org", "=", orgId);
        }
        if (snapNumber != null) {
            filter.and("number", "=", snapNumber);
        }
        filter.and("createtime", ">=", begin).and("createtime", "<", DateUtils.getNextDay(begin, 1));
        DynamicObject[] snaps = BusinessDataServiceHelper.load(SNAP, "number,formid,org,snap_tag,fields_tag,columns_tag,createtime",
                filter.toArray(), "createtime desc", 1);
        return snaps.length == 0 ? null : snaps[0];
    }

    /** The log of a generation about to start, with the report, the scheme and the request's trace id. */
    public static SnapLog createSnapLog(DynamicObject snapScheme, DynamicObject reportForm) {
        SnapLog log = new SnapLog();
        log.setReport(reportForm);
        log.setSnapScheme(snapScheme);
        log.setTraceid(RequestContext.get().getTraceId());
        return log;
    }

    /** The values of the query scheme by field key, in the scheme's order ("_Type_" included when it has one). */
    public static Map<String, Object> getSchemeFilters(FilterScheme scheme) {
        String text = scheme.getFilterScheme();
        Map<String, Object> filters = new LinkedHashMap<>();
        if (text != null && !text.trim().isEmpty()) {
            filters.putAll(JSON.parseObject(text, Feature.OrderedField));
        }
        return filters;
    }

    /** A scheme value as a field takes it: a list of one value is that value, anything else as it is. */
    public static Object transferFilterValue(Map<String, Object> filters, String key) {
        Object value = filters.get(key);
        if (value instanceof List && ((List<?>) value).size() == 1) {
            return ((List<?>) value).get(0);
        }
        return value;
    }

    /** Writes the scheme's values (but "_Type_") into the filter of the query parameter. */
    public static void setSchemeFilterToParam(ReportQueryParam param, Map<String, Object> filters) {
        for (String key : filters.keySet()) {
            if (!"_Type_".equals(key)) {
                param.getFilter().addFilterItem(key, transferFilterValue(filters, key));
            }
        }
    }
}
