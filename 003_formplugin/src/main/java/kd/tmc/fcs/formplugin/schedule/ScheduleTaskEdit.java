/*
 * Maintains the taskentry grid of a schedule task record by opening the fcs_schedule_taskconfig
 * form as a modal and writing what it returns into a grid row. Adding sends entry index -1, and
 * modifying sends the focused row's index, job key and stored parameters. The closed callback
 * routes by action id: an add creates a new row, and a modify rewrites the row whose index came
 * back. Each filled row gets the job key, app name, task name, a readable parameter summary in
 * paramsetting and a JSON parameter map in paramcontent.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleTaskHelper;

/**
 * @Description 调度任务编辑页面
 */
public class ScheduleTaskEdit extends AbstractBasePlugIn {

    /**
     * Callback action ids given to the dialog; closedCallBack uses them to tell an add from a
     * modify.
     */
    private static final String ADD_TASK = "addtask";
    private static final String MODIFY_TASK = "modifytask";
    /**
     * Separator inside returned parameter keys, which have the form field name, colon, display
     * name.
     */
    private static final String SPLIT_STR = ":";
    private static final String ENTRY_INDEX = "entryindex";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The buttons only react while status equals the saved value; in any other status no click
        // listener is registered, so the grid cannot be changed through them.
        if (BillStatusEnum.SAVE.getValue().equals(this.getModel().getValue("status"))) {
            this.addClickListeners(new String[]{"addcard", "addimg", "addlabel", "deletetlap", "modifilap"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("tasktype", ScheduleTaskTypeEnum.JOB.getValue());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String proKey = source.getKey();
        Map<String, Object> curOperData;
        int index;
        switch (proKey) {
            case "addcard":
            case "addimg":
            case "addlabel":
                // Index -1 marks a new row, so getCurrentTask adds nothing but the index and the
                // dialog opens with no job chosen.
                curOperData = getCurrentTask(-1);
                this.showTaskConfig(ADD_TASK, curOperData);
                break;
            case "modifilap":
                index = getModel().getEntryCurrentRowIndex("taskentry");
                // With no focused row there is nothing to edit, so no dialog opens.
                if (index < 0) {
                    break;
                }
                curOperData = getCurrentTask(index);
                this.showTaskConfig(MODIFY_TASK, curOperData);
                break;
            case "deletetlap":
                int focusRow = getModel().getEntryCurrentRowIndex("taskentry");
                getModel().deleteEntryRow("taskentry", focusRow);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A dialog closed without returning data leaves the grid untouched.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        int newEntryRow = 0;
        Map<String, Object> returnMap;
        switch (actionId) {
            case ADD_TASK:
                returnMap = (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(),
                        Map.class);
                // The row is created only after data comes back, so a cancelled add leaves no
                // empty row.
                newEntryRow = getModel().createNewEntryRow("taskentry");
                setTask(returnMap, newEntryRow);
                break;
            case MODIFY_TASK:
                returnMap = (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(),
                        Map.class);
                // The index written by getCurrentTask goes through the dialog and back, so the row
                // rewritten is the one that was focused when the dialog opened.
                setTask(returnMap, (Integer) returnMap.get(ENTRY_INDEX));
                break;
            default:
                break;
        }
    }

    private void showTaskConfig(String callBackId, Map<String, Object> customParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("fcs_schedule_taskconfig");
        // getCurrentTask always puts at least the entry index, so when it is the caller initdata
        // is always sent.
        if (customParam != null && !customParam.isEmpty()) {
            parameter.setCustomParam("initdata", customParam);
        }
        // callBackId comes back as the event's action id in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, callBackId));
        getView().showForm(parameter);
    }

    private Map<String, Object> getCurrentTask(int rowIndex) {
        Map<String, Object> map = new HashMap<>(16);
        map.put(ENTRY_INDEX, rowIndex);
        IDataModel model = this.getModel();
        if (rowIndex >= 0) {
            // The job key and the parsed paramcontent JSON, which setTask wrote earlier, go to the
            // dialog as "schejob" and "param" so it can prefill the current values.
            DynamicObject scheJob = (DynamicObject) model.getValue("schejob", rowIndex);
            map.put("schejob", scheJob.getPkValue());
            Object paramObj = model.getValue("paramcontent", rowIndex);
            if (!StringUtils.isBlank(paramObj)) {
                map.put("param", JSONObject.parseObject(paramObj.toString(), Map.class));
            }
        }
        return map;
    }

    private void setTask(Map<String, Object> returnMap, int index) {
        IDataModel model = this.getModel();
        Object schJob = returnMap.get("schejob");
        // With no job returned nothing is written; for an add, the row that closedCallBack already
        // created stays empty.
        if (EmptyUtil.isEmpty(schJob)) {
            return;
        }
        DynamicObject schTask = TmcDataServiceHelper.loadSingleFromCache(schJob, "sch_taskdefine");
        model.setValue("schejob", schTask.getPkValue(), index);
        String appid = schTask.getString("appid");
        // Map from appid to app name, where duplicate ids keep the first name; an appid not in the
        // list gives a null app name.
        Map<String, String> appMap = ScheduleTaskHelper.getAppList().stream()
                .collect(Collectors.toMap(t -> t.item1, t -> t.item2, (p, q) -> p));
        model.setValue("scheappname", appMap.get(appid), index);
        String scheName = schTask.getString("name");
        // A blank task name falls back to the class name.
        scheName = StringUtils.isNotBlank(scheName) ? scheName : schTask.getString("classname");
        model.setValue("taskname", scheName, index);

        // If no operParam came back, both parameter columns are cleared rather than left holding
        // the old job's values.
        Object paramObj = returnMap.get("operParam");
        if (paramObj != null) {
            Map<String, Object> operParam = (Map) paramObj;
            Map<String, Object> operNameParam = (Map) returnMap.get("operParamName");
            // Example: operParamName {"cyc:Cycle":"Daily"} and operParam {"cyc:Cycle":"1"} give
            // paramsetting "Cycle=Daily" and paramcontent {"cyc":"1"}.
            model.setValue("paramsetting", getParamSetting(operNameParam), index);
            model.setValue("paramcontent", JSONObject.toJSONString(convertOperParam(operParam)), index);
        } else {
            model.setValue("paramsetting", "", index);
            model.setValue("paramcontent", "", index);
        }
    }

    private Map<String, Object> convertOperParam(Map<String, Object> operParam) {
        // Keeps only the part before the first colon: key "cyc:Cycle" becomes "cyc".
        Map<String, Object> map = new HashMap<>(operParam.size());
        for (Map.Entry<String, Object> entry : operParam.entrySet()) {
            map.put(entry.getKey().split(SPLIT_STR)[0], entry.getValue());
        }
        return map;
    }

    /**
     * Null or blank values are skipped, entries follow HashMap order (so their order is not
     * fixed), and the trailing semicolon is removed. Example: {"a:Alpha":1,"b:Beta":""} gives
     * "Alpha=1", and an all-blank map gives "".
     */
    private String getParamSetting(Map<String, Object> operParam) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : operParam.entrySet()) {
            if (!Objects.isNull(entry.getValue()) && !StringUtils.isBlank(entry.getValue().toString())) {
                String key = entry.getKey();
                // Takes only the text between the first and second colon, so anything after a
                // second colon in a display name is dropped.
                sb.append(key.split(SPLIT_STR)[1]);
                sb.append("=");
                sb.append(entry.getValue()).append(";");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
}
