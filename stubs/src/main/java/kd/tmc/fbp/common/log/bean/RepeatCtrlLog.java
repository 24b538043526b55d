// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.log.bean;

import java.io.Serializable;

public class RepeatCtrlLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long destBillId;
    private String destBillType;
    private String logType;
    private long time;
    private String traceId;
    private String exception;
    private String sourceBillType;
    private Long sourceBillId;
    private long costTime;
    private String checkresult;
    private Long repeatset;

    public Long getDestBillId() {
        return destBillId;
    }

    public void setDestBillId(Long destBillId) {
        this.destBillId = destBillId;
    }

    public String getDestBillType() {
        return destBillType;
    }

    public void setDestBillType(String destBillType) {
        this.destBillType = destBillType;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public String getCheckresult() {
        return checkresult;
    }

    public void setCheckresult(String checkresult) {
        this.checkresult = checkresult;
    }

    public Long getRepeatset() {
        return repeatset;
    }

    public void setRepeatset(Long repeatset) {
        this.repeatset = repeatset;
    }
}
