/*
 * Holds the check count for one source bill entity, as a mutable getter and setter pair with no
 * validation or derived values.
 */
package kd.tmc.fcs.common.model;

/**
 * 支付安全巡检源单使用情况
 */
public class SafetySrcUsageConditionBean {
    /**
     * 源单实体
     */
    private String srcBillEntity;
    /**
     * 检查数
     */
    private int checkCount;

    public String getSrcBillEntity() {
        return srcBillEntity;
    }

    public void setSrcBillEntity(String srcBillEntity) {
        this.srcBillEntity = srcBillEntity;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }
}
