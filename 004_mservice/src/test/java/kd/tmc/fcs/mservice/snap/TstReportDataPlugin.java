/*
 * Supplies the rows and columns of a report plug-in. query turns the values in the report's filter
 * into one QFilter and reads bill numbers and amounts of tst_fund from the tst route. getColumns
 * appends one column for each of those two fields.
 */
package kd.tmc.fcs.mservice.snap;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The data of the test report tst_report: the funds bills (tst_fund) of the filter's org, currency, number part and status. */
public class TstReportDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        // The filter is read through getQueryParam(), not from the param argument.
        FilterInfo filter = getQueryParam().getFilter();
        // currency must be set: its value is cast to DynamicObject and its primary key is
        // compared, so an empty currency throws a NullPointerException. The keyword is wrapped in
        // % on both sides for a contains match on billno.
        QFilter q = new QFilter("org", "=", filter.getValue("org"))
                .and("currency", "=", ((DynamicObject) filter.getValue("currency")).getPkValue())
                .and("billno", "like", "%" + filter.getValue("keyword") + "%");
        // Boolean.TRUE.equals holds only for a Boolean true. A null or false onlyaudit adds no
        // status condition, so bills of every status are returned.
        if (Boolean.TRUE.equals(filter.getValue("onlyaudit"))) {
            q.and("status", "=", "C");
        }
        // Rows are sorted by billno and carry only billno and amount, the two keys that getColumns
        // declares.
        return QueryServiceHelper.queryDataSet("tst", "tst_fund", "billno,amount", q.toArray(), "billno");
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // The keys must match the fields selected in query. Each caption is the key itself, not a
        // translated name.
        for (String key : new String[] {"billno", "amount"}) {
            ReportColumn c = new ReportColumn();
            c.setFieldKey(key);
            c.setCaption(new LocaleString(key));
            columns.add(c);
        }
        return columns;
    }
}
