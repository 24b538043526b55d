/*
 * List plugin for schedule proposals that decides which edit form opens and handles stopping a
 * running proposal. The dropdown items "operate" and "task" store a target form id in the page
 * cache. beforeShowBill consumes that value once; otherwise it routes by the proposal's task type.
 * The stop button is checked in beforeItemClick, which requires exactly one selected row and, if
 * execution logs exist, an entry still processing. itemClick then writes a stop flag into the FCS
 * app cache. packageData replaces the "bussiness" combo value with a form name.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;
import kd.tmc.fcs.common.dao.FormDesignDao;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;

/**
 * @Description 调度方案列表界面
 */
public class ScheduleProposalList extends AbstractTmcListPlugin {

    /**
     * Page-cache key shared by beforeItemClick, which sets it, and beforeShowBill, which reads and
     * clears it.
     */
    private static final String CACHE_NEWFORM = "newForm";
    private static final String BTN_STOPEXECUTE = "stopexecute";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IPageCache pageCache = this.getPageCache();
        if ("operate".equals(evt.getItemKey())) {
            // 下拉新增的操作任务 业务申请
            pageCache.put(CACHE_NEWFORM, "fcs_schedule_bussoper");
        } else if ("task".equals(evt.getItemKey())) {
            pageCache.put(CACHE_NEWFORM, "fcs_schedule_task");
        } else if (BTN_STOPEXECUTE.equals(evt.getItemKey())){
            // 终止进行中的方案
            checkStopSchedule(evt);
        }
    }

    /**
     * @Description 校验终止方案是否正在执行
     * @param evt
     * @return void
     */
    private void checkStopSchedule(BeforeItemClickEvent evt) {
        BillList billList = this.getControl("billlistap");
        Set<Object> selSet = billList.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());
        // Selected keys are collected into a set, so duplicates collapse. Zero rows or several
        // distinct rows cancel the click.
        if (selSet.size() != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条方案中止。", "ScheduleProposalList_0", "tmc-fcs-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Object scheduleId = selSet.toArray()[0]; //  仅选中一条 取其id
        // Fetches at most one log key, only to learn whether the proposal has ever been logged.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(
                "checkStopSchedule", "fcs_schedule_log", new QFilter("schedule", "=", scheduleId).toArray(),
                null, 1);
        // A proposal with no log is allowed to stop. With logs but no entry in "processing"
        // status, it is treated as finished and the click is cancelled.
        if (EmptyUtil.isNoEmpty(ids)) {
            QFilter[] filters = new QFilter[]{
                    new QFilter("schedule", "=", scheduleId),
                    new QFilter("entryentity.executestatus", "=", "processing")
            };
            DynamicObjectCollection tasks = QueryServiceHelper.query(
                    "fcs_schedule_log", "entryentity.taskname", filters);
            if (EmptyUtil.isEmpty(tasks)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("该方案已执行完成。", "ScheduleProposalList_1", "tmc-fcs-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String newForm = this.getPageCache().get(CACHE_NEWFORM);
        if (EmptyUtil.isNotBlank(newForm)) {
            // Clearing the key keeps a later open of an existing row from reusing the form chosen
            // for a new one.
            this.getPageCache().remove(CACHE_NEWFORM);
            e.getParameter().setFormId(newForm);
        }else{
            // 根据任务类型指定要打开的表单
            DynamicObject proposal = TmcDataServiceHelper
                    .loadSingleFromCache(e.getParameter().getPkId(), "fcs_schedule_proposal");
            // Other task types leave the list's default form id unchanged.
            String taskType = proposal.getString("tasktype");
            if (ScheduleTaskTypeEnum.isOperation(taskType)) {
                e.getParameter().setFormId("fcs_schedule_bussoper");
            } else if (ScheduleTaskTypeEnum.isJob(taskType)){
                e.getParameter().setFormId("fcs_schedule_task");
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_STOPEXECUTE.equals(itemKey)){
            // The selection and status checks for this button run earlier, in beforeItemClick,
            // through checkStopSchedule.
            this.setTaskStopFlag(this.getSelectedId());
            this.getView().showSuccessNotification(ResManager.loadKDString("中止成功。", "ScheduleProposalList_2", "tmc-fcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // 业务字段映射为单据名称
        DynamicObject row = e.getRowData();
        Object source = e.getSource();
        // Only the combo column keyed "bussiness" is reformatted. Its stored value is passed to
        // FormDesignDao to get the form name that is displayed.
        if (source instanceof ComboColumnDesc && ((ComboColumnDesc)source).getKey().equals("bussiness")) {
            String bussiness = row.getString("bussiness");
            String bussName = FormDesignDao.getDesignFormName(bussiness);
            e.setFormatValue(bussName);
        }
    }

    /**
     * @Description 修改任务中止标识
     * @param scheId  方案Id
     * @return void
     */
    private void setTaskStopFlag(Long scheId) {
        IAppCache cache = AppCache.get(TmcAppEnum.FCS.getValue());
        // The key has no separator before "stop-flag". For example, proposal 1001 gives
        // "fcs-scheduleproposal-1001stop-flag" with the value "stop".
        cache.put("fcs-scheduleproposal-" + scheId + "stop-flag", "stop");
    }
}
