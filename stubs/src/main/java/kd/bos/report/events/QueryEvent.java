// Stand-in for the platform, written from this project's calls.
package kd.bos.report.events;

import kd.bos.entity.report.ReportQueryParam;

/** A report's query about to run, with its parameter. */
public class QueryEvent {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
