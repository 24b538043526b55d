/*
 * Lets the user pick a scheduled job definition and fill in its run parameters, then returns both
 * as JSON to the opening form. Picking a job, or opening with an initdata job key, calls
 * showOperParam. It embeds an fcs_schedule_paramop form in the flexpanelparam container and stores
 * that form's page id and parameter bean in the page cache. The taskparamset operation first uses
 * the cached page id to check that a job is chosen and that the embedded form's required fields
 * are filled. afterDoOperation then reads those fields, keys each one by field name and display
 * name, returns the map to the parent and closes.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;
import kd.tmc.fcs.common.helper.ScheduleTaskHelper;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * @Description 调度任务参数配置页面
 */
public class ScheduleTaskParamEdit extends AbstractFormPlugin implements BeforeF7SelectListener  {
    /**
     * Operation key that is validated in beforeDoOperation and handled in afterDoOperation.
     */
    private static final String OP_TASK_PARAM_SET = "taskparamset";
    /**
     * Page-cache key for the embedded parameter form's page id, written by showOperParam and read
     * when validating and collecting values.
     */
    private static final String PARAM_PAGEID = "paramPageId";
    /**
     * Row index received from the caller and returned unchanged, so the caller knows which grid
     * row to rewrite.
     */
    private static final String ENTRY_INDEX = "entryindex";
    private static final String SCHEAPPID = "scheappid";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
        if (EmptyUtil.isNoEmpty(initData)) {
            IDataModel model = this.getModel();
            // Without a job key, as when adding, the entry index is not copied and the parameter
            // panel stays empty until a job is picked.
            if (null != initData.get("schejob")) {
                DynamicObject schTask = TmcDataServiceHelper.loadSingleFromCache(initData.get("schejob"), "sch_taskdefine");
                model.setValue("schejob", schTask);
                model.setValue(SCHEAPPID, schTask.getString("appid"));
                model.setValue(ENTRY_INDEX, initData.get(ENTRY_INDEX));
                showOperParam();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ComboEdit comboEdit = this.getView().getControl(SCHEAPPID);
        // The app combo gets its items at runtime from the helper's app list rather than from
        // fixed options.
        comboEdit.setComboItems(ScheduleTaskHelper.getAppComboItems());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = this.getControl("schejob");
        control.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("schejob".equals(name)) {
            // The F7 list is limited to definitions whose appid is in the helper's app list,
            // excluding the four named task classes.
            Set<String> app = ScheduleTaskHelper.getAppList().stream().map(t -> t.item1).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("appid", "in", app)
                    .and(new QFilter("classname", "not in", Arrays.asList("kd.fi.iep.task.IntellExceTask",
                            "kd.bos.ext.tmc.task.TmcScheduleTask",
                            "kd.tmc.fpm.business.task.ReportImportDataTask",
                            "kd.bos.service.earlywarn.EarlyWarnScheduleTask"
                    )));
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        if ("schejob".equals(name)) {
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (EmptyUtil.isEmpty(newValue)) {
                // Clearing the job clears the app but leaves the embedded form and its cached page
                // id in place; beforeDoOperation still blocks the operation because the job is
                // empty.
                model.setValue(SCHEAPPID, null);
            } else {
                model.setValue(SCHEAPPID, newValue.getString("appid"));
                showOperParam();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            if (OP_TASK_PARAM_SET.equals(((AbstractOperate) source).getOperateKey())) {
                String pageId = getPageCache().get(PARAM_PAGEID);
                // Both checks are needed: the page id exists only after showOperParam has run
                // once, and the job may have been cleared afterwards.
                if (EmptyUtil.isBlank(pageId) || EmptyUtil.isEmpty(getModel().getValue("schejob"))) {
                    getView().showTipNotification(ResManager.loadKDString("调度任务不能为空。", "ScheduleTaskParamEdit_0",
                            "tmc-fcs-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Reaches the embedded form's model through the current session, using the cached
                // page id.
                IFormView paramView = SessionManager.getCurrent().getView(pageId);
                DataEntityPropertyCollection props = paramView.getModel().getDataEntityType().getProperties();
                Iterator<IDataEntityProperty> its = props.iterator();
                while (its.hasNext()) {
                    IDataEntityProperty prop = its.next();
                    String fieldName = prop.getName();
                    Object value = paramView.getModel().getValue(fieldName);
                    // BigIntProp fields count as required whatever their must-input flag; continue
                    // skips the FieldProp branch for them.
                    if (prop instanceof BigIntProp) {
                        if (value == null || StringUtils.isBlank(value.toString())) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。",
                                            "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin"),
                                    prop.getDisplayName()));
                            args.setCancel(true);
                        }
                        continue;
                    } else if (prop instanceof FieldProp) {
                        // Other fields are checked only when marked must-input. Each failure shows
                        // a notification and cancels, and the loop keeps checking the remaining
                        // fields.
                        boolean isMustInput = ((FieldProp) prop).isMustInput();
                        if (isMustInput && EmptyUtil.isEmpty(value)) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。",
                                    "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin"), prop.getDisplayName()));
                            args.setCancel(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (OP_TASK_PARAM_SET.equals(operateKey)) {
            // Builds the map that the parent parses back from this JSON string in its closed
            // callback.
            Map<String, Object> paramMap = getTaskParamMap();
            getView().returnDataToParent(SerializationUtils.toJsonString(paramMap));
            getView().close();
        }
    }

    private Map<String, Object> getTaskParamMap() {
        Map<String, Object> resMap = new HashMap<>(16);
        IDataModel model = this.getModel();
        DynamicObject job = (DynamicObject) model.getValue("schejob");
        // Assumes a job is set; beforeDoOperation rejects taskparamset when it is not.
        resMap.put("schejob", job.getPkValue());
        resMap.put(ENTRY_INDEX, model.getValue(ENTRY_INDEX));
        storeParamValue(resMap);
        return resMap;
    }

    private void storeParamValue(Map<String, Object> data) {
        // Relies on showOperParam having cached the page id of the embedded form.
        String pageId = getPageCache().get(PARAM_PAGEID);
        IFormView paramView = SessionManager.getCurrent().getView(pageId);
        IDataModel model = paramView.getModel();
        DataEntityPropertyCollection props = model.getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> its = props.iterator();
        Map<String, Object> paramMap = new HashMap<>(props.size() * 2);
        Map<String, Object> paramNameMap = new HashMap<>(props.size() * 2);
        // The combo label map is built only when the first combo field is reached, from the bean
        // cached by showOperParam, so forms without combos never parse it.
        Map<String, JSONObject> paramComBoxMap = null;
        while (its.hasNext()) {
            IDataEntityProperty prop = its.next();
            String fieldName = prop.getName();
            Object value = model.getValue(fieldName);
            Object nameVal = value;
            if (prop instanceof ComboProp) {
                if (null == paramComBoxMap) {
                    String paramBeanStr = getPageCache().get("operParam");
                    DynamicParamBean bean = JSONObject.parseObject(paramBeanStr, DynamicParamBean.class);
                    paramComBoxMap = ScheduleBussinessOperateHelper.getParamComBoxMap(bean);
                }
                // Only the part after the last '-' of the field name is matched against the combo
                // map's keys.
                String[] split = StringUtils.split(fieldName, "-");
                String realKey = split[split.length - 1];
                JSONObject json = paramComBoxMap.get(realKey);
                if (null != json) {
                    // Turns the stored value into its label and keeps the raw value when no label
                    // matches. Example: value "1" with json {"1":"Daily"} gives nameVal "Daily".
                    Object val = json.get(value);
                    nameVal = null != val ? val : value;
                }
            }
            // key format: "<fieldName>:<displayName>"
            String fieldKey =  fieldName + ":" + prop.getDisplayName().getLocaleValue();
            // Both maps share the same key: operParam holds raw values for storage and
            // operParamName holds labels for the readable summary. Example: "cyc:Cycle" maps to
            // "1" and to "Daily".
            paramMap.put(fieldKey, value);
            paramNameMap.put(fieldKey, nameVal);
        }
        data.put("operParam", paramMap);
        data.put("operParamName", paramNameMap);
    }

    private void showOperParam() {
        DynamicObject scheJob = (DynamicObject) this.getModel().getValue("schejob");
        if (EmptyUtil.isEmpty(scheJob)) {
            return;
        }
        // Definitions are matched where classname equals the job's key, and only the first match
        // is used.
        List<DynamicParamBean> params = ScheduleBussinessOperateHelper.getParamList(
                new QFilter("classname", "=", scheJob.getPkValue()).toArray());
        FormShowParameter para = new FormShowParameter();
        if (params.size() > 0) {
            DynamicParamBean paramBean = params.get(0);
            // initdata's "param" map holds values saved earlier for the row. Because initdata
            // stays on the show parameter, it is applied again whenever another job is picked,
            // wherever the keys match.
            Map<String, Object> initData = (Map) this.getView().getFormShowParameter().getCustomParam("initdata");
            Map<String, Object> paramVal = null;
            if(initData != null) {
                Object paramObj = initData.get("param");
                if(paramObj != null ) {
                    paramVal = (Map)initData.get("param");
                }
            }

            if(paramVal != null && paramVal.size() > 0) {
                String key = paramBean.getUniqueKey();
                List<ParamEntryBean> allParams = paramBean.getParams();
                for(ParamEntryBean each : allParams) {
                    // Saved values are looked up under the unique key joined directly to each
                    // parameter's number.
                    Object val = paramVal.get(key + each.getNumber());
                    if (val != null) {
                        each.setParamval(val.toString());
                    }
                }
            }

            para.setFormId("fcs_schedule_paramop");
            para.getOpenStyle().setTargetKey("flexpanelparam");
            para.getOpenStyle().setShowType(ShowType.InContainer);
            para.setCustomParam("operParam", SerializationUtils.toJsonString(paramBean));
            this.getView().showForm(para);
        } else {
            // With no definition an empty bean is still shown, so the panel is replaced and the
            // previous job's fields do not stay.
            para.setFormId("fcs_schedule_paramop");
            para.getOpenStyle().setTargetKey("flexpanelparam");
            para.getOpenStyle().setShowType(ShowType.InContainer);
            para.setCustomParam("operParam", SerializationUtils.toJsonString(new DynamicParamBean()));
            this.getView().showForm(para);
        }
        // The cached bean later gives storeParamValue its combo labels. The page id is overwritten
        // on every call, so validation and value reading always target the latest embedded form.
        this.getPageCache().put("operParam", (String) para.getCustomParam("operParam"));
        this.getPageCache().put(PARAM_PAGEID, para.getPageId());
    }
}
