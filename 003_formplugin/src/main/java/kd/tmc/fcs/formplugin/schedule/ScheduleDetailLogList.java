/*
 * Backs the schedule detail log list. On the first filter-container init, it presets every common
 * filter column whose field starts with "schedule" to the "schemaid" custom parameter. setFilter
 * narrows rows by the "schemasumlogid" and "taskid" custom parameters until the user runs a
 * search. The page-cache value "firstEntryFlag" coordinates both steps: absent means first init,
 * "false" means defaults already applied, and "true" means a search has run. Hyperlink clicks load
 * the detail record and, by clicked field, open the source bill, the schedule, or the failed job's
 * error details.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;

public class ScheduleDetailLogList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ScheduleDetailLogList.class);


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //设置计划二级过滤界面默认的值
        String firstEntryFlag = getView().getPageCache().get("firstEntryFlag");
        if (Objects.isNull(firstEntryFlag)){
            // 为空，说明首次进入，则设置默认值
            getView().getPageCache().put("firstEntryFlag","false");
        }else {
            return;
        }
        // Defaults are written only when the list was opened with a "schemaid" custom parameter.
        Object schemaid = getView().getFormShowParameter().getCustomParams().get("schemaid");
        if (Objects.nonNull(schemaid)){
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn column : commonFilterColumns){
                String fieldName = column.getFieldName();
                if (fieldName.startsWith("schedule")){
                    column.setDefaultValue(String.valueOf(schemaid));
                }
            }

        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // After any search, setFilter stops adding the custom-parameter filters for the rest of
        // the page's life.
        getView().getPageCache().put("firstEntryFlag","true");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs event) {
        super.billListHyperLinkClick(event);
        // Default hyperlink handling is cancelled. The full detail record is loaded by the focused
        // row's primary key, and a missing record only shows a tip.
        event.setCancel(true);
        BillList billList = this.getControl("billlistap");
        Long id = (Long) billList.getFocusRowPkId();
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(id, "fcs_scheduledetail_log");
        if (detail == null) {
            getView().showTipNotification(ResManager.loadKDString("该来源单据不存在。", "ScheduleDetailLogList_1", "tmc-fcs-formplugin", new Object[0]));
            return;
        }
        openFormByField(event.getHyperLinkClickEvent().getFieldName(), detail);
    }

    private void openFormByField(String fieldId, DynamicObject detail) {
        Map<String, Consumer<DynamicObject>> map = new HashMap<>(16);
        map.put("srcbillnumber", this::openSrcBill);
        map.put("schedule_number", this::openSchema);
        map.put("result", this::showTaskErrorLog);
        // The clicked field must be one of the three mapped keys, because the looked-up handler is
        // called directly.
        map.get(fieldId).accept(detail);
    }

    /**
     * 打开来源单据
     */
    private void openSrcBill(DynamicObject detail) {
        //使用bussiness对应的实体打开
        String billno = detail.getString("srcbillnumber");
        String bussiness = detail.getString("bussiness");
        // Looks for the bill's number field in the business entity's metadata, preferring "billno"
        // over "number".
        Set<String> fieldsSet = EntityMetadataCache.getDataEntityType(bussiness).getAllFields().keySet();
        String numberField = "";
        if (fieldsSet.contains("billno")) {
            numberField = "billno";
        } else if (fieldsSet.contains("number")) {
            numberField = "number";
        } else {
            getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段。", "ScheduleDetailLogList_2", "tmc-fcs-formplugin", new Object[0]));
            return;
        }
        QFilter filter = new QFilter(numberField, QCP.equals, billno);
        // 同时按来源单据ID过滤
        filter.and(new QFilter("id", QCP.equals, detail.get("srcbillid")));
        DynamicObject[] bills = BusinessDataServiceHelper.load(bussiness, "id," + numberField, filter.toArray());
        if (bills == null || bills.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("找不到该来源单据编码字段。", "ScheduleDetailLogList_2", "tmc-fcs-formplugin", new Object[0]));
            return;
        }
        openFormByPKId(bills[0].get("id"), bussiness);
    }

    /**
     * 打开计划
     */
    private void openSchema(DynamicObject detail) {
        DynamicObject schedule = detail.getDynamicObject("schedule");
        // Operation-type schedules open in the business-operation task form; all other types open
        // in the general schedule task form.
        String entity = ScheduleTaskTypeEnum.isOperation(schedule.getString("tasktype")) ? "fcs_schedule_bussoper" : "fcs_schedule_task";
        openFormByPKId(schedule.getLong("id"), entity);
    }

    private void openFormByPKId(Object pkId, String bussiness) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(bussiness);
        parameter.setPkId(pkId);
        // Opens in a new main tab under "_submaintab_", in edit status.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.setStatus(OperationStatus.EDIT);
        getView().showForm(parameter);
    }

    private void showTaskErrorLog(DynamicObject detail) {
        Object task = detail.get("taskid");
        if (EmptyUtil.isEmpty(task)) {
            return;
        }
        // Only the first matching schedule log entry is used. The error details open only when its
        // status is "fail", it has a job id, and that job's task definition is found in
        // "sch_taskdefine".
        QFilter[] filters = {new QFilter("entryentity.taskid", QCP.equals, task.toString())};
        DynamicObjectCollection logs = QueryServiceHelper.query("fcs_schedule_log",
                "entryentity.schejobid schejobid,entryentity.executestatus executestatus", filters);
        if (EmptyUtil.isNoEmpty(logs)) {
            DynamicObject log = logs.get(0);
            if (!"fail".equals(log.get("executestatus"))) {
                logger.info("execute status is {}", log.get("executestatus"));
                return;
            }
            String scheJobId = log.getString("schejobid");
            if (EmptyUtil.isBlank(scheJobId)) {
                return;
            }
            DynamicObject taskDefine = TmcDataServiceHelper.loadSingleFromCache(scheJobId, "sch_taskdefine");
            if (EmptyUtil.isEmpty(taskDefine)) {
                logger.info("not fund taskDefine class");
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("sch_errorjob_details");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taskId", task.toString());
            parameter.setCustomParam("jobname", taskDefine.getString("name"));
            parameter.setCustomParam("planname", detail.getString("schedule.name"));
            parameter.setCustomParam("jobnumber", taskDefine.getString("number"));
            getView().showForm(parameter);
        }
    }


    /**
     * 找出所有schemasum关联的operlog的id，拼接条件筛选
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Once a search has run, the custom-parameter filters are no longer added.
        String firstEntryFlag = getView().getPageCache().get("firstEntryFlag");
        if ("true".equals(firstEntryFlag)){
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object schemasumlogid = customParams.get("schemasumlogid");
        if (null != schemasumlogid) {
            DynamicObjectCollection operLogDyns = QueryServiceHelper.query("fcs_scheduleopersum_log", "id",
                    new QFilter[]{new QFilter("schemasumlogid", QCP.equals, schemasumlogid)}, null);
            // For example, if operation summary logs 11 and 12 belong to the summary log, rows are
            // limited to "opersumlogid" in (11, 12).
            Set<Long> operLogIds = operLogDyns.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            QFilter filter = new QFilter("opersumlogid", QCP.in, operLogIds);
            e.getQFilters().add(filter);
        }
        Object taskId = customParams.get("taskid");
        if (null != taskId) {
            // The raw "taskid" custom parameter is passed as the operand of an in condition.
            QFilter filter = new QFilter("taskid", QCP.in, taskId);
            e.getQFilters().add(filter);
        }
    }
}
