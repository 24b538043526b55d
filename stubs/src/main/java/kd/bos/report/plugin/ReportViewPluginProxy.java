// Stand-in for the platform, written from this project's calls.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.report.events.QueryEvent;

/** The plug-in proxy of a report form: it calls the report events of its report form plug-ins. */
public class ReportViewPluginProxy extends FormViewPluginProxy {

    public ReportViewPluginProxy(List<AbstractFormPlugin> plugins) {
        super(plugins);
    }

    /** Each plug-in verifies the query; false when one of them refuses it. */
    public boolean fireVerifyQuery(QueryEvent e) {
        boolean ok = true;
        for (AbstractFormPlugin p : getPlugIns()) {
            if (p instanceof AbstractReportFormPlugin) {
                ok &= ((AbstractReportFormPlugin) p).verifyQuery(e.getQueryParam());
            }
        }
        return ok;
    }

    public void fireBeforeQuery(ReportQueryParam queryParam) {
        for (AbstractFormPlugin p : getPlugIns()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(queryParam);
            }
        }
    }

    /** The columns of the report list have been made: the plug-ins may change them. */
    public void fireAfterCreateColumn(String listKey, List<AbstractReportColumn> columns, ReportQueryParam queryParam,
            Object selectedObj) {
        for (AbstractFormPlugin p : getPlugIns()) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterCreateColumn(listKey, columns, queryParam);
            }
        }
    }
}
