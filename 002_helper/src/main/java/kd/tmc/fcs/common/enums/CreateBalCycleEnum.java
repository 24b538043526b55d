/*
 * Defines the cycles by which balances are generated, with lookup by stored value and a direct
 * check for the by-amount cycle.
 */
package kd.tmc.fcs.common.enums;

/**
 * 余额生成周期
 */
public enum CreateBalCycleEnum {
    /**
     * 按发生额
     */
    AMOUNT("amount"),
    /**
     * 按日
     */
    DAY("day"),
    /**
     * 按周
     */
    WEEK("week"),
    /**
     * 按月
     */
    MONTH("month");

    private final String value;

    CreateBalCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for any unknown or null value.
     */
    public static CreateBalCycleEnum getEnum(String value) {
        for (CreateBalCycleEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 是否按发生额生成余额
     */
    public static boolean isAmount(String value) {
        // Comparing from the constant keeps a null argument safe: the result is false.
        return AMOUNT.value.equals(value);
    }
}
