/*
 * Handles hyperlink clicks in the summary execution-log list. Clicking the task flow number opens
 * that task flow read-only, and clicking the execution status opens the detail-log list filtered
 * to this log's id; both open in a new main tab.
 */
package kd.tmc.fcs.formplugin.task.log;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TaskExeSumLogListPlugin extends AbstractListPlugin {
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Cancels the default hyperlink handling so that only the navigation below runs.
		args.setCancel(true);
		String fieldName = args.getFieldName();
		Long id = (Long) ((BillList) this.getControl("billlistap")).getFocusRowPkId();
		// Re-reads the focused row by its id to get the task flow number that both branches need.
		DynamicObject log = QueryServiceHelper.queryOne("fcs_taskexesum_log", 
				"taskflownumber,id",
				new QFilter[]{new QFilter("id", "=", id)});
		switch (fieldName) {
			case "taskflownumber":
				this.showTaskFlow(log);
				break;
			case "exestatus":
				this.showDetailLog(log);
				break;
		}
	}
	
	private void showDetailLog(DynamicObject log) {
		ListShowParameter lp = new ListShowParameter();
		lp.setBillFormId("fcs_taskexedetail_log");
		lp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		lp.getListFilterParameter().getQFilters().add(new QFilter("sumlogid", "=", log.getLong("id")));
		this.getView().showForm(lp);
	}
	
	private void showTaskFlow(DynamicObject log) {
		BillShowParameter fp = new BillShowParameter();
		DynamicObject taskFlow = QueryServiceHelper.queryOne("fcs_taskflow", "id", 
				new QFilter[]{new QFilter("number", "=", log.getString("taskflownumber"))});
		if(EmptyUtil.isEmpty(taskFlow)) {
			this.getView().showErrorNotification(ResManager.loadKDString("您要查询的数据已不存在，可能已经被删除。", 
					"TaskExeSumLogListPlugin_0", "tmc-fcs-formplugin", new Object[0]));
			return;
		}
		fp.setPkId(taskFlow.getLong("id"));
		fp.setFormId("fcs_taskflow");
		fp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		fp.setBillStatus(BillOperationStatus.VIEW);
		this.getView().showForm(fp);
	}
}
