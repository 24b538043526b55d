/*
 * Names how a bill in the payment-access chain was created: pushed through BOTP, generated by
 * code, or as a custom entity.
 */
package kd.tmc.fcs.common.enums;

/**
 * 支付准入链路记录的生单方式
 */
public enum NewWayEnum {
    /**
     * BOTP下推
     */
    BOTP("botp"),
    /**
     * 代码生单
     */
    CODE("code"),
    /**
     * 自定义实体
     */
    CUSTOM("custom");

    private final String value;

    NewWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
