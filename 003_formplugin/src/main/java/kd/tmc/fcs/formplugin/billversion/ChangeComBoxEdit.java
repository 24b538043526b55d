/*
 * Popup plugin for picking a default value whose input depends on the "propType" the caller passes
 * in. afterCreateNewData shows the single matching input (single combo, multi combo, date or
 * datetime) and, for combo types, builds its items from the "comBoxValue" parameter, keeping a
 * key-to-name map in the page cache under "recordMap". propertyChanged copies each pick into
 * "defaultvalue", formatting dates as text and, for combos, joining the matching names into
 * "defaultname". Clicking btnok checks that a value was chosen, then returns both fields to the
 * parent and closes.
 */
package kd.tmc.fcs.formplugin.billversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.PropertyTypeEnum;

/**
 * 处理默认值的下拉框、日期、日期时间弹窗.
 */
public class ChangeComBoxEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click never receives the OK button.
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            FormShowParameter fp = this.getView().getFormShowParameter();
            String propType = (String)fp.getCustomParam("propType");
            // With no type given, every input stays hidden.
            if (StringUtils.isBlank(propType)) {
                this.getView().setVisible(false, new String[] {"comboxvalue", "datevalue", "datetimevalue","mulcomboxvalue"});
                return;
            }
            if (PropertyTypeEnum.COM_BOX_PROP.getValue().equals(propType)
                    || PropertyTypeEnum.BOOLEAN_PROP.getValue().equals(propType)) {
                this.getView().setVisible(true, new String[] {"comboxvalue"});
                this.getView().setVisible(false, new String[] {"datevalue", "datetimevalue","mulcomboxvalue"});

                // comBoxValue is a comma-separated list of "key:name" pairs, e.g. "1:Yes,0:No"
                // gives items 1→Yes and 0→No; pieces without a colon are skipped and any text
                // after a second colon is ignored.
                String comBoxValue = (String)fp.getCustomParam("comBoxValue");
                List<ComboItem> items = new ArrayList<>();
                String[] values = comBoxValue.split(",");
                Map<String, String> recordMap = new HashMap<>(values.length);
                for (String value : values) {
                    String[] kv = value.split(":");
                    if (kv.length >= 2) {
                        ComboItem comboItem = new ComboItem(new LocaleString(kv[1]), kv[0]);
                        items.add(comboItem);
                        recordMap.put(kv[0], kv[1]);
                    }
                }
                ComboEdit comBo = this.getControl("comboxvalue");
                comBo.setComboItems(items);
                // propertyChanged reads this map later to turn selected keys into names.
                this.getPageCache().put("recordMap",SerializationUtils.toJsonString(recordMap));
            } else if (PropertyTypeEnum.DATE_PROP.getValue().equals(propType)) {
                this.getView().setVisible(false, new String[] {"comboxvalue", "datetimevalue","mulcomboxvalue"});
                this.getView().setVisible(true, new String[] {"datevalue"});
            } else if (PropertyTypeEnum.DATE_TIME_PROP.getValue().equals(propType)) {
                this.getView().setVisible(false, new String[] {"comboxvalue", "datevalue","mulcomboxvalue"});
                this.getView().setVisible(true, new String[] {"datetimevalue"});
            }else if(PropertyTypeEnum.MUL_COM_BOX_PROP.getValue().equals(propType)){
                this.getView().setVisible(false, new String[] {"comboxvalue","datevalue", "datetimevalue"});
                this.getView().setVisible(true, new String[] {"mulcomboxvalue"});

                String comBoxValue = (String)fp.getCustomParam("comBoxValue");
                List<ComboItem> items = new ArrayList<>(4);
                String[] values = comBoxValue.split(",");
                Map<String, String> recordMap = new HashMap<>(values.length);
                for (String value : values) {
                    String[] kv = value.split(":");
                    if (kv.length >= 2) {
                        ComboItem comboItem = new ComboItem(new LocaleString(kv[1]), kv[0]);
                        items.add(comboItem);
                        recordMap.put(kv[0], kv[1]);
                    }
                }
                ComboEdit comBo = this.getControl("mulcomboxvalue");
                comBo.setComboItems(items);
                this.getPageCache().put("recordMap",SerializationUtils.toJsonString(recordMap));
            }
            // Pushes the visibility and item changes to the client.
            this.getView().updateView();
        } catch (Exception exception) {
            // On any failure, every input is hidden before the error is raised, so a half-built
            // popup is not shown.
            this.getView().setVisible(false, new String[] {"comboxvalue", "datevalue", "datetimevalue","mulcomboxvalue"});
            throw new KDBizException(ResManager.loadKDString("弹窗显示异常。","ChangeComBoxEdit_1","tmc-fcs-formplugin"));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (key.equalsIgnoreCase("btnok")) {
            this.returnDefValue();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if("comboxvalue".equals(key) || "mulcomboxvalue".equals(key)){
            this.getModel().setValue("defaultvalue", newValue);
            String recordMapStr = this.getPageCache().get("recordMap");
            Map<String,String> recordMap = SerializationUtils.fromJsonString(recordMapStr, Map.class);
            // A multi-select value such as ",1,0," splits into keys with empty pieces dropped,
            // giving "Yes;No"; a key missing from the map yields the text "null".
            String collect = Arrays.stream(String.valueOf(newValue).split(","))
                    .filter(EmptyUtil::isNoEmpty).map(recordMap::get).collect(Collectors.joining(";"));
            this.getModel().setValue("defaultname", collect);
        } else if ("datevalue".equals(key)) {
            // Dates are stored as text, e.g. "2020-01-31"; the datetime branch below also adds
            // hours, minutes and seconds.
            this.getModel().setValue("defaultvalue", DateUtils.formatString((Date)newValue, "yyyy-MM-dd"));
        } else if ("datetimevalue".equals(key)) {
            this.getModel().setValue("defaultvalue", DateUtils.formatString((Date)newValue, "yyyy-MM-dd HH:mm:ss"));
        }
    }

    private void returnDefValue() {
        String defaultValue = (String)this.getModel().getValue("defaultvalue");
        // A value that is blank or made only of commas counts as no choice, so a tip is shown and
        // the popup stays open.
        if (StringUtils.isBlank(defaultValue) || StringUtils.isBlank(defaultValue.replace(",", ""))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择默认值。","ChangeComBoxEdit_2","tmc-fcs-formplugin"));
            return;
        }
        // The map is no longer needed once the value is returned.
        this.getPageCache().remove("recordMap");
        Map<String, String> returnData = new HashMap<>(4);
		returnData.put("defaultvalue",
				defaultValue.startsWith(",") ? defaultValue.substring(1, defaultValue.length() - 1) : defaultValue);
        returnData.put("defaultname", (String)this.getModel().getValue("defaultname"));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
