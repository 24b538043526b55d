/*
 * Backs the tst_report report. query turns the report filter into a QFilter over tst_fund and
 * returns a DataSet sorted by bill number. getColumns declares the five columns that show that
 * DataSet's fields, with amount tied to the currency column and status shown through combo
 * captions.
 */
package kd.tmc.fcs.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The data of the test report tst_report: the funds bills (tst_fund) of the filter's org, currency, number part and status. */
public class TstReportDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        // The filter comes from the plugin's own query parameter. Org is always part of the
        // condition; currency, keyword and onlyaudit are added only when the filter holds them.
        FilterInfo filter = getQueryParam().getFilter();
        QFilter q = new QFilter("org", "=", filter.getValue("org"));
        if (filter.getValue("currency") != null) {
            // The currency filter value is a DynamicObject, so the comparison is made on its
            // primary key.
            q.and("currency", "=", ((DynamicObject) filter.getValue("currency")).getPkValue());
        }
        if (filter.getValue("keyword") != null) {
            // Matches the keyword anywhere in the bill number; for example, keyword "01" matches
            // "P0102".
            q.and("billno", "like", "%" + filter.getValue("keyword") + "%");
        }
        // Boolean.TRUE.equals treats null and false alike, so only an explicit true narrows the
        // result to status C.
        if (Boolean.TRUE.equals(filter.getValue("onlyaudit"))) {
            q.and("status", "=", "C");
        }
        // The selected field names are the keys the columns in getColumns use.
        return QueryServiceHelper.queryDataSet("tst", "tst_fund", "billno,org,currency,amount,status", q.toArray(), "billno");
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        columns.add(col(new ReportColumn(), "billno", "text", "单号"));
        columns.add(col(new ReportColumn(), "org", "basedata", "组织"));
        columns.add(col(new ReportColumn(), "currency", "currency", "币别"));
        ReportColumn amount = col(new ReportColumn(), "amount", "amount", "金额");
        // Links the amount column to the currency column, so each row's amount goes with that
        // row's currency.
        amount.setCurrencyField("currency");
        columns.add(amount);
        ComboReportColumn status = col(new ComboReportColumn(), "status", "combo", "状态");
        // Only A and C get captions; any other status value has no caption here.
        status.setComboItems(java.util.Arrays.asList(new ValueMapItem(null, "A", new LocaleString("暂存")),
                new ValueMapItem(null, "C", new LocaleString("已审核"))));
        columns.add(status);
        return columns;
    }

    /**
     * Returns the same instance typed as T, so a ComboReportColumn keeps its own setters after the
     * shared fields are set.
     */
    private static <T extends ReportColumn> T col(T c, String key, String type, String caption) {
        c.setFieldKey(key);
        c.setFieldType(type);
        c.setCaption(new LocaleString(caption));
        return c;
    }
}
