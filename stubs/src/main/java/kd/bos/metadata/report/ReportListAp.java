// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.report;

import kd.bos.metadata.form.ControlAp;
import kd.bos.report.ReportList;

/** The design of a report list: its data plug-in. */
public class ReportListAp extends ControlAp<ReportList> {
    private String reportPlugin;

    public String getReportPlugin() {
        return reportPlugin;
    }

    public void setReportPlugin(String reportPlugin) {
        this.reportPlugin = reportPlugin;
    }
}
