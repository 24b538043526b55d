/*
 * Drives a batch-change entry form for bill versions. On bind, the change-field combo is filled
 * from the version setting of the target entity. Clicking the "afterchange" field opens a picker
 * that matches the metadata type of the row's chosen field. A base data picker reports back
 * through the scratch fields basedata or mulbasedata in propertyChanged. A modal dialog reports
 * back through closedCallBack. Every path writes a display text to "afterchange" and a stored
 * value to "afterchangeval" without raising change events, while beforeFieldPostBack rejects
 * duplicate change fields, direct typing on unsupported types and malformed numbers.
 */
package kd.tmc.fcs.formplugin.billversion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.PropertyTypeEnum;

/**
 * @BillName：单据版本批量变更插件
 */
public class BillVersionBatchChangePlugin extends AbstractBillPlugIn {

    /**
     * Registering "afterchange" for clicks lets that text field also act as the trigger for the
     * type-specific pickers handled in click().
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"afterchange"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The opening form supplies entityname and idsetstr; both are stored without change events
        // so propertyChanged is not triggered during binding.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityName = (String) customParams.get("entityname");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "entityname", entityName);
        String idSetStr = (String) customParams.get("idsetstr");
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "idsetstr", idSetStr);
        // 动态加载变更属性
        QFilter qFilter = new QFilter("bizentity", "=", entityName);
        // The version setting for the entity holds changeprop as comma-separated field keys and
        // showfieldsdesc as semicolon-separated captions in the same order.
        DynamicObject billVersionSet = QueryServiceHelper.queryOne("fcs_billversion_set", "id,changeprop,showfieldsdesc", qFilter.toArray());
        String changeProp = billVersionSet.getString("changeprop");
        // Blank segments are dropped, so "a,,b" yields [a, b]; the captions list is filtered the
        // same way so the positions still line up.
        List<String> changePropList = Arrays.stream(changeProp.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        String showFieldsDesc = billVersionSet.getString("showfieldsdesc");
        List<String> showFieldsDescList = Arrays.stream(showFieldsDesc.split(";")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        ComboEdit changeFieldComboEdit = this.getControl("changefield");
        List<ComboItem> changeFieldComboItemList = new ArrayList<>(changePropList.size());
        // Key i is paired with caption i, so both lists need the same length; with fewer captions
        // than keys, get(i) throws IndexOutOfBoundsException.
        for (int i = 0; i < changePropList.size(); i++) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(showFieldsDescList.get(i)));
            comboItem.setValue(changePropList.get(i));
            changeFieldComboItemList.add(comboItem);
        }
        // The combo items are set on the control, so every entry row offers the same choices.
        changeFieldComboEdit.setComboItems(changeFieldComboItemList);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // All cases below act on the entry row that is current when the change arrives.
        String key = e.getProperty().getName();
        // 当前行
        int row = this.getModel().getEntryCurrentRowIndex("entry");
        // 属性改变事件, 根据变更类型加载控件
        switch (key) {
            case "changefield":
                // After the change field is switched, the old after-values no longer match its
                // type, so both are cleared.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchange", null, row);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchangeval", null, row);
                break;
            case "afterchange":
                String afterChange = (String) this.getModel().getValue("afterchange", row);
                // For typed text the display text is also the stored value.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchangeval", afterChange, row);
                break;
            case "basedata":
                // 基础资料字段
                DynamicObject baseData = (DynamicObject) this.getModel().getValue("basedata", row);
                if (EmptyUtil.isNoEmpty(baseData)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchange", baseData.getString("name"), row);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchangeval", baseData.getPkValue(), row);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "basedata", null, row);
                }
                break;
            case "mulbasedata":
                // 多选基础资料字段
                DynamicObjectCollection mulBaseData = (DynamicObjectCollection) this.getModel().getValue("mulbasedata", row);
                if (EmptyUtil.isNoEmpty(mulBaseData)) {
                    // For example, records named A and B with ids 10 and 20 give afterchange "A;B"
                    // and afterchangeval "10;20". Each collection row holds the record under
                    // "fbasedataid".
                    String joinName = mulBaseData.stream().map(s -> s.getDynamicObject("fbasedataid").getString("name"))
                            .collect(Collectors.joining(";"));
                    String joinId = mulBaseData.stream().map(s -> s.getDynamicObject("fbasedataid").getPkValue() + "")
                            .collect(Collectors.joining(";"));
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchange", joinName, row);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchangeval", joinId, row);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "mulbasedata", null, row);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // Every field postback passes through verifyInput, which may cancel it before the model
        // takes the value.
        this.verifyInput(key, value, e);
    }

    @Override
    public void click(EventObject evt) {
        // 获取当前控件的key
        String btnKey = ((Control) evt.getSource()).getKey();
        // Only the "afterchange" field is handled; other clicks are ignored.
        if ("afterchange".equals(btnKey)) {
            // 变更后按钮, 会显示不同的控件
            int row = this.getModel().getEntryCurrentRowIndex("entry");
            String changeField = (String) this.getModel().getValue("changefield", row);
            // Without a change field no metadata property can be resolved, so nothing opens.
            if (EmptyUtil.isEmpty(changeField)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先维护变更属性。", "BillVersionBatchChangePlugin_6", "tmc-fcs-formplugin"));
                return;
            }
            IDataEntityProperty property = this.getFieldProperty(row);
            if (property instanceof BasedataProp) {
                // 基础资料字段
                String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                BasedataEdit baseDataControl = this.getControl("basedata");
                BasedataProp baseDataProp = (BasedataProp) baseDataControl.getProperty();
                baseDataProp.setBaseEntityId(baseEntityId);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                baseDataProp.setComplexType(dataEntityType);
                BasedataEdit baseData = this.getControl("basedata");
                baseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // The F7 list is limited to records whose enable flag equals the enabled
                    // value.
                    QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
                    showParameter.getListFilterParameter().setFilter(qFilter);
                });
                baseData.setF7MultipleSelect(false);
                // Opening the picker returns at once; the selection comes back through
                // propertyChanged under "basedata".
                baseData.click();
            } else if (property instanceof MulBasedataProp) {
                // 多选基础资料字段
                String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
                MulBasedataEdit baseDataControl = this.getControl("mulbasedata");
                MulBasedataProp baseDataProp = (MulBasedataProp) baseDataControl.getProperty();
                baseDataProp.setBaseEntityId(baseEntityId);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                // For multi-select, the complex type belongs on the referenced single base data
                // property rather than on the multi property itself.
                BasedataProp refBaseProp = (BasedataProp) baseDataProp.getRefBaseProp();
                refBaseProp.setComplexType(dataEntityType);
                MulBasedataEdit mulBaseData = this.getControl("mulbasedata");
                mulBaseData.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
                    showParameter.getListFilterParameter().setFilter(qFilter);
                });
                // The picks come back through propertyChanged under "mulbasedata".
                mulBaseData.click();
            } else if (property instanceof TextProp || property instanceof DecimalProp) {
                // 本身已经为文本字段, 提示直接输入
                this.getView().showTipNotification(ResManager.loadKDString("当前类型请直接输入。", "BillVersionBatchChangePlugin_1", "tmc-fcs-formplugin"));
            } else if (property instanceof ComboProp || property instanceof DateTimeProp || property instanceof BooleanProp) {
                // Combo, date/time and boolean fields get the modal dialog; its answer arrives in
                // closedCallBack. Types matching no branch open nothing.
                FormShowParameter parameter = this.createComBoxDefaultValue(property);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Builds the modal parameters for the default-value dialog: propType names the kind of input
     * and comBoxValue lists the options as comma-joined "value:name" pairs.
     */
    private FormShowParameter createComBoxDefaultValue(IDataEntityProperty property) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcs_changeapply_cdv");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String propType = null;
        String comBoxValue = null;
        if (property instanceof BooleanProp) {
            // 布尔类型
            comBoxValue = ResManager.loadKDString("1:是,0:否", "BillVersionBatchChangePlugin_2", "tmc-fcs-formplugin");
            propType = PropertyTypeEnum.BOOLEAN_PROP.getValue();
        } else if (property instanceof ComboProp) {
            // 下拉类型
            if (((ComboProp) property).getComboItems().size() > 0) {
                // For example, items with values A and B and names Open and Closed give
                // "A:Open,B:Closed".
                comBoxValue = StringUtils.join(((ComboProp) property).getComboItems().stream().map(o -> o.getValue() + ":" + o.getName()).toArray(), ",");
                // 下拉多选
                if (property instanceof MulComboProp)
                    propType = PropertyTypeEnum.MUL_COM_BOX_PROP.getValue();
                else
                    propType = PropertyTypeEnum.COM_BOX_PROP.getValue();
            }
        } else if (property instanceof DateTimeProp) {
            // 日期日期时间
            propType = PropertyTypeEnum.DATE_TIME_PROP.getValue();
            // DATE_TIME_PROP is set first and then replaced when the property is also a DateProp.
            if (property instanceof DateProp)
                propType = PropertyTypeEnum.DATE_PROP.getValue();
        } else if (property instanceof AmountProp) {
            propType = PropertyTypeEnum.AMOUNT_PROP.getValue();
        }
        parameter.setCustomParam("propType", propType);
        parameter.setCustomParam("comBoxValue", comBoxValue);
        // 可编辑的下拉框,弹窗关闭后返回结果
        parameter.setCloseCallBack(new CloseCallBack(this, "defaultvalue"));
        return parameter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
         // Callbacks with any other action id are ignored.
         if ("defaultvalue".equals(closedCallBackEvent.getActionId())) {
             @SuppressWarnings("unchecked")
             Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
             // Closing the dialog without returned data leaves the row unchanged.
             if (EmptyUtil.isNoEmpty(returnData)) {
                // The row is the one current when the dialog closes, not when it opened.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
                String defaultName = returnData.get("defaultname");
                String defaultValue = returnData.get("defaultvalue");
                // When the dialog returns no display name, the raw value is shown instead.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchange", EmptyUtil.isEmpty(defaultName) ? defaultValue : defaultName, rowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "afterchangeval",  defaultValue, rowIndex);
             }
         }
     }

     /**
     * 四个校验:
     * 1. 变更属性 不能存在重复变录入
     * 2. 变更后必须输入文本字段
     * 3. 字段的录入与变更属性的属性类型不能冲突
     * 4. 数值型
     */
    private void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        // This branch validates text typed into afterchange.
        if ("afterchange".equals(key)) {
            int row = e.getRowIndex();
            // A null value, such as a cleared field, passes without checks.
            if (value != null) {
                String changeField = (String) this.getModel().getValue("changefield", row);
                if (EmptyUtil.isEmpty(changeField)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护变更属性。", "BillVersionBatchChangePlugin_6", "tmc-fcs-formplugin"));
                    // Cancelling the postback and refreshing the cell puts the model's previous
                    // value back on screen.
                    e.setCancel(true);
                    this.getView().updateView("afterchange", row);
                    return;
                }
                IDataEntityProperty property = this.getFieldProperty(row);
                // Only text and decimal types accept typing. Integers are tested before decimals,
                // and a plain text property passes with no format check.
                if (property instanceof TextProp || property instanceof DecimalProp) {
                    // 数值字段
                    if (property instanceof IntegerProp)
                        this.checkFieldType("int", value.toString(), e, row);
                    else if (property instanceof DecimalProp)
                        this.checkFieldType("decimal", value.toString(), e, row);
                } else {
                    // Every other resolved type, or an unresolved one (null), must go through the
                    // click pickers, so typing is refused.
                    this.getView().showTipNotification(ResManager.loadKDString("当前类型不支持直接输入。", "BillVersionBatchChangePlugin_3", "tmc-fcs-formplugin"));
                    e.setCancel(true);
                    this.getView().updateView("afterchange", row);
                }
            }
        } else if ("changefield".equals(key)) {
            int row = e.getRowIndex();
            if (value != null) {
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
                // Every entry row is scanned by stored key, so a value already held by any row is
                // rejected.
                List<DynamicObject> collect = entrys.stream().filter(s -> EmptyUtil.isNoEmpty(s.getString("changefield")) && s.getString("changefield").equals(value)).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(collect)) {
                    // The chosen value is passed as the format argument of the message.
                    this.getView().showTipNotification(ResManager.loadKDString("变更属性已经存在,请重新选择。", "BillVersionBatchChangePlugin_4", "tmc-fcs-formplugin", value));
                    e.setCancel(true);
                    this.getView().updateView("changefield", row);
                }
            }
        }
    }

    /**
     * Validation succeeds only when parsing throws nothing; any exception cancels the postback and
     * restores the cell.
     */
    private void checkFieldType(String type, String value, BeforeFieldPostBackEvent e, int row) {
        try {
            // For example, "12.5" fails as an int but passes as a decimal, and "1e3" passes as a
            // decimal because BigDecimal accepts exponent notation.
            if ("int".equals(type))
                Integer.parseInt(value);
            else if ("decimal".equals(type))
                new BigDecimal(value);
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("数值字段格式不正确。", "BillVersionBatchChangePlugin_5", "tmc-fcs-formplugin"));
            e.setCancel(true);
            this.getView().updateView("afterchange", row);
        }
    }

    /**
     * 根据行, 获取单据对应的字段类型
     */
    private IDataEntityProperty getFieldProperty(int row) {
        // The entity name is the header value stored in afterBindData.
        String entityName = (String) this.getModel().getValue("entityname");
        // 获取单据字段属性
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // 进行反查判断
        String fieldName = (String) this.getModel().getValue("changefield", row);
        // Both callers confirm the change field is non-empty before calling, so fieldName is not
        // null here.
        if (fieldName.contains(".")) {
            // 此时为复合类型的变更属性, 需要进行分割并获取
            fieldName = fieldName.split("\\.")[1];
        }
        // A key missing from the entity's fields returns null, which matches none of the type
        // branches in the callers.
        return allFields.get(fieldName);
    }
}
