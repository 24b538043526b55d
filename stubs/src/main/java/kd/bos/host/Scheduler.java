// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/** The stand-in's scheduler: runs a task by class name with its parameters, on a copy of the current request context. */
public final class Scheduler {
    private static final Map<String, TaskInfo> TASKS = new java.util.concurrent.ConcurrentHashMap<>();

    private Scheduler() {
    }

    /** The runs of tasks reported to the scheduler, by task id. */
    public static void saveTask(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }

    public static TaskInfo getTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    public static void runTask(String className, Map<String, Object> params) {
        AbstractTask task = (AbstractTask) TypesContainer.createInstance(className);
        RequestContext caller = RequestContext.get();
        RequestContext.set(caller.copy());
        try {
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
        } finally {
            RequestContext.set(caller);
        }
    }
}
