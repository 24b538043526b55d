/*
 * Limits the detail-log list to a single summary log when the opener passes a sumlogid custom
 * parameter.
 */
package kd.tmc.fcs.formplugin.task.log;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class TaskExeDetailLogListPlugin extends AbstractListPlugin {
	
	public void setFilter(SetFilterEvent e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		//按传入的汇总日志ID过滤明细日志
		if(customParams.containsKey("sumlogid")) {
			// The value is parsed through toString, so a numeric or text id both work.
			e.getQFilters().add(new QFilter("sumlogid", "=", Long.valueOf(customParams.get("sumlogid").toString())));
		}
	}
}
