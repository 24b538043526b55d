// Stand-in for the platform, written from this project's calls.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

/** A plug-in of a report form: besides the form events, the report's query events. */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** False refuses the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(String listKey, List<AbstractReportColumn> columns, ReportQueryParam queryParam) {
    }
}
