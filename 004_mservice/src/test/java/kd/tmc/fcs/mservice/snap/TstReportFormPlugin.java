package kd.tmc.fcs.mservice.snap;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/** The form plug-in of tst_report: the panel's currency, number part and status go into the query. */
public class TstReportFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void beforeQuery(ReportQueryParam param) {
        for (String key : new String[] {"currency", "keyword", "onlyaudit"}) {
            param.getFilter().addFilterItem(key, getModel().getValue(key));
        }
    }
}
