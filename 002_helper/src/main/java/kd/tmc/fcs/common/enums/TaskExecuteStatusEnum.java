/*
 * Carries the not-executed and failed states of a task in a task flow as stored string values.
 */
package kd.tmc.fcs.common.enums;

/**
 * 任务流中任务的执行状态
 */
public enum TaskExecuteStatusEnum {
    /**
     * 未执行
     */
    NONEXECUTE("nonexecute"),
    /**
     * 失败
     */
    FAIL("fail");

    private final String value;

    TaskExecuteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
