/*
 * Holds one schedule execution record together with its hour-of-day bucket and a count of log
 * writes in that bucket.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTodayStatusEnum;

public class ScheExecItem implements Serializable {

    // 排程ID
    private Long scheduleId;
    // 执行时间
    private Date execTime;
    // 执行结果
    private String execResult;
    // 执行中状态关联的未完成任务ID
    private Long taskId;

    // 日志写入时所属时间(小时)的区域(0~5)，每4小时为一个区域
    // 结果区域指当前集合中的日志区域，不一定是从0开始
    private int hourArea;
    // 区域计数(区域内日志写入次数)
    private int count;

    public ScheExecItem(Long scheduleId, Date execTime, String execResult, Long taskId) {
        this.scheduleId = scheduleId;
        this.execTime = execTime;
        // A blank result defaults to the PROCESSING value, and an item built this way starts with
        // a count of 1.
        this.execResult = EmptyUtil.isBlank(execResult) ? ScheduleTodayStatusEnum.PROCESSING.getValue() : execResult;
        this.taskId = taskId;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(execTime);
        // Integer division by 4 buckets the hour: 13:30 gives 13 / 4 = 3, and 23:59 gives 5. The
        // Calendar uses the default time zone.
        this.hourArea = calendar.get(Calendar.HOUR_OF_DAY) / 4;
        this.count = 1;
    }

    public ScheExecItem(Long scheduleId, Date execTime, int count) {
        this.scheduleId = scheduleId;
        this.execTime = execTime;
        // An item built this way is always TOBESTARTED and has no task id; the caller supplies the
        // count.
        this.execResult = ScheduleTodayStatusEnum.TOBESTARTED.getValue();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(execTime);
        this.hourArea = calendar.get(Calendar.HOUR_OF_DAY) / 4;
        this.count = count;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public Date getExecTime() {
        return execTime;
    }

    public String getExecResult() {
        return execResult;
    }

    public Long getTaskId() {
        return taskId;
    }

    public int getHourArea() {
        return hourArea;
    }

    public int getCount() {
        return count;
    }

    /**
     * The count is the only field that can change after construction.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
