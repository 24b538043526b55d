// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.log.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SuspectRepeatLog implements Serializable {
    private static final long serialVersionUID = 1L;
    private String logType;
    private Long repeatSet;
    private long time;
    private String traceId;
    private String exception;
    private long costTime;
    private List<SuspectRepeatDetail> detailList = new ArrayList<>();

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setRepeatSet(Long repeatSet) {
        this.repeatSet = repeatSet;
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

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public List<SuspectRepeatDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SuspectRepeatDetail> detailList) {
        this.detailList = detailList;
    }
}
