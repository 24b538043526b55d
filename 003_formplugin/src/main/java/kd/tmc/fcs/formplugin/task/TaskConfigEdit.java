/*
 * Edits one task configuration in a dialog and returns it to the opening form as a JSON string.
 * Initial values come from the "initdata" custom parameter. Edits then cascade through
 * propertyChanged: changing the app clears the entity and operation, and changing the entity
 * reloads the operation choices and resets the task name. The operation key derives the operation
 * name, which in turn rebuilds the task name. The entity picker is limited to the chosen app.
 * Clicking the microservice field opens a modal whose close callback stores the returned
 * configuration. On "ok", the four mandatory fields are checked first; afterwards the values are
 * serialized, handed to the parent and the view is closed.
 */
package kd.tmc.fcs.formplugin.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.BillOperationHelper;

/**
 * Description		:定时任务配置编辑
 *
 */
public class TaskConfigEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the entity field's F7 listener so beforeF7Select can filter by
        // app. The click listener routes microservice clicks to click().
        BasedataEdit mainEntityEdit = this.getControl("mainentity");
        mainEntityEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("microservice");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Unchecked cast of the parameter map. When "initdata" is absent, nothing is prefilled and
        // the form opens empty.
        Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
        if (EmptyUtil.isNoEmpty(initData)) {
            this.getModel().setValue("appid", initData.get("appid"));
            this.getModel().setValue("mainentity", initData.get("mainentity"));
            this.getModel().setValue("operatekey", initData.get("operatekey"));
            this.getModel().setValue("operatename", initData.get("operatename"));
            this.getModel().setValue("microservice", initData.get("microservice"));
            this.getModel().setValue("mserviceconfig_tag", initData.get("mserviceconfig_tag"));
            this.getModel().setValue("taskname", initData.get("taskname"));
            this.getModel().setValue("iscycle", initData.get("iscycle"));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only the "ok" operation is validated. If any of app, main entity, operation key or task
        // name is missing, the operation is cancelled, so afterDoOperation never returns data.
        if ("ok".equals(operate.getOperateKey())) {
            boolean checkInput = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,
                    new String[]{"appid", "mainentity", "operatekey", "taskname"});
            args.setCancel(!checkInput);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("ok".equals(operateKey)) {
            Map<String, Object> returnData = new HashMap<String, Object>(16);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
            if (EmptyUtil.isNoEmpty(initData)) {
                // The index from initdata is echoed back unchanged. It is omitted when no initdata
                // was supplied.
                returnData.put("index", initData.get("index"));
            }
            DynamicObject appid = (DynamicObject) this.getModel().getValue("appid");
            DynamicObject entity = (DynamicObject) this.getModel().getValue("mainentity");
            // Reference fields are returned as their id strings rather than objects, or null when
            // the field is empty.
            returnData.put("appid", EmptyUtil.isNoEmpty(appid) ? appid.getString("id") : null);
            returnData.put("mainentity", EmptyUtil.isNoEmpty(entity) ? entity.getString("id") : null);
            returnData.put("operatekey", this.getModel().getValue("operatekey"));
            returnData.put("operatename", this.getModel().getValue("operatename"));
            returnData.put("microservice", this.getModel().getValue("microservice"));
            returnData.put("mserviceconfig_tag", this.getModel().getValue("mserviceconfig_tag"));
            returnData.put("taskname", this.getModel().getValue("taskname"));
            returnData.put("iscycle", this.getModel().getValue("iscycle"));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            this.getView().close();
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills the operation combo for an entity that is already set when the data is bound. This
        // lets a prefilled operation key match one of the items.
        DynamicObject mainEnity = (DynamicObject) this.getModel().getValue("mainentity");
        if (EmptyUtil.isNoEmpty(mainEnity)) {
            // 设置操作下拉项
            BillOperationHelper.setOperateComboItem(this.getView(), mainEnity.getString("number"), null, "operatekey");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propKey = e.getProperty().getName();
        DynamicObject mainEnity = (DynamicObject) this.getModel().getValue("mainentity");
        switch (propKey) {
            case "appid":// 应用变更，主实体应重置为空
                // Clearing the entity and operation key here raises their own change events in
                // turn. That resets the operation combo, the operation name and the task name.
                this.getModel().setValue("mainentity", null);
                this.getModel().setValue("operatekey", null);
                break;

            case "mainentity":// 主实体变更，重置操作字段
                String entityName = "";
                if (EmptyUtil.isNoEmpty(mainEnity)) {
                    entityName = mainEnity.getString("name");
                    // 设置操作下拉项
                    BillOperationHelper.setOperateComboItem(this.getView(), mainEnity.getString("number"), null, "operatekey");
                } else {
                    BillOperationHelper.setOperateComboItem(this.getView(), null, null, "operatekey");
                }
                this.getModel().setValue("operatekey", null);
                // The task name is the first 12 characters of the entity name, or empty when no
                // entity is set. For example, a 15-character name keeps only its first 12
                // characters.
                this.getModel().setValue("taskname", entityName.substring(0, Math.min(12, entityName.length())));
                break;

            case "operatename":// 操作描述变更，重置任务名称
                String taskName = "";
                if (EmptyUtil.isNoEmpty(mainEnity)) {
                    // Entity name and operation name are joined and then cut to 12 characters.
                    // With the entity name "Payment bill", which is exactly 12 characters, and the
                    // operation "Submit", the task name stays "Payment bill". Without an entity,
                    // the task name is cleared.
                    taskName =mainEnity.getString("name")+Objects.toString(this.getModel().getValue("operatename"), "");
                }
                this.getModel().setValue("taskname", taskName.substring(0, Math.min(12, taskName.length())));
                break;

            case "operatekey":// 操作标识变更，重置操作描述
                String operateKey = (String) this.getModel().getValue("operatekey");
                if (EmptyUtil.isNoEmpty(operateKey)) {
                    // The first comma in the key is removed before splitting. For example,
                    // ",save,submit" becomes "save,submit", which yields the list [save, submit].
                    List opList = Arrays.asList(operateKey.replaceFirst(",", "").split(","));
                    // Full-width semicolons are stripped from the combined operation name before
                    // it is stored.
                    String operateName = BillOperationHelper.getOpNameBykey(getView(), opList, "operatekey").replace("；", "");
                    this.getModel().setValue("operatename", operateName);
                } else {
                    this.getModel().setValue("operatename", null);
                }
                break;

            case "microservice":// 微服务清空时，重置微服务配置
                String microservice = (String) this.getModel().getValue("microservice");
                // Emptying the microservice also drops its stored configuration, so the two fields
                // stay consistent.
                if (EmptyUtil.isEmpty(microservice)){
                    this.getModel().setValue("mserviceconfig_tag",null);
                }
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String key = evt.getProperty().getName();
        if ("mainentity".equals(key)) {
            // If no app is chosen, no filter is added. The F7 event itself is not cancelled.
            boolean checkInput = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,
                    new String[]{"appid"});
            if (checkInput) {
                ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
                // Restricts the entity list to entities whose bizappid equals the chosen app's
                // primary key.
                QFilter qFilter = new QFilter("bizappid", "=", ((DynamicObject) this.getModel().getValue("appid")).getPkValue());
                sp.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control source = (Control) evt.getSource();
        String proKey = source.getKey();

        if ("microservice".equals(proKey)) {
            // The microservice dialog requires a main entity. Without one, no form is opened.
            boolean checkInput = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,
                    new String[]{"mainentity"});
            if (checkInput) {
                FormShowParameter parameter = new FormShowParameter();

                DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("mainentity");

                parameter.setFormId("fcs_microservice");
                parameter.setCustomParam("entity", mainEntity.get("id"));
                parameter.setCustomParam("entityNumber", mainEntity.get("number"));
                // Passes the literal text "eventnumber" as the value.
                parameter.setCustomParam("eventnumber", "eventnumber");

                parameter.setCustomParam("type", "cosmic");
                // Passes the currently stored configuration, so an existing setup is sent to the
                // dialog.
                parameter.setCustomParam("config", this.getModel().getValue("mserviceconfig_tag"));

                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id "mserviceconfig" is the one closedCallBack matches.
                parameter.setCloseCallBack(new CloseCallBack(this, "mserviceconfig"));
                this.getView().showForm(parameter);
            }


        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        super.closedCallBack(event);

        String actionId = event.getActionId();
        if ("mserviceconfig".equals(actionId)) {
            // Return data is null when the dialog closes without returning anything, and the
            // fields are then left as they were.
            JSONObject returnData = (JSONObject) event.getReturnData();
            if (returnData != null) {

                this.getModel().setValue("mserviceconfig_tag", returnData);
                // Setting the microservice to the returned service name raises its change event.
                // When that name is empty, the event clears the configuration stored on the
                // previous line.
                this.getModel().setValue("microservice", returnData.get("servicename"));
            }

        }

    }

}
