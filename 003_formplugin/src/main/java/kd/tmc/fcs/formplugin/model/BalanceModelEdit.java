/*
 * Edit-page logic for a balance-table template: it keeps the header switch "partcal" and the rows
 * of the "entry" and "bizbillset" entries consistent, opens modal pickers for fields, apply
 * conditions and microservice settings, and writes their results back into the current row. The
 * path runs from click, which checks that the row's source bill is chosen and opens a picker whose
 * close-callback action id is the clicked control key, to closedCallBack, which routes the result
 * by that id. Each picked field is stored twice, as a hidden property key and as a visible
 * caption, and propertyChanged clears the dependents whenever a source bill or caption changes.
 * drawModelFormula rebuilds an embedded formula preview after binding and after a successful save
 * or genmodel.
 */
package kd.tmc.fcs.formplugin.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.bean.BalanceModelBean;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.enums.CalFormulaEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 余额表模板：编辑页面插件
 */
public class BalanceModelEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // These keys serve both as click targets and, through click, as close-callback action ids,
        // so a new picker field needs an entry here, in click and in closedCallBack.
        String[] btnApKeys = new String[] {"accountbank", "calamount", "calaccount", "calcurrency", "applyconditiondesc", "linkaccount", "linkappname", "microservice"};
        this.addClickListeners(btnApKeys);

        // Both pickers are hooked so beforeF7Select can refuse them on rows whose "custom" flag is
        // set.
        BasedataEdit calBill = this.getControl("calbill");
        calBill.addBeforeF7SelectListener(this);
        BasedataEdit linkApp = this.getControl("linkapp");
        linkApp.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Running both steps after binding means an existing template opens with the right
        // balancetype visibility and an already drawn preview.
        super.afterBindData(e);
        setBalanceTypeMustInput();
        drawModelFormula();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Defaults to the current row of "entry"; only the bizbill case re-reads it from
        // "bizbillset", because that field lives in the other entry.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        switch (propName) {
            case "bizbill":
                rowIndex = this.getModel().getEntryCurrentRowIndex("bizbillset");
                // A new bizbill is a different entity, so the property chosen from the old one no
                // longer applies and both caption and key are dropped.
                this.getModel().setValue("accountbank", null, rowIndex);
                this.getModel().setValue("accountbankprop", null, rowIndex);
                break;
            case "partcal":
                // Order matters: balancetype gets its default first, then its visibility and
                // required flag follow the new partcal value.
                setDefaultValue();
                setBalanceTypeMustInput();
                break;
            case "calbill":
                // Every field picked from the old calbill is dropped; the cleared caption fields
                // fire propertyChanged again and land in their own cases below.
                this.getModel().setValue("calamount", null, rowIndex);
                this.getModel().setValue("amountprop", null, rowIndex);
                this.getModel().setValue("calaccount", null, rowIndex);
                this.getModel().setValue("accountprop", null, rowIndex);
                this.getModel().setValue("calcurrency", null, rowIndex);
                this.getModel().setValue("currencyprop", null, rowIndex);
                this.getModel().setValue("applycondition_tag", null, rowIndex);
                this.getModel().setValue("applyconditiondesc", null, rowIndex);
                break;
            case "linkapp":
                this.getModel().setValue("linkaccount", null, rowIndex);
                this.getModel().setValue("linkaccountprop", null, rowIndex);
                this.getModel().setValue("linkappname", null, rowIndex);
                this.getModel().setValue("linkappprop", null, rowIndex);
                break;
            case "custom":
                // Turning custom off drops the microservice settings; turning it on drops calbill
                // and linkapp, which beforeF7Select then keeps from being chosen again.
                boolean custom = (boolean) this.getModel().getValue("custom", rowIndex);
                if (!custom) {
                    this.getModel().setValue("microservice", null, rowIndex);
                    this.getModel().setValue("mserviceconfig", null, rowIndex);
                } else {
                    this.getModel().setValue("calbill", null, rowIndex);
                    this.getModel().setValue("linkapp", null, rowIndex);
                }
                break;
            case "applyconditiondesc":
                // When the user empties a visible caption, the matching hidden key is removed as
                // well.
                clearLinkInfo(propName, "applycondition_tag", rowIndex);
                break;
            case "microservice":
                clearLinkInfo(propName, "mserviceconfig", rowIndex);
                break;
            case "calamount":
                clearLinkInfo(propName, "amountprop", rowIndex);
                break;
            case "calaccount":
                clearLinkInfo(propName, "accountprop", rowIndex);
                break;
            case "calcurrency":
                clearLinkInfo(propName, "currencyprop", rowIndex);
                break;
            case "linkaccount":
                clearLinkInfo(propName, "linkaccountprop", rowIndex);
                break;
            case "linkappname":
                clearLinkInfo(propName, "linkappprop", rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the hidden field only when the visible one is empty, and does so without a
     * property-change event so no further propertyChanged cycle starts.
     */
    private void clearLinkInfo(String propName, String prop, int rowIndex) {
        Object value = this.getModel().getValue(propName, rowIndex);
        if (EmptyUtil.isEmpty(value)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), prop, null, rowIndex);
        }
    }

    private void setDefaultValue() {
        // partcal off leaves balancetype empty; partcal on presets it to the book-balance value
        // from BalanceTypeEnum.
        boolean partcal = (boolean)this.getModel().getValue("partcal");
        if (!partcal) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "balancetype", null);
        } else {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "balancetype", BalanceTypeEnum.BALANCE_BOOK.getValue());
        }
    }

    private void setBalanceTypeMustInput() {
        // Visibility and the required flag both follow partcal, so balancetype is never required
        // while hidden.
        boolean partcal = (boolean)this.getModel().getValue("partcal");
        this.getView().setVisible(partcal, new String[]{"balancetype"});
        TmcViewInputHelper.registerMustInput(this.getView(), partcal, new String[]{"balancetype"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only clicks on controls are routed; their key picks the action.
        if (evt.getSource() instanceof Control) {
            String key = ((Control)evt.getSource()).getKey();
            boolean isPass;
            switch (key) {
                case "applyconditiondesc":
                    // Every picker that reads the row's source bill is guarded here, since
                    // clickEntryInfo and clickApplyCondition read the bill's number without a null
                    // check.
                    isPass = checkBillMustInput("entry", "calbill");
                    if (isPass) {
                        clickApplyCondition();
                    }
                    break;
                case "microservice":
                    // No bill check here; clickMicroService instead checks the row's custom flag.
                    clickMicroService();
                    break;
                case "accountbank":
                    isPass = checkBillMustInput("bizbillset", "bizbill");
                    if (isPass) {
                        clickEntryInfo("bizbillset", key, "bizbill");
                    }
                    break;
                case "calamount":
                case "calaccount":
                case "calcurrency":
                	isPass = checkBillMustInput("entry", "calbill");
                    if (isPass) {
                        clickEntryInfo("entry", key, "calbill");
                    }
                    break;
                case "linkappname":
                case "linkaccount":
				isPass = checkBillMustInput("entry", "linkapp");
                    if (isPass) {
                        clickEntryInfo("entry", key, "linkapp");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the bill at the current row of the given entry; on empty it shows a tip chosen by prop
     * (calbill, bizbill, otherwise linkapp) and returns false.
     */
    private boolean checkBillMustInput(String entryName, String prop) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObject bill = (DynamicObject) this.getModel().getValue(prop, rowIndex);
        if (EmptyUtil.isEmpty(bill)) {
            if ("calbill".equals(prop)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择【参与计算单据（或基础资料）】。", "BalanceModelEdit_0", "tmc-fcs-formplugin", new Object[0]));
            } else if ("bizbill".equals(prop)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择【适用业务单据】。", "BalanceModelEdit_5", "tmc-fcs-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择【关联应用（或基础资料）】。", "BalanceModelEdit_1", "tmc-fcs-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    private void clickEntryInfo(String entryName, String key, String prop) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        DynamicObject calBill = (DynamicObject) this.getModel().getValue(prop, rowIndex);
        // The bill's number is the entity key used to load its metadata and build the field tree.
        String billNumber = calBill.getString("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billNumber);
        PropTreeBuildOption option = null;
        // The tree filter depends on the key: amounts accept amount, integer and text properties,
        // accounts and accountbank accept base-data properties, currency accepts currency
        // properties, and the link fields take all properties including primary keys. Any other
        // key leaves option null and no picker opens.
        if ("calamount".equals(key)) {
            option = new PropTreeBuildOption();
            option.addMatchedClassTypes(AmountProp.class);
            option.addMatchedClassTypes(IntegerProp.class);
            option.addMatchedClassTypes(TextProp.class);
            option.setIncludeBDPropPK(false);
        } else if ("calaccount".equals(key)) {
            option = new PropTreeBuildOption(null, BasedataProp.class);
            option.setIncludeBDPropPK(false);
        } else if ("calcurrency".equals(key)) {
            option = new PropTreeBuildOption(null, CurrencyProp.class);
        }else if ("linkappname".equals(key)) {
            option = new PropTreeBuildOption();
            option.setIncludeBDPropPK(true);
        } else if ("linkaccount".equals(key)) {
            option = new PropTreeBuildOption();
            option.setIncludePKField(true);
        } else if ("accountbank".equals(key)) {
            option = new PropTreeBuildOption(null, BasedataProp.class);
            option.setIncludeBDPropPK(false);
        }
        if (option != null) {
            // These settings apply to every field picker built above.
            option.setIncludeBDRefProp(false);
            option.setSpecialTreatmentMulBDProp(true);
            option.setIncludeEntryEntityAsKeyPrefix(true);
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
            showSelectFieldForm(treeNode, key);
        }
    }

    private void clickApplyCondition() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject calBill = (DynamicObject) this.getModel().getValue("calbill", rowIndex);
        String billNumber = calBill.getString("number");
        // The stored condition JSON is passed on so the condition form opens with the row's
        // current condition.
        String json = (String) this.getModel().getValue("applycondition_tag", rowIndex);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(billNumber);
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        // The field tree of the calbill entity is serialized for the condition form to offer as
        // selectable fields.
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        this.showConditionForm(json, mainType.getName(), fldNodes);
    }

    private void clickMicroService() {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        boolean custom = (boolean) this.getModel().getValue("custom", rowIndex);
        if (!custom) {
            this.getView().showTipNotification(ResManager.loadKDString("“是否自定义”为否时，不允许维护微服务。", "BalanceModelEdit_2", "tmc-fcs-formplugin", new Object[0]));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fcs_microservice");
            // The current settings come from mserviceconfig_tag of the current row; the
            // "mserviceconfig" action id routes the dialog's result back to closedCallBack.
            parameter.setCustomParam("eventnumber", "eventnumber");
            parameter.setCustomParam("type", "cosmic");
            parameter.setCustomParam("config", this.getModel().getValue("mserviceconfig_tag", rowIndex));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "mserviceconfig"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 跳转到选择字段界面
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        // The serialized tree feeds the generic field picker, and sourceCtrlKey becomes the action
        // id that closedCallBack uses to know which field was picked.
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 转换条件界面
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        // onlyheadfield and hiddenexpression are passed as the string "true"; the result returns
        // under "applyconditiondesc".
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", "true");
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.getCustomParams().put("hiddenexpression", "true"); // 是否隐藏表达式
        showParameter.setCloseCallBack(new CloseCallBack(this, "applyconditiondesc"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the key given to CloseCallBack when the dialog was opened.
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (sourceFldKey) {
            case "applyconditiondesc":
                // A blank result, for example from closing the dialog without confirming, is
                // ignored by setApplyConditionInfo.
                setApplyConditionInfo((String)returnData);
                break;
            case "mserviceconfig":
                // The whole returned JSONObject is kept as the config, and its "servicename"
                // becomes the visible microservice text.
                if (returnData != null) {
                    JSONObject json = (JSONObject) returnData;
                    this.getModel().setValue("mserviceconfig_tag", json);
                    this.getModel().setValue("microservice", json.get("servicename"));
                }
                break;
            case "calamount": {
                // Each field case re-reads the current row's source bill and names the hidden key
                // field, the caption field and the entry to write into.
                int row = this.getModel().getEntryCurrentRowIndex("entry");
                DynamicObject bizBill = (DynamicObject)this.getModel().getValue("calbill", row);
                receiveSelectField(bizBill, (String)returnData, "amountprop", sourceFldKey, "entry");
                break;
            }
            case "calaccount": {
                int row = this.getModel().getEntryCurrentRowIndex("entry");
                DynamicObject bizBill = (DynamicObject)this.getModel().getValue("calbill", row);
                receiveSelectField(bizBill, (String)returnData, "accountprop", sourceFldKey, "entry");
                break;
            }
            case "calcurrency": {
                int row = this.getModel().getEntryCurrentRowIndex("entry");
                DynamicObject bizBill = (DynamicObject)this.getModel().getValue("calbill", row);
                receiveSelectField(bizBill, (String)returnData, "currencyprop", sourceFldKey, "entry");
                break;
            }
            case "linkappname": {
                int row = this.getModel().getEntryCurrentRowIndex("entry");
                DynamicObject bizBill = (DynamicObject)this.getModel().getValue("linkapp", row);
                receiveSelectField(bizBill, (String)returnData, "linkappprop", sourceFldKey, "entry");
                break;
            }
            case "linkaccount": {
                int row = this.getModel().getEntryCurrentRowIndex("entry");
                DynamicObject bizBill = (DynamicObject)this.getModel().getValue("linkapp", row);
                receiveSelectField(bizBill, (String)returnData, "linkaccountprop", sourceFldKey, "entry");
                break;
            }
            case "accountbank": {
                int row = this.getModel().getEntryCurrentRowIndex("bizbillset");
                DynamicObject bizBill = (DynamicObject)this.getModel().getValue("bizbill", row);
                receiveSelectField(bizBill, (String)returnData, "accountbankprop", sourceFldKey, "bizbillset");
                break;
            }
            default:
                break;
        }
    }

    private void setApplyConditionInfo(String returnData) {
        if (StringUtils.isNotBlank(returnData)) {
            // Parsed only to get the readable description; the raw JSON itself is what gets
            // stored.
            CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
            int row = this.getModel().getEntryCurrentRowIndex("entry");
            // Keeping the raw JSON lets clickApplyCondition reopen the dialog with this condition.
            this.getModel().setValue("applycondition_tag", returnData, row);
            String desc = condition.getExprDesc();
            // Only texts longer than 50 characters are cut, to the first 40 plus "......"; for
            // example a 60-character text becomes 46 characters, while a 45-character text stays
            // whole.
            if (desc.length() > 50) {
                desc = desc.substring(0, 40) + "......";
            }
            this.getModel().setValue("applyconditiondesc", desc, row);
        }
    }

    /**
     * 处理返回字段的信息
     *
     * @param bizBill：业务单据
     * @param returnPropName：返回的字段
     * @param filedProp：值保存在哪个字段
     * @param fieldName：值是在哪个字段
     */
    private void receiveSelectField(DynamicObject bizBill, String returnPropName, String filedProp, String fieldName, String entryName) {
        // A blank returnPropName means nothing was picked and the row is left alone. Otherwise the
        // key is written without a change event, and the caption is then set with one; its
        // propertyChanged case calls clearLinkInfo, which keeps the key because the caption is not
        // empty.
        String billNumber = bizBill.getString("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billNumber);
        if (!StringUtils.isBlank(returnPropName)) {
            String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
            int rowIndex = this.getModel().getEntryCurrentRowIndex(entryName);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), filedProp, returnPropName, rowIndex);
            this.getModel().setValue(fieldName, fieldCaption, rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // The preview is redrawn only after a successful save or genmodel.
        if (("save".equals(operateKey) || "genmodel".equals(operateKey)) && opResult.isSuccess()) {
            drawModelFormula();
        }
    }

    /**
     * 绘制模板公式
     */
    private void drawModelFormula() {
        // The preview list starts with a header bean named after modeltype, adds an "instant
        // balance" bean with the ADD formula when partcal is on, then adds one bean per entry row.
        // For example, partcal on with three rows gives five beans; an empty entry hides the panel
        // instead.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (EmptyUtil.isNoEmpty(entrys)) {
            List<BalanceModelBean> beanLists = new ArrayList<>(10);
            BalanceModelBean bankBean = new BalanceModelBean();
            bankBean.setCalCard(false);
            bankBean.setShowDetail(false);
            DynamicObject modelType = (DynamicObject) this.getModel().getValue("modeltype");
            if (EmptyUtil.isNoEmpty(modelType)) {
                bankBean.setBalanceType(modelType.getString("name"));
            }
            beanLists.add(bankBean);
            boolean partCal = (boolean) this.getModel().getValue("partcal");
            if (partCal) {
                BalanceModelBean bean = new BalanceModelBean();
                bean.setShowDetail(false);
                bean.setCalFormula(CalFormulaEnum.ADD.getValue());
                bean.setExplain(ResManager.loadKDString("即时余额", "BalanceModelEdit_3", "tmc-fcs-formplugin", new Object[0]));
                beanLists.add(bean);
            }
            for (DynamicObject entry : entrys) {
                BalanceModelBean bean = new BalanceModelBean();
                bean.setShowDetail(false);
                bean.setCalFormula(entry.getString("calformula"));
                DynamicObject calBill = entry.getDynamicObject("calbill");
                if (EmptyUtil.isNoEmpty(calBill)) {
                    bean.setCalBillName(calBill.getString("name"));
                }
                bean.setExplain(entry.getString("explain"));
                beanLists.add(bean);
            }

            this.getView().setVisible(true, new String[]{"fp_model"});
            Container control = this.getView().getControl("fp_model");
            // The old container is deleted and recreated so each redraw replaces the earlier
            // embedded form rather than adding another.
            control.deleteControls(new String[]{"recordcontain"});
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setCollapsible(false);
            flexPanelAp.setDefaultcollapse(false);
            flexPanelAp.setKey("recordcontain");
            control.addControls(Collections.singletonList(flexPanelAp.createControl()));

            // The preview form is shown inside the fresh "recordcontain" panel, with the bean list
            // as a custom parameter.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fcs_balancemodel_show");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("recordcontain");
            showParameter.setCustomParam("operatepanel", "hidden");
            showParameter.setCustomParam("balancemodelbean", beanLists);
            showParameter.setCustomParam("showformmodel", "true");
            this.getView().showForm(showParameter);

        } else {
            this.getView().setVisible(false, new String[]{"fp_model"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("calbill".equals(key) || "linkapp".equals(key)) {
            // The check uses the current "entry" row, because calbill and linkapp belong to that
            // entry.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            boolean custom = (boolean)this.getModel().getValue("custom", rowIndex);
            if (custom) {
                this.getView().showTipNotification(ResManager.loadKDString("微服务开关为是不需要设置此信息。", "BalanceModelEdit_4", "tmc-cim-formplugin", new Object[0]));
                // Cancelling stops the selection dialog from opening, so calbill and linkapp stay
                // empty on custom rows.
                evt.setCancel(true);
            }
        }
    }
}
