/*
 * Maps each logical column of a balance record to a property name on the balance entity. Each name
 * starts from the default value of its BillBalanceMapEnum constant, so a caller only overrides the
 * names that differ, using the chaining setters. Extra dimension properties are kept in a map from
 * a bill's dimension property to the balance property that stores it.
 */
package kd.tmc.fcs.business.opservice.billbalance.config;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fcs.common.enums.BillBalanceMapEnum;

/**
 * @description 余额属性映射配置类
 */
public class BalanceMapConfig {

    /**
     * Defaults are read from the enum when the instance is created, so every new instance starts
     * from the same names. A setter changes only this instance.
     */
    private String    billIdProp          = BillBalanceMapEnum.ID.getDefValue();

    private String    orgProp             = BillBalanceMapEnum.ORG.getDefValue();

    private String    currencyProp        = BillBalanceMapEnum.CURRENCY.getDefValue();

    private String    bizDateProp         = BillBalanceMapEnum.BIZDATE.getDefValue();

    private String    amountProp          = BillBalanceMapEnum.AMOUNT.getDefValue();

    private String    debitAmountProp     = BillBalanceMapEnum.DEBITAMOUNT.getDefValue();

    private String    creditAmountProp    = BillBalanceMapEnum.CREDITAMOUNT.getDefValue();

    private String    lstBalanceProp      = BillBalanceMapEnum.LSTBALANCE.getDefValue();

    private String    valiBalanceProp     = BillBalanceMapEnum.VALIBALANCE.getDefValue();

    private String    freezeBalanceProp   = BillBalanceMapEnum.FREEZEBALANCE.getDefValue();

    /**
     * The key is the bill's dimension property and the value is the balance property. The initial
     * capacity of 8 is only a sizing hint, and the map grows as entries are added.
     */
    private final Map< String, String > dimenProps    = new HashMap<>( 8 );

    /**
     * Adding the same dimProp twice keeps only the last balProp, because HashMap.put replaces the
     * existing value.
     */
    public void addDimenProp( String dimProp, String balProp ) {
        dimenProps.put( dimProp, balProp );
    }

    public String getBillIdProp() {
        return billIdProp;
    }

    /**
     * Passing null replaces the enum default with null, because the setter does no checking.
     */
    public BalanceMapConfig setBillIdProp( String billIdProp ) {
        this.billIdProp = billIdProp;
        return this;
    }

    public String getOrgProp() {
        return orgProp;
    }

    public BalanceMapConfig setOrgProp( String orgProp ) {
        this.orgProp = orgProp;
        return this;
    }

    public String getCurrencyProp() {
        return currencyProp;
    }

    public BalanceMapConfig setCurrencyProp( String currencyProp ) {
        this.currencyProp = currencyProp;
        return this;
    }

    public String getBizDateProp() {
        return bizDateProp;
    }

    public BalanceMapConfig setBizDateProp( String bizDateProp ) {
        this.bizDateProp = bizDateProp;
        return this;
    }

    public String getAmountProp() {
        return amountProp;
    }

    public BalanceMapConfig setAmountProp( String amountProp ) {
        this.amountProp = amountProp;
        return this;
    }

    public String getDebitAmountProp() {
        return debitAmountProp;
    }

    public BalanceMapConfig setDebitAmountProp( String debitAmountProp ) {
        this.debitAmountProp = debitAmountProp;
        return this;
    }

    public String getCreditAmountProp() {
        return creditAmountProp;
    }

    public BalanceMapConfig setCreditAmountProp( String creditAmountProp ) {
        this.creditAmountProp = creditAmountProp;
        return this;
    }

    public String getLstBalanceProp() {
        return lstBalanceProp;
    }

    public BalanceMapConfig setLstBalanceProp( String lstBalanceProp ) {
        this.lstBalanceProp = lstBalanceProp;
        return this;
    }

    public String getValiBalanceProp() {
        return valiBalanceProp;
    }

    public BalanceMapConfig setValiBalanceProp( String valiBalanceProp ) {
        this.valiBalanceProp = valiBalanceProp;
        return this;
    }

    public String getFreezeBalanceProp() {
        return freezeBalanceProp;
    }

    public BalanceMapConfig setFreezeBalanceProp( String freezeBalanceProp ) {
        this.freezeBalanceProp = freezeBalanceProp;
        return this;
    }

    /**
     * Returns the live map rather than a copy. Changes made by the caller appear in this config,
     * and later addDimenProp calls are visible to the caller.
     */
    public Map< String, String > getDimenProps() {
        return dimenProps;
    }
}
