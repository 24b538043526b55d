/*
 * Lists the control types for suspected duplicates (control, landing and warning), each with its
 * stored string value.
 */
package kd.tmc.fcs.common.enums;

/**
 * 疑似重复控制类型
 */
public enum SuspectCtrlTypeEnum {
    /**
     * 控制
     */
    CONTROL("control"),
    /**
     * 落地
     */
    LANDING("landing"),
    /**
     * 预警
     */
    WARNING("warning");

    private final String value;

    SuspectCtrlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
