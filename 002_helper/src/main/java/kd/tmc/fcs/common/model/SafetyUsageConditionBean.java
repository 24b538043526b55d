/*
 * Holds the check figures for one bill entity: the number of checks run, a check rate, and the
 * covered and needed coverage counts. The rate is a separate long field and is not computed from
 * the counts, so whoever fills the bean keeps the figures consistent.
 */
package kd.tmc.fcs.common.model;

/**
 * 支付安全巡检单据使用情况
 */
public class SafetyUsageConditionBean {
    /**
     * 单据实体
     */
    private String billEntity;
    /**
     * 检查数
     */
    private int checkCount;
    /**
     * 检查率
     */
    private long checkRate;
    /**
     * 已覆盖数
     */
    private int covered;
    /**
     * 需覆盖数
     */
    private int needCover;

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public int getCheckCount() {
        return checkCount;
    }

    public void setCheckCount(int checkCount) {
        this.checkCount = checkCount;
    }

    public long getCheckRate() {
        return checkRate;
    }

    /**
     * Any long is stored as is; no range or scale is applied.
     */
    public void setCheckRate(long checkRate) {
        this.checkRate = checkRate;
    }

    public int getCovered() {
        return covered;
    }

    public void setCovered(int covered) {
        this.covered = covered;
    }

    public int getNeedCover() {
        return needCover;
    }

    public void setNeedCover(int needCover) {
        this.needCover = needCover;
    }
}
