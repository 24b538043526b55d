/*
 * Carries one bill's id, its balance date range and the DataSet of its source rows as a single
 * value. The fluent setters return this, so build can chain them.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import java.util.Date;

import kd.bos.algo.DataSet;

public class BillDimBalanceInfo {

    /** 开始日期 */
    private Date beginDate;
    /** 结束日期 */
    private Date endDate;
    /** 单据源数据 */
    private DataSet dsBillData;

    /**
     * Id of the bill that the date range and data set belong to.
     */
    private Long billId;

    /**
     * Only chains the four setters; no argument is checked, so any of them may be null.
     */
    public static BillDimBalanceInfo build(Long billId, Date beginDate, Date endDate, DataSet dsBillData) {
        return new BillDimBalanceInfo().setBillId(billId).setBeginDate(beginDate).setEndDate(endDate)
                .setDsBillData(dsBillData);
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public BillDimBalanceInfo setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BillDimBalanceInfo setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public DataSet getDsBillData() {
        return dsBillData;
    }

    public BillDimBalanceInfo setDsBillData(DataSet dsBillData) {
        this.dsBillData = dsBillData;
        return this;
    }

    public Long getBillId() {
        return billId;
    }

    public BillDimBalanceInfo setBillId(Long billId) {
        this.billId = billId;
        return this;
    }
}
