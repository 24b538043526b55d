package kd.tmc.fcs.common.helper;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/** The form plug-in of tst_report: the panel's currency, number part and status go into the query; audited only hides the status. */
public class TstReportFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void beforeQuery(ReportQueryParam param) {
        for (String key : new String[] {"currency", "keyword", "onlyaudit"}) {
            param.getFilter().addFilterItem(key, getModel().getValue(key));
        }
    }

    @Override
    public void afterCreateColumn(String listKey, List<AbstractReportColumn> columns, ReportQueryParam param) {
        for (AbstractReportColumn c : columns) {
            if ("status".equals(((ReportColumn) c).getFieldKey())) {
                ((ReportColumn) c).setHide(Boolean.TRUE.equals(param.getFilter().getValue("onlyaudit")));
            }
        }
    }
}
