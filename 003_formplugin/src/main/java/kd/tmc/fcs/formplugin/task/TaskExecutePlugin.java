/*
 * Shows the execution progress of a task flow. The flow arrives as serialized data in the
 * "taskflow" custom parameter. One "entrys" row is created per task entry and marked not executed.
 * When a scheduled task id is found, in the show parameter or else the page cache, the schedule
 * service is queried for that task. On each progress-bar callback the task info is read again and
 * per-row results are copied from its JSON data. The reported percent stays at 99 or below until
 * the task ends.
 */
package kd.tmc.fcs.formplugin.task;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.TaskExecuteStatusEnum;

/**
 * Description		:定时任务单据执行插件
 *
 */
public class TaskExecutePlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * The key is read from the show parameters first and from the page cache second.
     */
    private static final String CACHEKEY_TASKID = "taskflow_taskid";
    private static final String TASKFLOW = "taskflow";


    @Override
    public void registerListener(EventObject e) {
        // 为进度条添加进度回调
        ProgressBar bar = this.getView().getControl("progress");
        // Without this listener the bar would never call onProgress, and results would not
        // refresh.
        bar.addProgressListener(this);

        this.addClickListeners("close");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取任务流数据
        String taskJson = (String) this.getView().getFormShowParameter().getCustomParams().get(TASKFLOW);
        // Only the first deserialized object is used. The JSON must therefore describe at least
        // one fcs_taskflow.
        Object[] task = DynamicObjectSerializeUtil.deserialize(taskJson, EntityMetadataCache.getDataEntityType("fcs_taskflow"));
        // The rows must exist before showExecuteProgress runs, because it matches results to rows
        // by position.
        this.showInitProgress((DynamicObject) task[0]);
        String taskId = getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            this.showExecuteProgress(taskInfo);
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        ProgressBar bar = this.getControl("progress");
        // Starting the bar begins the periodic onProgress calls, even when there is no task id.
        bar.start();
        // 获取定时任务id
        String taskId = this.getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // 查询定时任务数据
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // The task info returned by the schedule service is used directly, with no null check.
        if (taskInfo.isTaskEnd()) {
            // 任务已经结束了
            bar.setPercent(100);
        } else {
            bar.setPercent(taskInfo.getProgress());
        }
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = getTaskId();
        if (EmptyUtil.isEmpty(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        this.showExecuteProgress(taskInfo);
        if (taskInfo.isTaskEnd()) {
            e.setProgress(100);
        } else {
            int progress = taskInfo.getProgress();
            // The bar is capped at 99 while the task is still running. A raw progress of 100 on an
            // unfinished task shows as 99, and 100 appears only once isTaskEnd is true.
            e.setProgress(progress >= 100 ? 99 : progress);
        }
    }

    @Override
    public void click(EventObject evt) {

        Control c = (Control) evt.getSource();

        if ("close".equals(c.getKey())) {
            this.getView().close();
        }
    }


    /**
     * 初始化执行进度（显示为未执行）
     *
     * @param taskFlow 任务流数据
     */
    private void showInitProgress(DynamicObject taskFlow) {

        taskFlow.getDynamicObjectCollection("taskentry").forEach(task -> {
            DynamicObject mainentity = task.getDynamicObject("mainentity");
            int index = this.getModel().createNewEntryRow("entrys");
            this.getModel().setValue("mainentity", mainentity, index);
            this.getModel().setValue("operatekey", task.getString("operatekey"), index);
            this.getModel().setValue("operatename", task.getString("operatename"), index);
            this.getModel().setValue("result", TaskExecuteStatusEnum.NONEXECUTE.getValue(), index);
        });
    }

    /**
     * 根据定时任务执行结果显示执行进度
     *
     * @param taskInfo 定时任务
     */
    private void showExecuteProgress(TaskInfo taskInfo) {

        String taskInfoData = taskInfo.getData();
        if (EmptyUtil.isNoEmpty(taskInfoData)) {
            // The data is a flat map whose keys end in the row index. For row 0 these are
            // "result0", "sucesscount0" and "exception0".
            Map<String, Object> resultData = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfoData, Map.class);
            EntryGrid grid = this.getControl("entrys");
            DynamicObject[] tasks = grid.getEntryData().getDataEntitys();
            // 填充所有任务的执行结果
            for (int seq = 0; seq < tasks.length; seq++) {
                // Rows without a result key keep their previous status, such as the initial
                // not-executed value.
                String result = (String) resultData.get("result" + seq);
                if (EmptyUtil.isNoEmpty(result)) {
                    this.getModel().setValue("result", result, seq);
                    // 设置成功数
                    if (resultData.containsKey("sucesscount" + seq))
                        this.getModel().setValue("sucesscount", String.valueOf(resultData.get("sucesscount" + seq)), seq);
                    // 错误信息
                    if (TaskExecuteStatusEnum.FAIL.getValue().equals(result))
                        if (resultData.containsKey("exception" + seq))
                            this.getModel().setValue("exception", resultData.get("exception" + seq), seq);
                    // Refreshes the result cell of this row on the client.
                    this.getView().updateView("result", seq);
                }
            }
        }
    }

    /**
     * 获取定时任务id
     *
     * @return 定时任务id
     */
    private String getTaskId() {
        // A key present in the show parameters wins even when its value is null. A null or blank
        // id makes callers skip the schedule query.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return (String) this.getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        } else {
            // Falls back to the page cache, which returns null when no id was cached.
            return this.getPageCache().get(CACHEKEY_TASKID);
        }
    }


}
