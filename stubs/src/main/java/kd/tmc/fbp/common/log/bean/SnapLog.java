// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.log.bean;

/** The log of one snapshot generation: report, scheme, trace id, type, time taken and error. */
public class SnapLog {
    private Object report;
    private Object snapScheme;
    private String traceid;
    private String type;
    private Long costtime;
    private String exception;

    public Object getReport() {
        return report;
    }

    public void setReport(Object report) {
        this.report = report;
    }

    public Object getSnapScheme() {
        return snapScheme;
    }

    public void setSnapScheme(Object snapScheme) {
        this.snapScheme = snapScheme;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getCosttime() {
        return costtime;
    }

    public void setCosttime(Long costtime) {
        this.costtime = costtime;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
