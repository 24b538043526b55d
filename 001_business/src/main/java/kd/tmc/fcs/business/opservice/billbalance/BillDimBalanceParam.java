/*
 * Bundles the date range, an optional bill-id set and the dimension config that a balance update
 * run works on. The fluent setters return this, and build fills every field except billIds.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;
import java.util.Set;

import kd.tmc.fcs.business.opservice.billbalance.config.BillDimBalanceConfig;

/**
 * 流水更新参数
 **/
public class BillDimBalanceParam {

    /** 开始日期 */
    private Date beginDate;
    /** 结束日期 */
    private Date endDate;
    /** 初始金额/提交金额ID */
    private Set<Object> billIds;
    /** 单据维度余额配置信息 */
    private BillDimBalanceConfig dimConfig;

    public static BillDimBalanceParam build(Date beginDate, Date endDate, BillDimBalanceConfig dimConfig) {
        return new BillDimBalanceParam().setBeginDate(beginDate).setEndDate(endDate).setDimConfig(dimConfig);
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public BillDimBalanceParam setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BillDimBalanceParam setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    /**
     * build leaves this null, so it stays null unless it is set explicitly.
     */
    public BillDimBalanceParam setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
        return this;
    }

    public BillDimBalanceConfig getDimConfig() {
        return dimConfig;
    }

    public BillDimBalanceParam setDimConfig(BillDimBalanceConfig dimConfig) {
        this.dimConfig = dimConfig;
        return this;
    }

    /**
     * A null begin date is what marks a rebuild, so setting any begin date turns rebuild mode off.
     */
    public boolean isRebuild() {
        return this.beginDate == null;
    }
}
