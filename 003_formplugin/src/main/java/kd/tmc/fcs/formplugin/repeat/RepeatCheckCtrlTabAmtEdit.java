/*
 * Drives a form where the user sets up amount checks by picking amount fields, a bill-id field,
 * filter conditions and multi-amount rules. These settings cover a header source bill (srcentity),
 * a header control bill (ctrlentity) and per-subentry target bills (othertargetentity). Clicking a
 * registered control first checks that the relevant bill is chosen, then opens a modal dialog
 * whose close-callback id is that control's key. closedCallBack routes on that id and writes the
 * result as a stored value plus a readable caption, on the current entryentity row or on the
 * current subentryentity row beneath it. propertyChanged keeps those pairs consistent, wipes the
 * entries when a header bill changes, and checks that an amount field's level matches its
 * collection rule. The isctrlamt flag decides, on load and on change, which control fields are
 * mandatory.
 */
package kd.tmc.fcs.formplugin.repeat;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 重复校验管控金额分录界面插件
 */
public class RepeatCheckCtrlTabAmtEdit extends AbstractFormPlugin {
    /**
     * Each key registered here has its own branch in click, and the same key comes back as the
     * action id in closedCallBack. A new picker control therefore has to be added in all three
     * places.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册字段点击监听
        this.addClickListeners("srcamtfieldname", "targetamtfieldname", "othertargetamtfieldname", "srcbillidfield", "srcconditiondesc", "targetconditiondesc", "otherconditiondesc", "srcmulamtdesc", "targetmulamtdesc", "othermulamtdesc");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key is also passed as the close-callback id of whichever dialog
        // opens, which is how closedCallBack later routes the result back to the right fields.
        Control source = (Control) evt.getSource();
        String ctrlName = source.getKey();
        // Source amount picker: the tree is limited to decimal properties of the source bill, with
        // base-data primary keys and base-data reference properties left out. This keeps the
        // choice to plain numeric amount fields.
        if ("srcamtfieldname".equals(ctrlName)) {
            DynamicObject entity = (DynamicObject) this.getModel().getValue("srcentity");
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择源单据。", "RepeatCheckCtrlTabAmtEdit_4", "tmc-fcs-formplugin"));
                return;
            }
            // The bill's number is the entity key used to load its metadata; closedCallBack
            // repeats the same lookup to build the field caption.
            String billEntity = entity.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.addMatchedClassTypes(DecimalProp.class);
            option.setIncludeBDPropPK(false);
            option.setIncludeBDRefProp(false);
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
            this.showSelectFieldForm(treeNode, ctrlName);
        }
        // Same picker as above, but over the control bill held in ctrlentity.
        if ("targetamtfieldname".equals(ctrlName)) {
            DynamicObject entity = (DynamicObject) this.getModel().getValue("ctrlentity");
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择控制单据。", "RepeatCheckCtrlTabAmtEdit_5", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.addMatchedClassTypes(DecimalProp.class);
            option.setIncludeBDPropPK(false);
            option.setIncludeBDRefProp(false);
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
            this.showSelectFieldForm(treeNode, ctrlName);
        }
        if ("othertargetamtfieldname".equals(ctrlName)) {
            // The target bill lives on a subentry row, so both indices are needed; getValue takes
            // the sub row first and then the parent entryentity row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            int subRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            DynamicObject entity = (DynamicObject) this.getModel().getValue("othertargetentity", subRowIndex, rowIndex);
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择目标单据。", "RepeatCheckCtrlTabAmtEdit_0", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
            // Unlike the two header amount pickers, this option comes from the two-argument
            // constructor and leaves the base-data exclusion flags unset.
            PropTreeBuildOption option = new PropTreeBuildOption(null, DecimalProp.class);
            TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
            this.showSelectFieldForm(treeNode, ctrlName);
        }
        // Bill-id picker: it reads the control bill from ctrlentity and offers its text and
        // big-integer properties, with base-data keys and references excluded.
        if ("srcbillidfield".equals(ctrlName)) {
            DynamicObject entity = (DynamicObject) this.getModel().getValue("ctrlentity");
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择控制单据。", "RepeatCheckCtrlTabAmtEdit_5", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.addMatchedClassTypes(TextProp.class);
            option.addMatchedClassTypes(BigIntProp.class);
            option.setIncludeBDPropPK(false);
            option.setIncludeBDRefProp(false);
            option.setCurrentEntity(billEntity);
            TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
            this.showSelectFieldForm(srcBillNode, ctrlName);
        }
        if ("srcconditiondesc".equals(ctrlName)) {
            // The row's stored condition JSON is handed to the editor so it opens with the current
            // condition; the bill check comes after the read, so an empty bill still stops before
            // any dialog opens.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String json = (String) this.getModel().getValue("srccondition_tag", rowIndex);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("srcentity");
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择源单据。", "RepeatCheckCtrlTabAmtEdit_4", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            this.openFilter(billEntity, json, "srcconditiondesc");
        }
        if ("targetconditiondesc".equals(ctrlName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String json = (String) this.getModel().getValue("targetcondition_tag", rowIndex);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("ctrlentity");
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择控制单据。", "RepeatCheckCtrlTabAmtEdit_5", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            this.openFilter(billEntity, json, "targetconditiondesc");
        }
        if ("otherconditiondesc".equals(ctrlName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            int subRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            String json = (String) this.getModel().getValue("othercondition_tag", subRowIndex, rowIndex);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("othertargetentity", subRowIndex, rowIndex);
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择目标单据。", "RepeatCheckCtrlTabAmtEdit_0", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            this.openFilter(billEntity, json, "otherconditiondesc");
        }
        if ("srcmulamtdesc".equals(ctrlName)) {
            // The stored rule JSON and the row's collection rule (srcrule) both go to the
            // amount-rule dialog, so that dialog knows which level of fields the rule is collected
            // at.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String calAmtRule = (String) this.getModel().getValue("srcmulamt_tag", rowIndex);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("srcentity");
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择源单据。", "RepeatCheckCtrlTabAmtEdit_4", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            String rule = (String) this.getModel().getValue("srcrule", rowIndex);
            this.showMulAmtForm(billEntity, calAmtRule, rule, ctrlName);
        }
        if ("targetmulamtdesc".equals(ctrlName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String calAmtRule = (String) this.getModel().getValue("targetmulamt_tag", rowIndex);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("ctrlentity");
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择控制单据。", "RepeatCheckCtrlTabAmtEdit_5", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            String rule = (String) this.getModel().getValue("targetrule", rowIndex);
            this.showMulAmtForm(billEntity, calAmtRule, rule, ctrlName);
        }
        if ("othermulamtdesc".equals(ctrlName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            int subRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
            String calAmtRule = (String) this.getModel().getValue("othermulamt_tag", subRowIndex, rowIndex);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("othertargetentity", subRowIndex, rowIndex);
            if (EmptyUtil.isEmpty(entity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择目标单据。", "RepeatCheckCtrlTabAmtEdit_0", "tmc-fcs-formplugin"));
                return;
            }
            String billEntity = entity.getString("number");
            // The subentry variant passes the parent entryentity row's targetrule, the same
            // collection rule used for the control bill on that row.
            String rule = (String) this.getModel().getValue("targetrule", rowIndex);
            this.showMulAmtForm(billEntity, calAmtRule, rule, ctrlName);
        }
    }

    /**
     * Opens fcs_amtrule modally with the bill entity number, the current rule JSON and the
     * collection rule as custom parameters. The close callback id is the clicked control's key.
     */
    private void showMulAmtForm(String billEntity, String calAmtRule, String rule, String closeCallBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_amtrule");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entity", billEntity);
        showParameter.setCustomParam("calamtrule", calAmtRule);
        showParameter.setCustomParam("rule", rule);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackId));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // The action id is the key of the control whose click opened the dialog, as set in
        // showSelectFieldForm, showMulAmtForm or showConditionForm.
        String sourceFldKey = closedCallBackEvent.getActionId();

        if ("srcamtfieldname".equals(sourceFldKey)) {
            String prop = (String) closedCallBackEvent.getReturnData();
            // No emptiness check here: the click branch refused to open the picker without a
            // source bill, and the dialog is modal.
            DynamicObject entity = (DynamicObject) this.getModel().getValue("srcentity");
            String billEntity = entity.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
            // receiveSelectField stores the property name in srcamtfield and its full caption in
            // srcamtfieldname, both on the current entryentity row.
            this.receiveSelectField(mainType, prop, "srcamtfield", sourceFldKey);
        }
        if ("targetamtfieldname".equals(sourceFldKey)) {
            String prop = (String) closedCallBackEvent.getReturnData();
            DynamicObject entity = (DynamicObject) this.getModel().getValue("ctrlentity");
            String billEntity = entity.getString("number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
            this.receiveSelectField(mainType, prop, "targetamtfield", sourceFldKey);
        }
        if ("othertargetamtfieldname".equals(sourceFldKey)) {
            String prop = (String) closedCallBackEvent.getReturnData();
            this.receiveSelectFieldToSubEntry(prop, "othertargetamtfield", sourceFldKey);
        }
        // Unlike the amount pickers, the returned property name goes straight into the same
        // header-level key, with no row index and no separate caption.
        if ("srcbillidfield".equals(sourceFldKey)) {
            String prop = (String) closedCallBackEvent.getReturnData();
            this.getModel().setValue("srcbillidfield", prop);
        }
        if ("srcconditiondesc".equals(sourceFldKey)) {
            String conditionJson = (String) closedCallBackEvent.getReturnData();
            // A blank result leaves both the stored JSON and the caption as they were, so the row
            // keeps its previous condition.
            if (StringUtils.isNotBlank(conditionJson)) {
                String desc = this.getDescFromConditionString(conditionJson);

                int row = this.getModel().getEntryCurrentRowIndex("entryentity");
                // The full JSON is kept in the tag field for reopening the editor later, while the
                // caption gets only the shortened text from getDescFromConditionString.
                this.getModel().setValue("srccondition_tag", conditionJson, row);
                this.getModel().setValue("srcconditiondesc", desc, row);
            }
        }
        if ("targetconditiondesc".equals(sourceFldKey)) {
            String conditionJson = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(conditionJson)) {
                String desc = this.getDescFromConditionString(conditionJson);

                int row = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("targetcondition_tag", conditionJson, row);
                this.getModel().setValue("targetconditiondesc", desc, row);
            }
        }
        if ("otherconditiondesc".equals(sourceFldKey)) {
            String conditionJson = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(conditionJson)) {
                String desc = this.getDescFromConditionString(conditionJson);

                int row = this.getModel().getEntryCurrentRowIndex("entryentity");
                int subRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
                this.getModel().setValue("othercondition_tag", conditionJson, subRowIndex, row);
                this.getModel().setValue("otherconditiondesc", desc, subRowIndex, row);
            }
        }
        if ("srcmulamtdesc".equals(sourceFldKey)) {
            String calAmtRuleStr = (String) closedCallBackEvent.getReturnData();
            // As with conditions, an empty result leaves the previous rule and caption in place.
            if (EmptyUtil.isNoEmpty(calAmtRuleStr)) {
                String mulAmtDesc = this.getDescFromMulAmtRuleString(calAmtRuleStr);

                int row = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("srcmulamt_tag", calAmtRuleStr, row);
                this.getModel().setValue("srcmulamtdesc", mulAmtDesc, row);
            }
        }
        if ("targetmulamtdesc".equals(sourceFldKey)) {
            String calAmtRuleStr = (String) closedCallBackEvent.getReturnData();
            if (EmptyUtil.isNoEmpty(calAmtRuleStr)) {
                String mulAmtDesc = this.getDescFromMulAmtRuleString(calAmtRuleStr);

                int row = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("targetmulamt_tag", calAmtRuleStr, row);
                this.getModel().setValue("targetmulamtdesc", mulAmtDesc, row);
            }
        }
        if ("othermulamtdesc".equals(sourceFldKey)) {
            String calAmtRuleStr = (String) closedCallBackEvent.getReturnData();
            if (EmptyUtil.isNoEmpty(calAmtRuleStr)) {
                String mulAmtDesc = this.getDescFromMulAmtRuleString(calAmtRuleStr);

                int row = this.getModel().getEntryCurrentRowIndex("entryentity");
                int subRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
                this.getModel().setValue("othermulamt_tag", calAmtRuleStr, subRowIndex, row);
                this.getModel().setValue("othermulamtdesc", mulAmtDesc, subRowIndex, row);
            }
        }
    }

    /**
     * Parses the JSON into a CRCondition and uses its expression text as the caption. Text longer
     * than 50 characters is cut to its first 40 characters plus "......". For example, a
     * 60-character expression becomes 46 characters, while one of exactly 50 stays whole.
     */
    private String getDescFromConditionString(String conditionJson) {
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        String desc = condition.getExprDesc();
        if (desc.length() > 50) {
            desc = desc.substring(0, 40) + "......";
        }
        return desc;
    }

    /**
     * Parses the rule JSON as a list of maps and joins each row's FN value followed by its CR
     * value, in list order.
     */
    private String getDescFromMulAmtRuleString(String calAmtRuleStr) {
        List<Map<String, String>> calAmtRule = SerializationUtils.fromJsonString(calAmtRuleStr, List.class);
        StringBuilder desc = new StringBuilder();
        for (Map<String, String> row : calAmtRule) {
            desc.append(row.get("FN")).append(row.get("CR"));
        }
        String mulAmtDesc = desc.toString();
        // The final character of the joined text is dropped. For example, rows {FN:"a",CR:"+"} and
        // {FN:"b",CR:";"} join to "a+b;" and become "a+b". The result is then cut to 90 characters
        // plus "......" once it exceeds 100.
        mulAmtDesc = mulAmtDesc.substring(0, mulAmtDesc.length() - 1);
        if (mulAmtDesc.length() > 100) {
            mulAmtDesc = mulAmtDesc.substring(0, 90) + "......";
        }
        return mulAmtDesc;
    }

    /**
     * A blank name leaves the row untouched. Otherwise the property name is written to
     * sourceCtrlKey and its full caption, built from the bill metadata, to descFldKey on the
     * current entryentity row.
     */
    private void receiveSelectField(MainEntityType mainType, String returnPropName, String sourceCtrlKey, String descFldKey) {
        if (StringUtils.isBlank(returnPropName)) {
            return;
        }
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnPropName);
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue(sourceCtrlKey, returnPropName, row);
        this.getModel().setValue(descFldKey, fieldCaption, row);
    }

    /**
     * Subentry counterpart of receiveSelectField. It reloads the bill metadata from the current
     * subentry row's othertargetentity, because the caller passes no entity type.
     */
    private void receiveSelectFieldToSubEntry(String returnProp, String subField, String subFieldName) {
        if (StringUtils.isBlank(returnProp)) {
            return;
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int subRowIndex = this.getModel().getEntryCurrentRowIndex("subentryentity");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("othertargetentity", subRowIndex, rowIndex);
        String billEntity = entity.getString("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnProp);
        this.getModel().setValue(subField, returnProp, subRowIndex, rowIndex);
        this.getModel().setValue(subFieldName, fieldCaption, subRowIndex, rowIndex);
    }

    /**
     * Serialises the property tree to JSON under the treenodes parameter of botp_selectfield and
     * opens it modally; sourceCtrlKey comes back as the close-callback action id.
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        // Only the first entry of the change set is read. For subentry fields, rowIndex is the sub
        // row and parentRowIndex is its entryentity row.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        int parentRowIndex = args.getChangeSet()[0].getParentRowIndex();
        Object newValue = args.getChangeSet()[0].getNewValue();

        switch (propName) {
            // Changing either header bill deletes every entryentity and subentryentity row,
            // because the stored fields, conditions and rules name properties of the old bill.
            case "srcentity":
            case "ctrlentity":
                this.getModel().deleteEntryData("entryentity");
                this.getModel().deleteEntryData("subentryentity");
                break;
            // clearField acts only when the new caption is empty, so clearing a caption also
            // clears the stored value behind it, while a non-empty edit leaves that value alone.
            case "srcamtfieldname":
                this.clearField(rowIndex, newValue, "srcamtfield");
                break;
            case "srcconditiondesc":
                this.clearField(rowIndex, newValue, "srccondition_tag");
                break;
            case "targetamtfieldname":
                this.clearField(rowIndex, newValue, "targetamtfield");
                break;
            case "targetconditiondesc":
                this.clearField(rowIndex, newValue, "targetcondition_tag");
                break;
            case "othertargetamtfieldname":
                // Subentry captions use the three-argument setValue with the parent row index,
                // because clearField addresses only entryentity rows.
                if (EmptyUtil.isEmpty(newValue)) {
                    this.getModel().setValue("othertargetamtfield", null, rowIndex, parentRowIndex);
                }
                break;
            case "otherconditiondesc":
                if (EmptyUtil.isEmpty(newValue)) {
                    this.getModel().setValue("othercondition_tag", null, rowIndex, parentRowIndex);
                }
                break;
            // Either a change of rule or a change of amount field re-runs the level check, so a
            // mismatch is reported whichever side is edited last.
            case "srcrule":
            case "srcamtfield":
                this.checkIsRight(rowIndex, "srcrule", "srcamtfield", "srcentity");
                break;
            case "targetrule":
            case "targetamtfield":
                this.checkIsRight(rowIndex, "targetrule", "targetamtfield", "ctrlentity");
                break;
            case "isctrlamt":
                // Turning the flag on sets ctrlamtop to ",save,submit,", and turning it off sets
                // it to null. This is written without firing a change event for ctrlamtop; the
                // mandatory markers are then refreshed.
                Boolean isCtrlAmt = (Boolean) this.getModel().getValue("isctrlamt");
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "ctrlamtop", isCtrlAmt ? ",save,submit," : null);
                this.setMustInputCtrlAmt();
                break;
            case "srcmulamtdesc":
                this.clearField(rowIndex, newValue, "srcmulamt_tag");
                break;
            case "targetmulamtdesc":
                this.clearField(rowIndex, newValue, "targetmulamt_tag");
                break;
            case "othermulamtdesc":
                if (EmptyUtil.isEmpty(newValue)) {
                    this.getModel().setValue("othermulamt_tag", null, rowIndex, parentRowIndex);
                }
                break;
            // A true value clears the single-field caption and a false value clears the
            // multi-amount caption, so the row keeps only the mode now chosen.
            case "issrcmulamt":
                if ((Boolean) newValue) {
                    this.clearField(rowIndex, null, "srcamtfieldname");
                } else {
                    this.clearField(rowIndex, null, "srcmulamtdesc");
                }
                break;
            case "istargetmulamt":
                if ((Boolean) newValue) {
                    this.clearField(rowIndex, null, "targetamtfieldname");
                } else {
                    this.clearField(rowIndex, null, "targetmulamtdesc");
                }
                break;
            case "isothermulamt":
                if ((Boolean) newValue) {
                    this.getModel().setValue("othertargetamtfieldname", null, rowIndex, parentRowIndex);
                } else {
                    this.getModel().setValue("othermulamtdesc", null, rowIndex, parentRowIndex);
                }
                break;
        }
    }

    /**
     * Applies the mandatory markers once data is bound, so a loaded record with isctrlamt already
     * set shows the control fields as required.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.setMustInputCtrlAmt();
    }

    /**
     * Marks ctrlamtop, ctrlmessage, ctrlrule, srcrule and targetrule as mandatory or not according
     * to isctrlamt; it runs after binding and on each change of the flag.
     */
    private void setMustInputCtrlAmt() {
        Boolean isCtrlAmt = (Boolean) this.getModel().getValue("isctrlamt");
        TmcViewInputHelper.registerMustInput(this.getView(), isCtrlAmt, new String[]{"ctrlamtop", "ctrlmessage", "ctrlrule", "srcrule", "targetrule"});
    }

    /**
     * Writes null to clearProp on the given entryentity row only when value is empty; any
     * non-empty value leaves the field alone.
     */
    private void clearField(int rowIndex, Object value, String clearProp) {
        if (EmptyUtil.isEmpty(value)) {
            this.getModel().setValue(clearProp, null, rowIndex);
        }
    }

    /**
     * Shows a tip if the chosen amount field is not a decimal property, or if its level disagrees
     * with the rule. Header fields must pair with "Head", and any other field with a rule other
     * than "Head". Messages give a one-based row number.
     */
    private void checkIsRight(int rowIndex, String ruleProp, String amtProp, String entityProp) {
        String propFiled = (String) this.getModel().getValue(amtProp, rowIndex);
        DynamicObject entity = (DynamicObject) this.getModel().getValue(entityProp);
        String curRule = (String) this.getModel().getValue(ruleProp, rowIndex);
        // Nothing is checked until the bill, the amount field and the rule are all filled in.
        if (EmptyUtil.isAnyoneEmpty(entity, propFiled, curRule)) {
            return;
        }
        String billEntity = entity.getString("number");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);

        // Only the last segment of a dotted path is looked up. For example, "entryentity.amount"
        // is looked up as "amount" on the main entity type.
        String[] pLevel = propFiled.split("\\.");
        IDataEntityProperty property = mainType.findProperty(pLevel[pLevel.length - 1]);
        if (property == null || !(property instanceof DecimalProp)) {
            this.getView().showTipNotification(ResManager.loadKDString("第%s行请选择正确的字段。", "RepeatCheckCtrlTabAmtEdit_3", "tmc-fcs-formplugin", rowIndex + 1));
        } else {
            // A property whose parent has no parent of its own sits directly on the main entity,
            // so it is treated as a header field.
            if (property.getParent().getParent() == null) {
                if (!"Head".equals(curRule)) {
                    this.getView().showTipNotification(ResManager.loadKDString("第%s行金额字段与采集规则不一致。", "RepeatCheckCtrlTabAmtEdit_2", "tmc-fcs-formplugin", rowIndex + 1));
                }
            } else if ("Head".equals(curRule)) {
                this.getView().showTipNotification(ResManager.loadKDString("第%s行金额字段与采集规则不一致。", "RepeatCheckCtrlTabAmtEdit_2", "tmc-fcs-formplugin", rowIndex + 1));
            }
        }
    }

    /**
     * Builds the full property tree of the bill, serialises it and passes it with the current
     * condition to the condition dialog.
     */
    private void openFilter(String billEntity, String conditionJson, String conditionDescCtrlKey) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billEntity);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(billEntity);
        TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, option);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);

        // The dialog is limited to header fields for every bill except the entity numbered
        // cas_agentpaybill.
        Boolean onlyHeadFields = Boolean.TRUE;
        if (billEntity.equals("cas_agentpaybill")) {
            onlyHeadFields = Boolean.FALSE;
        }

        this.showConditionForm(conditionJson, mainType.getName(), onlyHeadFields, fldNodes, conditionDescCtrlKey);
    }

    /**
     * Opens fcs_ctrlcondition modally. The header-only flag travels as the string "true" or
     * "false", and sourceCtrlKey is returned as the close-callback action id.
     */
    private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fcs_ctrlcondition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
