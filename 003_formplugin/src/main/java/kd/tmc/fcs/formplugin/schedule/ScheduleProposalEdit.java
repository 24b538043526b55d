/*
 * Embeds a schedule plan form ("fcs_schedule_plan") in the "planpanel" container of the schedule
 * proposal bill and keeps the two records in step. After data binding and after each save,
 * showPlanSettingForm reopens the plan form, either on the linked "scheplan" record or with
 * parameters for a new plan. Clicking save first runs validatePlanSave on the embedded plan view,
 * which it finds through the page-cache entry "planPageId". That step checks required fields and
 * dates, pushes the executor and app id into the plan and its sch_job, saves the plan and writes
 * its key back to "scheplan". If the proposal save then fails on a new bill, the plan just saved
 * is deleted.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;

/**
 * @Description 调度方案编辑界面
 */
public class ScheduleProposalEdit extends  AbstractBasePlugIn{
    private static final Log logger = LogFactory.getLog(ScheduleProposalEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new proposal defaults the information receiver to the id of the user opening the form.
        this.getModel().setValue("inforeceiver", RequestContext.get().getCurrUserId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Re-rendering on every bind keeps the embedded plan panel pointed at the current record's
        // "scheplan" value.
        showPlanSettingForm();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if ("save".equals(operationKey)) {
            // Cancelling the click stops the save operation when the plan could not be saved.
            // Validation failures inside validatePlanSave throw a KDBizException instead, which
            // also aborts the save.
            boolean planSave = validatePlanSave();
            if (!planSave) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            IDataModel model = this.getModel();
            // The plan key is read here because validatePlanSave has already saved the plan and
            // written its key into "scheplan" before the proposal's own save ran.
            DynamicObject plan = (DynamicObject)model.getValue("scheplan");
            // 单据状态置为保存
            TmcViewInputHelper.setValWithoutDataChanged(model, "status", BillStatusEnum.SAVE.getValue());
            // 如果新增操作 返回值为失败时 删除刚才创建的调度计划
            if (getView().getFormShowParameter().getStatus().getValue() == OperationStatus.ADDNEW.getValue()){
                // Only on a new bill: the plan was saved but the proposal was not, so the plan is
                // removed from "sch_schedule" and the field is cleared. A retry then creates a
                // fresh plan rather than pointing at the deleted one.
                if (!args.getOperationResult().isSuccess() && EmptyUtil.isNoEmpty(plan)) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("sch_schedule"),
                            new Object[] {plan.getPkValue()});
                    model.setValue("scheplan", null);
                }
            }
            // Reopens the plan form, either on the saved plan key or, after the delete above, with
            // parameters for a new plan.
            showPlanSettingForm();
        }
    }

    /**
     * @Description 打开表单前的处理 根据任务类型显示不同表单
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof BillShowParameter) {
            BillShowParameter showParameter = (BillShowParameter)source;
            // Only opens with a primary key are redirected. The proposal's task type picks the
            // form: operation types go to "fcs_schedule_bussoper" and job types to
            // "fcs_schedule_task". Any other type keeps the requested form id.
            if (EmptyUtil.isNoEmpty(showParameter.getPkId())) {
                DynamicObject schedule = TmcDataServiceHelper.loadSingleFromCache(
                        Long.parseLong(showParameter.getPkId().toString()), "fcs_schedule_proposal");
                String taskType = schedule.getString("tasktype");
                if (ScheduleTaskTypeEnum.isOperation(taskType)) {
                    showParameter.setFormId("fcs_schedule_bussoper");
                } else if (ScheduleTaskTypeEnum.isJob(taskType)){
                    showParameter.setFormId("fcs_schedule_task");
                }
            }
        }
    }

    /**
     * @Description 修改调度计划的传参，并同步调度任务的执行人和调度类型
     */
    private void changePlanJobParam(){
        // A blank page id means no plan view is embedded, so nothing is passed and no job is
        // touched.
        String planPageId = this.getPageCache().get("planPageId");
        if (EmptyUtil.isBlank(planPageId)) {
            return;
        }
        IFormView planView = SessionManager.getCurrent().getView(planPageId);
        FormShowParameter parameter = planView.getFormShowParameter();
        IDataModel model = this.getModel();
        DynamicObject executor = (DynamicObject)model.getValue("executor");
        // A missing executor leaves any earlier "executor" parameter on the plan view as it was.
        if(executor != null){
            long executorId = executor.getLong("id");
            parameter.setCustomParam("executor", executorId);
        }
        String appId = this.getAppId();
        parameter.setCustomParam("taskappnumber", appId);
        // getExecClassName may create and save a "sch_taskdefine" record for this app if none
        // exists yet.
        parameter.setCustomParam("taskdefineid", this.getExecClassName(appId));

        DynamicObject schePlan = (DynamicObject)this.getModel().getValue("scheplan");
        // With no linked plan there is no job to synchronise, so only the show parameters are
        // updated.
        if (EmptyUtil.isEmpty(schePlan)) {
            return;
        }
        // 判断调度方案执行人 任务appId有无改变 有改变 修改调度任务也保存
        DynamicObject schJob = TmcDataServiceHelper.loadSingle(schePlan.get("job.id"),"sch_job");
        // Tracks whether any job field changed, so that the job is saved once at most.
        boolean isJobChange = false;
        if(executor != null){
            long executorId = executor.getLong("id");
            // Compared by id. For example, if the job runs as user 100 and the executor is now
            // 200, runbyuser is set to 200 and the job is marked changed.
            if (schJob.getLong("runbyuser.id") != executorId) {
                // 执行人不为空且发现改变了就设置
                isJobChange = true;
                schJob.set("runbyuser", executorId);
            }
        }
        String oldApp = schJob.getString("taskclassname.appid");
        // If the job's task definition belongs to another app, or has no app id, the job is
        // repointed to the TmcScheduleTask definition for the current app.
        if (! appId.equals(oldApp)) {
            //appid存在改变的情况 改变调度任务的调度类型
            isJobChange = true;
            schJob.set("taskclassname", getExecClass(appId));
        }
        // Skipping the save when nothing changed avoids a write on every proposal save.
        if (isJobChange) {
            logger.info("job info change");
            TmcDataServiceHelper.save(new DynamicObject[]{schJob});
        }
    }

    /**
     * @Description 校验并保存与调度计划关联的单据
     */
    private boolean validatePlanSave(){
        String planPageId = this.getPageCache().get("planPageId");
        boolean success = false;
        // Returning false here makes beforeItemClick cancel the save, because no embedded plan
        // view exists.
        if (EmptyUtil.isBlank(planPageId)) return success;
        IFormView planView = SessionManager.getCurrent().getView(planPageId);
        IDataModel planModel = planView.getModel();
        // 必录验证
        DataEntityPropertyCollection props = planModel.getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> its = props.iterator();
        while(its.hasNext()) {
            IDataEntityProperty prop = its.next();
            String fieldName = prop.getName();
            // The "plan" property is excluded from the required-field scan.
            if ("plan".equals(fieldName)) {
                continue;
            }
            Object value = planModel.getValue(fieldName);
            // A BigIntProp with a null value counts as missing whether or not it is flagged
            // must-input. The scan stops at the first missing field and names it in the message.
            if (prop instanceof BigIntProp && value == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin", new Object[0]),
                        new Object[]{prop.getDisplayName()}));
            }
            // Other fields are required only when they are flagged must-input. Emptiness is judged
            // by EmptyUtil, so both null and empty values fail.
            if (prop instanceof FieldProp) {
                boolean isMustInput = ((FieldProp)prop).isMustInput();
                if (isMustInput && EmptyUtil.isEmpty(value)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin", new Object[0]),
                            new Object[]{prop.getDisplayName()}));
                }
            }
        }
        // 校验结束时间不早于开始时间

        Date starttime = (Date)planModel.getValue("starttime");
        // The check uses before(), so equal start and end times pass, while an end of 09:00
        // against a start of 10:00 the same day is rejected.
        Date endtime = (Date)planModel.getValue("endtime");
        if (endtime.before(starttime)) {
            throw new KDBizException(ResManager.loadKDString("失效时间必须大于开始时间。", "ScheduleOperConfigPlugin_2", "tmc-fcs-formplugin", new Object[0]));
        }

        // 处理传参
        changePlanJobParam();  // 修改调度任务的传参
        // 调度计划保存
        OperationResult operationResult = planView.invokeOperation("save");
        // 保存调度计划成功后，回写调度计划
        success = operationResult.isSuccess();
        // Writing the plan key into "scheplan" before the proposal saves is what persists the
        // link. afterDoOperation also relies on it to remove the plan if the proposal save fails.
        if (success) {
            DynamicObject plan = planView.getModel().getDataEntity();
            this.getModel().setValue("scheplan", plan.getPkValue());
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("保存调度计划失败。", "ScheduleProposalEdit_1", "tmc-fcs-formplugin", new Object[0]));
        }
        return success;
    }

    /**
     * Builds the embedded plan form. The proposal id is fetched or generated first, so that even
     * an unsaved bill can be referenced by the new plan's parameters.
     */
    private void showPlanSettingForm(){
        //1.取出主单据的ID
        long id = this.getOrSetBillId();
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("planpanel");
        parameter.setFormId("fcs_schedule_plan");
        // The plan form opens with the same status as the proposal, so a view-only proposal shows
        // a view-only plan.
        parameter.setStatus(getView().getFormShowParameter().getStatus());
        //2.检查调度计划单据中是否有关联数据,如果有带出，如果没有新增
        IDataModel model = this.getModel();
        DynamicObject plan = (DynamicObject)model.getValue("scheplan");
        // With no linked plan, the parameters describe a plan to create. "paramjsonstr" becomes
        // {"intellSchemaidList":[{"Id":id}],"type":"0"}. The task number gets the current
        // milliseconds appended, for example "fcs_autocreate" followed by the epoch milliseconds,
        // so repeated creations get distinct numbers.
        if (EmptyUtil.isEmpty(plan)) {
            Map<String, Object> params = new HashMap(4);
            params.put("intellSchemaidList", Collections.singleton(Collections.singletonMap("Id", id)));  // 单据Id
            params.put("type", "0");
            parameter.setCustomParam("paramjsonstr", SerializationUtils.toJsonString(params));
            parameter.setCustomParam("taskclassname", "kd.bos.ext.tmc.task.TmcScheduleTask");  // 调度类型实例名称
            String taskName = ResManager.loadKDString("资金任务调度作业", "ScheduleProposalEdit_0", "tmc-fcs-formplugin", new Object[0]);
            parameter.setCustomParam("taskname", taskName);  // 任务名称
            parameter.setCustomParam("schedulename", taskName); // 方案名称
            parameter.setCustomParam("tasknumber", "fcs_autocreate" + System.currentTimeMillis()); // 任务编码
            DynamicObject executor = (DynamicObject)model.getValue("executor");
            if(executor != null){
                parameter.setCustomParam("executor", executor.get("id"));
            }
        } else {
            // An existing plan is opened by its key, and the creation parameters are not set.
            parameter.setPkId(plan.getPkValue());
        }

        // The app and task definition are passed in both branches so the plan always uses the
        // proposal's current app.
        String appId = this.getAppId();
        parameter.setCustomParam("taskappnumber", appId);
        parameter.setCustomParam("taskdefineid", this.getExecClassName(appId));
        // 让调度计划页面中一些操作可用
        parameter.setHasRight(true);
        // Marks the plan form as opened from this business form, alongside granting rights so its
        // operations are enabled.
        parameter.setCustomParam("frombiz", "true");

        this.getView().showForm(parameter);
    }

    /**
     * @Description 获取主单据id或者设置主单据Id
     */
    private long getOrSetBillId() {
        // A zero id means the bill has not been saved yet. One id is generated from the entity's
        // table alias and set on the data entity, so the plan parameters and the later save share
        // the same key.
        IBillModel billmodel = (IBillModel)this.getModel();
        long id = (Long)billmodel.getValue("id");
        if (StringUtils.isBlank(id) || id == 0L) {
            String tableName = billmodel.getDataEntityType().getAlias();
            long[] ids = DBServiceHelper.genLongIds(tableName, 1);
            id = ids[0];
            billmodel.getDataEntity().set("id", id);
        }
        return id;
    }

    /**
     * @Description 获取业务应用id
     */
    private String getAppId() {
        // Resolution order: an operation type with a bizapp number uses that number, and a job
        // type with task entries uses the first entry's "schejob.appid". Every other case,
        // including a blank bizapp or an empty entry list, keeps the FCS default.
        String appId = TmcAppEnum.FCS.getValue();  // 默认的
        IBillModel billmodel = (IBillModel)this.getModel();
        DynamicObject entity = billmodel.getDataEntity();
        String taskType = entity.getString("tasktype");
        if (ScheduleTaskTypeEnum.isOperation(taskType) && EmptyUtil.isNotBlank(entity.getString("bizapp.number"))){
            appId = entity.getString("bizapp.number");
        }else if(ScheduleTaskTypeEnum.isJob(taskType) && EmptyUtil.isNoEmpty(billmodel.getEntryEntity("taskentry"))){
            appId = billmodel.getEntryEntity("taskentry").get(0)
                    .getString("schejob.appid");
        }

        return appId;
    }

    /**
     * @Description 先在调度类型里面获取调度类型实例，如果有了，将调度类型实例返回，没有则新建
     * @param appId
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getExecClass(String appId){
        // 新建调度任务需要将调度类型实例设置到调度任务中
        QFilter filter = new QFilter("classname", "=", "kd.bos.ext.tmc.task.TmcScheduleTask");
        // The lookup matches both the fixed class name and the app id. Only "id" is loaded, and
        // when several records match, the first one returned is used.
        filter.and("appid", "=", appId);
        DynamicObject[] taskDefines = BusinessDataServiceHelper.load("sch_taskdefine", "id", filter.toArray(), null);
        if (null != taskDefines && taskDefines.length > 0) {
            return taskDefines[0];
        } else {
            // With no match, a definition named and numbered "TmcTask-" plus the app id is created
            // and saved immediately, so later calls for the same app find it.
            DynamicObject taskDyn = BusinessDataServiceHelper.newDynamicObject("sch_taskdefine");
            taskDyn.set("name", "TmcTask-" + appId);
            taskDyn.set("number", "TmcTask-" + appId);
            taskDyn.set("classname", "kd.bos.ext.tmc.task.TmcScheduleTask");
            taskDyn.set("appid", appId);
            DynamicObject[] saved = (DynamicObject[])SaveServiceHelper.save(new DynamicObject[]{taskDyn});
            return saved[0];
        }
    }

    /**
     * @Description 获取调度类型实例id 给调度计划用
     * @param appId
     * @return java.lang.String
     */
    private String getExecClassName(String appId){
        // Returns the task definition id as a string, and may create the definition as a side
        // effect.
        return getExecClass(appId).getString("id");
    }


}
