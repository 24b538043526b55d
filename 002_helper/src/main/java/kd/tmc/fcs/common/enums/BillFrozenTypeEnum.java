/*
 * Lists the bill freeze and thaw types, for an amount or for a whole account, each with its stored
 * string value.
 */
package kd.tmc.fcs.common.enums;

/**
 * 单据冻结类型
 */
public enum BillFrozenTypeEnum {
    /**
     * 金额冻结
     */
    AMOUNT_FROZEN("amountfrozen"),
    /**
     * 账户冻结
     */
    ACCOUNT_FROZEN("accountfrozen"),
    /**
     * 金额解冻
     */
    AMOUNT_THAW("amountthaw"),
    /**
     * 账户解冻
     */
    ACCOUNT_THAW("accountthaw");

    private final String value;

    BillFrozenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
