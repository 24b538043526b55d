/*
 * Holds the credit side of a loan direction. isCredit compares a stored value with it and returns
 * false for null or any other value.
 */
package kd.tmc.fcs.common.enums;

/**
 * 借贷方向
 */
public enum LoanSignEnum {
    /**
     * 贷方
     */
    CREDIT("credit");

    private final String value;

    LoanSignEnum(String value) {
        this.value = value;
    }

    /**
     * 是否贷方
     */
    public static boolean isCredit(String value) {
        return CREDIT.value.equals(value);
    }
}
