/*
 * Handles default values for the rows of a parameter entry by opening the "fcs_scheme_params"
 * dialog when the paramvalue field is clicked. The row's paramtype code chooses which editor panel
 * the dialog shows and what extra data it gets. When the dialog closes, closedCallBack writes the
 * returned display text into paramvalue; for base data it also stores the chosen entity and record
 * as JSON in basedatainfo. Changing paramtype clears both fields. Clearing paramvalue on a base
 * data row removes only the record id from basedatainfo, keeping the chosen entity type.
 */
package kd.tmc.fcs.formplugin.snap;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 快照参数默认值设置插件
 */
public class SnapSchemeParamDefaultValuePlugin extends AbstractFormPlugin {

    private static final String BASEDATAINFO = "basedatainfo";
    private static final String BASEDATAVALUE = "basedatavalue";
    private static final String VISIBLE = "visible";
    private static final String PARAMDEFCALLBACK = "paramdefCallBack";
    /**
     * Row field holding the type code; its value picks the editor panel in click.
     */
    private static final String PARAMTYPE = "paramtype";
    private static final String PARAMVALUE = "paramvalue";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking paramvalue opens the dialog instead of editing the value in place.
        this.addClickListeners(PARAMVALUE);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey().toLowerCase();
        if (PARAMVALUE.equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            String paramType = (String) this.getModel().getValue(PARAMTYPE);
            // Without a type there is no panel to show, so the dialog is not opened.
            if (paramType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择参数类型。", "SnapSchemeParamDefaultValuePlugin_0", "tmc-fcs-formplugin", new Object[0]));
                return;
            }
            // Boolean values are stored here as "true"/"false", but the dialog's boolean field
            // uses "1"/"0"; e.g. "true" is sent as "1" and any other value as "0".
            if (StringUtils.equals("7", paramType) ) {
                parameter.setCustomParam("value", StringUtils.equals("true", (String)this.getModel().getValue(PARAMVALUE)) ? "1" : "0");
            } else {
                parameter.setCustomParam("value", this.getModel().getValue(PARAMVALUE));
            }
            // Each type code sends a one-element JSON list naming the single panel to show; the
            // dialog reads that list as its "visible" parameter and uses the only entry as its
            // current tag.
            switch (paramType) {
                case "0":
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Collections.singletonList("texttype")));
                    break;
                case "1":
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Collections.singletonList("integertype")));
                    break;
                case "2":
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Collections.singletonList("biginttype")));
                    break;
                case "3":
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Collections.singletonList("decimaltype")));
                    break;
                case "4":
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Collections.singletonList("datetype")));
                    break;
                case "5":
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Collections.singletonList("datetimetype")));
                    break;
                case "6":
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Collections.singletonList("timetype")));
                    break;
                case "7":
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Collections.singletonList("booleantype")));
                    break;
                case "8":
                    // Base data needs two panels, the entity-type picker and the record picker,
                    // and the dialog treats a two-entry list containing basedatavalue as base
                    // data.
                    parameter.setCustomParam(VISIBLE, SerializationUtils.toJsonString(Arrays.asList("basedatatype", "basedatavalue")));
                    String basedatainfo = (String) this.getModel().getValue(BASEDATAINFO);
                    // Passing the stored basedatainfo lets the dialog preselect the previously
                    // chosen entity type and record.
                    parameter.setCustomParam(BASEDATAINFO, basedatainfo);
                    break;
                // Unknown type codes get the same tip and no dialog.
                default:
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择参数类型。", "SnapSchemeParamDefaultValuePlugin_0", "tmc-fcs-formplugin", new Object[0]));
                    return;
            }
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("fcs_scheme_params");
            // The callback id ties the dialog's return to closedCallBack below.
            parameter.setCloseCallBack(new CloseCallBack(this, PARAMDEFCALLBACK));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // A new type makes the old value and base data info meaningless, so both are cleared.
        if (PARAMTYPE.equals(proName)) {
            this.getModel().setValue(PARAMVALUE, "");
            this.getModel().setValue(BASEDATAINFO, "");
        }

        if (PARAMVALUE.equals(proName)) {
            ChangeData changeData = e.getChangeSet()[0];
            // Acts only when a non-blank value is cleared, read from the first change in the set,
            // which also gives the entry row.
            if (StringUtils.isNotBlank(changeData.getOldValue()) && StringUtils.isBlank(changeData.getNewValue())) {
                DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("param_entry");
                DynamicObject paramRow = entryEntitys.get(changeData.getRowIndex());
                if ("8".equals(paramRow.getString(PARAMTYPE))) {
                    // With no stored info there is nothing to strip, so the field is just reset to
                    // blank.
                    if (StringUtils.isBlank(paramRow.getString(BASEDATAINFO))) {
                        paramRow.set(BASEDATAINFO, "");
                        return;
                    }
                    Map basedataInfo = SerializationUtils.fromJsonString(paramRow.getString(BASEDATAINFO), Map.class);
                    Map basedataDefValue = (Map) basedataInfo.get(BASEDATAVALUE);
                    // Removes only the record id from the stored basedatavalue map, keeping the
                    // entity number and type map, so reopening the dialog keeps the chosen entity
                    // type but selects no record.
                    basedataDefValue.remove("id");
                    paramRow.set(BASEDATAINFO, JSONObject.toJSONString(basedataInfo));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        // Only the dialog opened from click is handled, and only when it returned data rather than
        // being cancelled.
        if (PARAMDEFCALLBACK.equals(actionId) && returnData != null) {
            Map<String, Object> dataMap = (Map)returnData;
            Object returnDataMap = dataMap.get("returnData");
            if (returnDataMap instanceof Map) {
                Map param = (Map)returnDataMap;
                String type = (String) param.get("type");
                String paramValue = (String) param.get("paramvalue");
                // Base data returns include the display name and a type marker; both are removed
                // so basedatainfo keeps only the basedatatype and basedatavalue maps the dialog
                // reads back later.
                if ("basedata".equals(type)) {
                    param.remove("paramvalue");
                    param.remove("type");
                    this.getModel().setValue(BASEDATAINFO, JSONObject.toJSONString(param));
                }
                // For base data this is the record's display name, and it is null when no record
                // was picked; other types send already formatted text.
                this.getModel().setValue(PARAMVALUE, paramValue);
            }
        }
    }
}
