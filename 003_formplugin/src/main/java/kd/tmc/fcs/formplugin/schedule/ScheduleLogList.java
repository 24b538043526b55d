/*
 * Handles a list of schedule log records. Clicking a hyperlink cell is intercepted, and the
 * focused row's record is loaded from "fcs_schedule_log". Depending on the clicked column, either
 * the schedule or an execution detail log for the clicked entry is opened. When the list is opened
 * with a "sumlogid" custom parameter, the rows are restricted to that one id.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fcs.common.helper.OpenBillHelper;

public class ScheduleLogList extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling suppresses the platform's default hyperlink action, so only openFormByField's
        // handling runs.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentRow = billList.getCurrentSelectedRowInfo();
        // The entry key identifies the clicked entry row; only the "executestatus" column uses it.
        Long entryPk = (Long) currentRow.getEntryPrimaryKeyValue();
        String fieldName = args.getFieldName();
        BillList billlistap = this.getControl("billlistap");
        // The header id comes from the focused row of the "billlistap" control, not from the
        // event's source list, and the cast expects a Long key.
        Long id = (Long) billlistap.getFocusRowPkId();
        DynamicObject scheduleLog = BusinessDataServiceHelper.loadSingle(id, "fcs_schedule_log");
        openFormByField(fieldName, scheduleLog, entryPk);
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("sumlogid")) {
            // The parameter is converted through toString, so it can arrive as text or as a
            // number; a non-numeric value makes Long.valueOf throw.
            e.getQFilters().add(new QFilter("id", "=", Long.valueOf(customParams.get("sumlogid").toString())));
        }
    }
    
    private void openFormByField(String fieldId, DynamicObject scheduleLog, Long entryPk) {
        IFormView view = this.getView();
        switch(fieldId) {
            case "schedule_number":
                OpenBillHelper.openSchema(view, scheduleLog);
                break;
            case "executestatus":
                OpenBillHelper.openExecOperDetailLog(view, scheduleLog, entryPk);
                break;
            // Other columns do nothing, because the default action was already cancelled.
            default:
                break;
        }
    }
}
