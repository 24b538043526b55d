/*
 * Describes one amount source for a balance calculation: the bill entity to read, the properties
 * that give the source link, business date and amount, an optional query filter and a loanSign
 * property name. Every setter returns the same instance, so calls can be chained. build relies on
 * that chain to fill the fields in a single expression.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import kd.bos.orm.query.QFilter;

/**
 * @description 余额管理业务配置类
 */
public class AmountMapConfig {

    private String billEntity;

    /**
     * srcBillProp and destBillProp are stored separately; build fills only srcBillProp.
     */
    private String srcBillProp;

    private String destBillProp;

    private String bizDateProp;

    private String amountProp;

    /**
     * Query filter on the bill entity. It stays null unless build or setCondition supplies one.
     */
    private QFilter condition;

    /**
     * Property name kept as loanSign. build takes it as its fifth argument, just before the
     * condition.
     */
    private String loanSign;

    public String getBillEntity() {
        return billEntity;
    }

    public AmountMapConfig setBillEntity(String billEntity) {
        this.billEntity = billEntity;
        return this;
    }

    public String getSrcBillProp() {
        return srcBillProp;
    }

    public AmountMapConfig setSrcBillProp(String srcBillProp) {
        this.srcBillProp = srcBillProp;
        return this;
    }

    public String getDestBillProp() {
        return destBillProp;
    }

    public AmountMapConfig setDestBillProp(String destBillProp) {
        this.destBillProp = destBillProp;
        return this;
    }

    public String getBizDateProp() {
        return bizDateProp;
    }

    public AmountMapConfig setBizDateProp(String bizDateProp) {
        this.bizDateProp = bizDateProp;
        return this;
    }

    public String getAmountProp() {
        return amountProp;
    }

    public AmountMapConfig setAmountProp(String amountProp) {
        this.amountProp = amountProp;
        return this;
    }

    public QFilter getCondition() {
        return condition;
    }

    public AmountMapConfig setCondition(QFilter condition) {
        this.condition = condition;
        return this;
    }

    public String getLoanSign() {
        return loanSign;
    }

    public AmountMapConfig setLoanSign(String loanSign) {
        this.loanSign = loanSign;
        return this;
    }

    /**
     * The parameter order differs from the field order. destBillProp is not a parameter, so on the
     * returned object it stays null until setDestBillProp is called.
     */
    public static AmountMapConfig build(String billEntity,
                                        String srcBillProp,
                                        String bizDateProp,
                                        String amountProp,
                                        String loanSign,
                                        QFilter condition) {
        return new AmountMapConfig()
                .setBillEntity(billEntity)
                .setSrcBillProp(srcBillProp)
                .setBizDateProp(bizDateProp)
                .setAmountProp(amountProp)
                .setLoanSign(loanSign)
                .setCondition(condition);
    }

}
