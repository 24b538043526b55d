/*
 * Opens platform forms from a schedule execution log, either the schedule itself as a read-only
 * bill or the list of detailed execution logs filtered by custom parameters. openSchema picks the
 * form id from the schedule's task type and delegates to openFormByPKId. openExecOperDetailLog
 * gathers the schema id, the log id for operation tasks, and the task id of the chosen log entry,
 * then passes them to openBillList. Each form opens in a new main tab under the "_submaintab_"
 * target.
 */
package kd.tmc.fcs.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;

/**
 * 打开单据公共方法
 */
public class OpenBillHelper {

	/**
	 * The private constructor prevents instantiation, because every member is static.
	 */
	private OpenBillHelper() {

	}

	/**
	 * 打开方案
	 * @param view 当前页面
	 * @param scheduleLog 调度执行日志
	 */
	public static void openSchema(IFormView view, DynamicObject scheduleLog) {
		DynamicObject schedule = scheduleLog.getDynamicObject("schedule");
		// The task type comes from the linked schedule: operation types open the business
		// operation schedule form, every other type opens the task schedule form.
		String entity = ScheduleTaskTypeEnum.isOperation(schedule.getString("tasktype")) ? 
				"fcs_schedule_bussoper" : "fcs_schedule_task";
		openFormByPKId(view, schedule.getLong("id"), entity);
	}
	
	/**
	 * 打开执行业务操作详细日志
	 * @param view 当前页面
	 * @param scheduleLog 日志头数据
	 * @param entryPk 日志分录主键
	 */
	public static void openExecOperDetailLog(IFormView view, DynamicObject scheduleLog, Long entryPk) {
		Map<String, Object> params = new HashMap<>(1);
		params.put("schemaid", scheduleLog.getLong("schedule.id"));
		// Here the task type is read from the log header itself, and the log's own id is passed
		// only for operation tasks.
		if (ScheduleTaskTypeEnum.isOperation(scheduleLog.getString("tasktype"))) {
			params.put("schemasumlogid", scheduleLog.getLong("id"));
		}
		// taskid is 0 when no log entry has the given primary key.
		params.put("taskid", getTaskId(scheduleLog, entryPk));
		openBillList(view, params);
	}
	
	private static Long getTaskId(DynamicObject scheduleLog, Long entryPk) {
		DynamicObjectCollection entryEntitys = scheduleLog.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntitys) {
			// entryPk is unboxed for the comparison with the primitive long, so a null entryPk
			// throws NullPointerException.
			if (entry.getLong("id") == entryPk) {
				return entry.getLong("taskid");
			}
		}
		return 0L;
	}
	
	private static void openBillList(IFormView view, Map<String, Object> params) {
		ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcs_scheduledetail_log");
        // The detail log is shown as a list, using the generic list form with
        // fcs_scheduledetail_log as its bill form.
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        // A null params map leaves the list's custom parameters untouched.
        if (Objects.nonNull(params)) {
        	parameter.setCustomParams(params);
        }
        view.showForm(parameter);
	}
	
	/**
	 * 根据主键和实体编码打开单据
	 * @param view 当前页面
	 * @param pkId 主键
	 * @param bussiness 实体编码
	 */
	public static void openFormByPKId(IFormView view, Object pkId, String bussiness) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(bussiness);
		parameter.setPkId(pkId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getOpenStyle().setTargetKey("_submaintab_");
		// VIEW status opens the bill read-only.
		parameter.setStatus(OperationStatus.VIEW);
		view.showForm(parameter);
	}
}
