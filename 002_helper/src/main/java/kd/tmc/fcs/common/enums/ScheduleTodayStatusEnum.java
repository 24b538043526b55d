/*
 * Pairs each status of today's schedule with a card background colour, given as a hex string. A
 * stored value can be resolved back to its status.
 */
package kd.tmc.fcs.common.enums;

/**
 * 今日调度的执行状态：调度日志的执行结果，以及尚未开始的计划，各带卡片的背景色
 */
public enum ScheduleTodayStatusEnum {
    /**
     * 执行中
     */
    PROCESSING("processing", "#E8F3FF"),
    /**
     * 成功
     */
    SUCCESS("success", "#EBFAEB"),
    /**
     * 失败
     */
    FAIL("fail", "#FFECEB"),
    /**
     * 待执行
     */
    TOBESTARTED("tobestarted", "#F5F5F5");

    private final String value;
    private final String color;

    ScheduleTodayStatusEnum(String value, String color) {
        this.value = value;
        this.color = color;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    /**
     * 按值取枚举，未知的值返回null
     */
    public static ScheduleTodayStatusEnum getEnumByValue(String value) {
        // Exact match on value. A null or unknown value returns null, so callers need a fallback
        // before calling getColor.
        for (ScheduleTodayStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
