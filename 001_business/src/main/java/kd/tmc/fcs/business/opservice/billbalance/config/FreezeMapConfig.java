/*
 * Describes one freeze-amount source for a balance calculation: the bill entity to read, the
 * properties that give the source link, business date, amount and freeze type, and an optional
 * query filter. It has the same shape as AmountMapConfig, with freezeTypeProp in place of
 * loanSign. Its chaining setters are what build uses to fill the fields in one expression.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * @description 余额管理业务配置类
 */
public class FreezeMapConfig {

    private String billEntity;

    private String srcBillProp;

    private String destBillProp;

    private String bizDateProp;

    private String amountProp;

    /**
     * Filter applied to the bill entity. It stays null if neither build nor setCondition supplies
     * one.
     */
    private QFilter condition;

    /**
     * Property name read for the freeze type. build takes it as its fifth argument, just before
     * the condition.
     */
    private String freezeTypeProp;

    public String getBillEntity() {
        return billEntity;
    }

    public FreezeMapConfig setBillEntity(String billEntity) {
        this.billEntity = billEntity;
        return this;
    }

    public String getSrcBillProp() {
        return srcBillProp;
    }

    public FreezeMapConfig setSrcBillProp(String srcBillProp) {
        this.srcBillProp = srcBillProp;
        return this;
    }

    public String getDestBillProp() {
        return destBillProp;
    }

    public FreezeMapConfig setDestBillProp(String destBillProp) {
        this.destBillProp = destBillProp;
        return this;
    }

    public String getBizDateProp() {
        return bizDateProp;
    }

    public FreezeMapConfig setBizDateProp(String bizDateProp) {
        this.bizDateProp = bizDateProp;
        return this;
    }

    public String getAmountProp() {
        return amountProp;
    }

    public FreezeMapConfig setAmountProp(String amountProp) {
        this.amountProp = amountProp;
        return this;
    }

    public QFilter getCondition() {
        return condition;
    }

    public FreezeMapConfig setCondition(QFilter condition) {
        this.condition = condition;
        return this;
    }

    public String getFreezeTypeProp() {
        return freezeTypeProp;
    }

    public FreezeMapConfig setFreezeTypeProp(String freezeTypeProp) {
        this.freezeTypeProp = freezeTypeProp;
        return this;
    }

    /**
     * There is no destBillProp argument, so that field is null on the returned object until
     * setDestBillProp is called.
     */
    public static FreezeMapConfig build(String billEntity,
                                        String srcBillProp,
                                        String bizDateProp,
                                        String amountProp,
                                        String freezeTypeProp,
                                        QFilter condition) {
        return new FreezeMapConfig()
                .setBillEntity(billEntity)
                .setSrcBillProp(srcBillProp)
                .setBizDateProp(bizDateProp)
                .setAmountProp(amountProp)
                .setFreezeTypeProp(freezeTypeProp)
                .setCondition(condition);
    }

}
