/*
 * Backs the edit form of a scheduled business-operation task. It limits the business-app and
 * organization pickers, reloads the business-type choices when the app changes, and clears the
 * dependent filter and task rows. Task rows are edited in the modal form
 * "fcs_schedule_operconfig". click builds the current row data with getCurrentTask, showTaskConfig
 * opens the form with an action id, and closedCallBack parses the returned JSON and writes the row
 * through setTask. Organization rows come from the "addorg" operation, whose picker shows
 * authorized organizations not yet in "orgentry". Operation parameter keys have the form
 * "identifier:name" and are split on SPLIT_STR.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ConditionHelper;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

/**
 * @Description: 任务排程-定时任务编辑界面
 */
public class ScheduleBussOperEdit extends TmcBaseDataEdit implements BeforeF7SelectListener {

    /**
     * Action ids for the config form's close callback. closedCallBack creates a new task row for
     * ADD_TASK, and for MODIFY_TASK it overwrites the row whose index comes back in the returned
     * map.
     */
    private static final String ADD_TASK = "addtask";
    private static final String MODIFY_TASK = "modifytask";
    //操作参数的key由参数标识和参数名称拼接而成，如：settlement:清算
    private static final String SPLIT_STR = ":";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click and beforeClick are wired to these buttons only while the bill status equals the
        // saved-status value.
        if (BillStatusEnum.SAVE.getValue().equals(getModel().getValue("status"))) {
            this.addClickListeners(new String[]{"bizfilter", "addcard", "addimg", "addlabel", "deletetlap", "modifilap", "addorg"});
        }
        BasedataEdit bizApp = this.getControl("bizapp");
        bizApp.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();
        // The cast happens before the switch; F7 listeners are registered only for "bizapp" and
        // "org".
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        switch (propName) {
            case "bizapp":
                initBizAppFilter(evt);
                break;
            case "org":
                sp.setMultiSelect(Boolean.TRUE);
                // The added filter keeps organizations already listed in "orgentry" out of the
                // picker.
                sp.getListFilterParameter().getQFilters().add(getSelectOrgQFilter());
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (propName) {
            case "bizapp":
                // 根据业务应用设置业务类型
                if (EmptyUtil.isNoEmpty(newValue)) {
                    // The combo items are rebuilt from the new app id before "bussiness" is
                    // cleared below; an emptied app leaves the old items in place.
                    ScheduleBussinessOperateHelper.setBussinessComboItems(((DynamicObject) newValue).getString("id"), getView());
                }
                // 清空业务类型、任务条件
                getModel().setValue("bussiness", null);
                getModel().setValue("bizfilterconfig_tag", null);
                getModel().setValue("bizfilter",null);
                // Task rows were configured with the previous app and business type, which
                // getCurrentTask passes to the config form, so they are dropped together with the
                // filter.
                clearTaskEntry();
                break;
            case "bizfilter":
                // Only an emptied filter clears the stored condition JSON; a non-empty one is
                // written from closedCallBack.
                if (EmptyUtil.isEmpty(newValue)) {
                    getModel().setValue("bizfilterconfig_tag", null);
                }
                break;
            case "bussiness":
                // 清空任务条件
                getModel().setValue("bizfilterconfig_tag", null);
                getModel().setValue("bizfilter",null);
                clearTaskEntry();
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New records are always operation tasks, and afterBindData disables the field so the type
        // cannot be changed.
        getModel().setValue("tasktype", ScheduleTaskTypeEnum.OPERATION.getValue());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setEnable(false, "tasktype");
        //设置必录项
        TmcViewInputHelper.registerMustInput(this.getView(), true, "bizapp", "bussiness");
        //重新赋值业务应用和业务类型
        DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizapp");
        if (EmptyUtil.isNoEmpty(bizApp)) {
            // Combo items are not part of the bound data, so they are rebuilt on every bind. The
            // stored "bussiness" value is then set again so it matches the rebuilt items.
            ScheduleBussinessOperateHelper.setBussinessComboItems(bizApp.getString("id"), this.getView());
            String bussiness = (String) getModel().getValue("bussiness");
            getModel().setValue("bussiness", bussiness);
        }
        //重新获取输入框的参数
        showTaskEntryParam();
    }

    /**
     * 触发添加组织操作，打开组织选择界面并设置过滤条件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Opens the organization tree list as a 960x580 modal lookup. Its "addorg" callback is
        // routed by closedCallBack to addOrg.
        if ("addorg".equals(args.getOperateKey())) {
            ListShowParameter para = new ListShowParameter();
            para.setLookUp(true);
            para.setBillFormId("bos_org");
            para.setFormId("bos_orgtreelistf7");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setShowTitle(false);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.setCloseCallBack(new CloseCallBack(this, "addorg"));
            // Uses the same filter as the "org" F7, so both routes exclude organizations already
            // added.
            para.getListFilterParameter().getQFilters().add(this.getSelectOrgQFilter());
            this.getView().showForm(para);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control button = (Control)source;
            String key = button.getKey();
            // Cancelling here keeps click from opening the task config when no app or business
            // type is chosen.
            if ("addimg".equals(key) || "addlabel".equals(key) || "addcard".equals(key)) {
                DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizapp");
                String bussiness = (String)this.getModel().getValue("bussiness");
                //如果业务应用或业务类型为空，则提示且不允许添加
                if (EmptyUtil.isEmpty(bizApp) || EmptyUtil.isEmpty(bussiness)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务应用和业务类型。", "ScheduleBussOperEdit_1", "tmc-fcs-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String proKey = source.getKey();
        // 业务类型
        String bussiness = (String) getModel().getValue("bussiness");
        switch (proKey) {
            case "bizfilter":
                //重新校验必录项
                if (TmcViewInputHelper.checkMustInput(getView(), getModel(), false, "bussiness")) {
                    //传入已配置的任务条件
                    String destJson = (String) getModel().getValue("bizfilterconfig_tag");
                    ConditionHelper.openFilter(bussiness, destJson, proKey, getView(),new CloseCallBack(this,proKey));
                }
                break;
            case "addcard":
            case "addimg":
            case "addlabel":
                //获取当前定义的操作数据
                Map<String, Object> curOperData = getCurrentTask(-1);
                showTaskConfig(ADD_TASK, curOperData);
                break;
            case "modifilap":
                int index = getModel().getEntryCurrentRowIndex("taskentry");
                // Nothing opens when no task row has focus.
                if (index < 0) {
                    break;
                }
                curOperData = getCurrentTask(index);
                showTaskConfig(MODIFY_TASK, curOperData);
                break;
            case "deletetlap":
                // Deletes whichever task row currently has focus.
                int focusRow = getModel().getEntryCurrentRowIndex("taskentry");
                getModel().deleteEntryRow("taskentry", focusRow);
                break;
            default:
                break;
        }
    }

    /**
     * 子界面关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Empty return data, as when the child form is closed without a result, is ignored for
        // every action id.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        switch (actionId) {
            case "bizfilter":
                getModel().setValue("bizfilterconfig_tag", returnData);
                ConditionHelper.setFilterDescribe(returnData, getModel());
                break;
            case ADD_TASK:
                Map<String, Object> returnMap =
                        (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
                // The row is created only after a non-empty result, so a cancelled add leaves no
                // blank row.
                int index = getModel().createNewEntryRow("taskentry");
                setTask(returnMap, index);
                break;
            case MODIFY_TASK:
                returnMap = (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
                // This relies on the returned JSON echoing the "index" sent in initdata. For
                // example, editing row 2 sends index 2, and setTask then overwrites row 2.
                setTask(returnMap, (Integer) returnMap.get("index"));
                break;
            case "addorg":
                addOrg(event);
                break;
        }
    }

    /**
     * 显示任务配置
     */
    private void showTaskConfig(String closeActionID, Map<String, Object> customParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fcs_schedule_operconfig");
        // getCurrentTask always puts "index", so in the calls shown the map is never empty and
        // initdata is always set.
        if (customParam != null && !customParam.isEmpty()) {
            parameter.setCustomParam("initdata", customParam);
        }
        parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
        this.getView().showForm(parameter);
    }

    /**
     * 获取当前的操作参数数据（新增时只有业务应用和业务类型，编辑时含当前编辑的操作行）
     */
    private Map<String, Object> getCurrentTask(int rowIndex) {
        // Holds "index", the app id (or null), and "bussiness". For a real row it also holds the
        // operation key, name, parameter text, and "param" parsed back from the stored JSON.
        Map<String, Object> map = new HashMap<>(16);
        map.put("index", rowIndex);
        DynamicObject bizApp = (DynamicObject) getModel().getValue("bizapp");
        String bussiness = (String) getModel().getValue("bussiness");
        map.put("bizapp", EmptyUtil.isNoEmpty(bizApp) ? bizApp.getString("id") : null);
        map.put("bussiness", bussiness);
        if (rowIndex >= 0) {
            map.put("operatekey", getModel().getValue("operatekey", rowIndex));
            map.put("operatename", getModel().getValue("operatename", rowIndex));
            map.put("paramsetting", getModel().getValue("paramsetting", rowIndex));
            Object paramObj = getModel().getValue("paramcontent", rowIndex);
            // A blank "paramcontent" leaves "param" out of the map.
            if (!StringUtils.isBlank(paramObj)) {
                map.put("param", JSONObject.parseObject(paramObj.toString(), Map.class));
            }
        }
        return map;
    }

    /**
     * 拿到所有的组织id，设置为过滤条件（剔除已选组织）
     */
    private QFilter getSelectOrgQFilter() {
        // Collects the primary keys of the non-empty organizations already in "orgentry".
        DynamicObjectCollection orgInfos = getModel().getEntryEntity("orgentry");
        List<Object> orgIds = new ArrayList<>(orgInfos.size());
        for (DynamicObject orgInfo : orgInfos) {
            DynamicObject org = orgInfo.getDynamicObject("org");
            if (EmptyUtil.isNoEmpty(org)) {
                orgIds.add(org.getPkValue());
            }
        }
        String appId = getView().getFormShowParameter().getAppId();
        QFilter orgFilter = TmcOrgDataHelper.getAuthorizedBankOrgFilter(RequestContext.get().getCurrUserId(),
            appId, this.getDataEntityName(), this.getPermissionItem());
        // The current user's authorized bank-organization filter for this app, entity and
        // permission item, narrowed to ids not yet selected.
        return orgFilter.and(new QFilter("id", QCP.not_in, orgIds));
    }

    /**
     * 添加组织
     */
    private void addOrg(ClosedCallBackEvent event) {
        // Selected rows without a primary key are skipped. Rows are then batch-created and filled
        // by position, so rowIndexs[i] receives newOrgList.get(i).
        ListSelectedRowCollection rowDataCol = (ListSelectedRowCollection) event.getReturnData();
        List<Object> newOrgList = new ArrayList<>(rowDataCol.size());
        for (ListSelectedRow selectrow : rowDataCol) {
            if (EmptyUtil.isNoEmpty(selectrow.getPrimaryKeyValue())) {
                newOrgList.add(selectrow.getPrimaryKeyValue());
            }
        }
        if (EmptyUtil.isNoEmpty(newOrgList)) {
            int[] rowIndexs = getModel().batchCreateNewEntryRow("orgentry", newOrgList.size());
            for (int i = 0; i < rowIndexs.length; i++) {
                getModel().setValue("org", newOrgList.get(i), rowIndexs[i]);
            }
        }
    }

    /**
     * 只能选择资金云下的应用、财务云下的cas应用或基础云下的tr应用
     */
    private void initBizAppFilter(BeforeF7SelectEvent evt) {
        // Replaces the list filter with setFilter, unlike the "org" branch, which appends to the
        // existing QFilters.
        String bizCloudProp = "bizcloud.number";
        //1、资金云下tmc
        QFilter tmcFilter = new QFilter(bizCloudProp, QCP.equals, "TMC");
        //2、财务云下FI
        QFilter fiFilter = new QFilter(bizCloudProp, QCP.equals, "FI");
        fiFilter.and("number", QCP.equals, "cas");
        // 3、基础云 ESC
        QFilter escFilter = new QFilter(bizCloudProp, QCP.equals, "ESC");
        escFilter.and("number", QCP.equals, "tr");

        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter()
            .setFilter(tmcFilter.or(fiFilter).or(escFilter));
    }

    /**
     * 只显示传输参数，如果配置界面没有任何属性，则不显示
     */
    private void showTaskEntryParam() {
        // A row's parameter label and text are visible only when its "paramsetting" is non-empty.
        // setTask applies the same rule when a row is written.
        DynamicObjectCollection taskEntrys = (DynamicObjectCollection) getModel().getValue("taskentry");
        CardEntry entry = this.getControl("taskentry");
        for (int index = 0; index < taskEntrys.size(); index++) {
            DynamicObject taskEntry = taskEntrys.get(index);
            String paramSetting = taskEntry.getString("paramsetting");
            entry.setChildVisible(EmptyUtil.isNoEmpty(paramSetting), index, "labelap1", "paramsetting");
        }
    }

    /**
     * 清空任务信息
     */
    private void clearTaskEntry() {
        // 清空所有定义行
        getModel().deleteEntryData("taskentry");
    }

    /**
     * 设置任务
     */
    private void setTask(Map<String, Object> returnMap, int index) {
        // Both "taskname" and "operatename" take the returned operation name.
        String operName = (String) returnMap.get("operatename");
        getModel().setValue("taskname", operName, index);
        //设置任务节点与操作值
        getModel().setValue("operatekey", returnMap.get("operatekey"), index);
        getModel().setValue("operatename", operName, index);

        // "operParam" decides whether the task has parameters. The display text is built from
        // "operParamName", and "paramcontent" stores the key-only JSON.
        Map<String, Object> operParam = (Map<String, Object>) returnMap.get("operParam");
        if (operParam != null && operParam.size() > 0) {
            Map<String, Object> operNameParam = (Map<String, Object>) returnMap.get("operParamName");
            getModel().setValue("paramsetting", getParamSetting(operNameParam), index);
            // For example, {"settlement:清算": true} is stored as {"settlement":"true"}.
            getModel().setValue("paramcontent", JSONObject.toJSONString(convertOperParam(operParam)), index);
        } else {
            // A task without parameters clears and hides its parameter label and text.
            // showTaskEntryParam applies the same rule when the form is bound.
            getModel().setValue("paramsetting", "", index);
            getModel().setValue("paramcontent", "", index);
            CardEntry entry = this.getControl("taskentry");
            entry.setChildVisible(false, index, "labelap1", "paramsetting");
        }
    }

    /**
     * 将操作参数中的key去掉描述，只留下key
     */
    private Map<String, String> convertOperParam(Map<String, Object> operParam) {
        Map<String, String> map = new HashMap<>(operParam.size());
        for (Map.Entry<String, Object> entry : operParam.entrySet()) {
            // !!!注意：key是对象和对象名称拼接成的一个字符串，需要拆分后取对象
            map.put(entry.getKey().split(SPLIT_STR)[0], entry.getValue().toString());
        }
        return map;
    }

    /**
     * 操作参数设置提示文本
     */
    private String getParamSetting(Map<String, Object> operParam) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : operParam.entrySet()) {
            // Entries with null or blank values are skipped. Every other key must contain a colon,
            // because the part after it is used as the label.
            if (!Objects.isNull(entry.getValue()) && !StringUtils.isBlank(entry.getValue().toString())) {
                String key = entry.getKey();
                // For example, {"settlement:清算": "Y"} appends "清算=Y;".
                sb.append(key.split(SPLIT_STR)[1]);
                sb.append("=");
                sb.append(entry.getValue()).append(";");
            }
        }
        // Empty when every value is blank, and showTaskEntryParam then hides the row's parameter
        // text on bind.
        return sb.toString();
    }
}
