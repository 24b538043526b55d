/*
 * Lists the property types offered in the change-default-value dialog, each with the string value
 * that identifies it. It maps types to values only and offers no reverse lookup.
 */
package kd.tmc.fcs.common.enums;

/**
 * 变更默认值弹窗的属性类型
 */
public enum PropertyTypeEnum {
    /**
     * 下拉
     */
    COM_BOX_PROP("combox"),
    /**
     * 布尔
     */
    BOOLEAN_PROP("boolean"),
    /**
     * 日期
     */
    DATE_PROP("date"),
    /**
     * 日期时间
     */
    DATE_TIME_PROP("datetime"),
    /**
     * 下拉多选
     */
    MUL_COM_BOX_PROP("mulcombox"),
    /**
     * 金额
     */
    AMOUNT_PROP("amount");

    private final String value;

    PropertyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
