/*
 * Chooses whether snapshot data is read live or from history, and resolves a stored value to its
 * type.
 */
package kd.tmc.fcs.common.enums;

/**
 * 快照取数类型
 */
public enum SnapTypeEnum {
    /**
     * 实时数据
     */
    ACTUAL("actual"),
    /**
     * 历史快照
     */
    HISTORY("history");

    private final String value;

    SnapTypeEnum(String value) {
        this.value = value;
    }

    /**
     * 按值取枚举，未知的值返回null
     */
    public static SnapTypeEnum getEnumByValue(String value) {
        // A null or unknown value returns null rather than a default type.
        for (SnapTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
