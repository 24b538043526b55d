/*
 * Maps the fixed columns of a bill balance table to their default field names on the balance
 * entity. getEnum turns a field name back into its column.
 */
package kd.tmc.fcs.common.enums;

/**
 * 单据余额属性映射：余额表的固定属性，值即余额实体的默认字段名
 */
public enum BillBalanceMapEnum {
    /**
     * 单据ID
     */
    ID("billid"),
    /**
     * 组织
     */
    ORG("org"),
    /**
     * 币别
     */
    CURRENCY("currency"),
    /**
     * 业务日期
     */
    BIZDATE("bizdate"),
    /**
     * 余额
     */
    AMOUNT("amount"),
    /**
     * 借方金额
     */
    DEBITAMOUNT("debitamount"),
    /**
     * 贷方金额
     */
    CREDITAMOUNT("creditamount"),
    /**
     * 可用余额
     */
    VALIBALANCE("valibalance"),
    /**
     * 上期余额
     */
    LSTBALANCE("lstbalance"),
    /**
     * 冻结余额
     */
    FREEZEBALANCE("freezebalance");

    private final String value;

    BillBalanceMapEnum(String value) {
        this.value = value;
    }

    /**
     * 余额实体的默认字段名
     */
    public String getDefValue() {
        return value;
    }

    /**
     * 按值取枚举，未知的值返回null（作为维度处理）
     */
    public static BillBalanceMapEnum getEnum(String value) {
        // Exact, case-sensitive linear scan. A null argument also yields null, because
        // item.value.equals(null) is false.
        for (BillBalanceMapEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
