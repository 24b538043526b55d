/*
 * Tells apart schedule tasks that run a scheduled job from those that run a business operation.
 */
package kd.tmc.fcs.common.enums;

/**
 * 调度方案的任务类型
 */
public enum ScheduleTaskTypeEnum {
    /**
     * 调度作业
     */
    JOB("job"),
    /**
     * 业务操作
     */
    OPERATION("operation");

    private final String value;

    ScheduleTaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Both checks compare from the constant, so a null value makes each return false.
     */
    public static boolean isJob(String value) {
        return JOB.value.equals(value);
    }

    public static boolean isOperation(String value) {
        return OPERATION.value.equals(value);
    }
}
