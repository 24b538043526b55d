/*
 * Stores two results of a payment-access check as string values: not subject to checking, or
 * passed.
 */
package kd.tmc.fcs.common.enums;

/**
 * 支付准入检查结果
 */
public enum PayAccessCheckEnum {
    /**
     * 无需准入校验（不在控制范围内或跳过）
     */
    NO_REPEAT("norepeat"),
    /**
     * 准入校验通过
     */
    PASS("pass");

    private final String value;

    PayAccessCheckEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
