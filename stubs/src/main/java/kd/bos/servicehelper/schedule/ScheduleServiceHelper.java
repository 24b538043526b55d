// Stand-in for the platform, written from this project's calls.
package kd.bos.servicehelper.schedule;

import kd.bos.host.Scheduler;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {
    /** The run of a task as the scheduler keeps it, or null when it has none of that id. */
    public static TaskInfo queryTask(String taskId) {
        return Scheduler.getTask(taskId);
    }
}
