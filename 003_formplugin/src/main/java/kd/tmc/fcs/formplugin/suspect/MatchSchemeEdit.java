/*
 * Edits the rows of a match scheme, where each row pairs a destination field with a check field.
 * Clicking either field-name control opens the tmc_selectfield picker as a modal form, showing the
 * properties of the entity named in the custom params. The picker's "key,name" result fills the
 * matching code and name fields. A new form is filled from a JSON list passed in as
 * matchrecord_tag. A successful ok turns the rows back into JSON with the same keys, hands it to
 * the parent and closes the form, so a scheme can go out and come back in the same format.
 */
package kd.tmc.fcs.formplugin.suspect;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 匹配方案单据插件
 */
public class MatchSchemeEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Each control key also serves as the picker's callback action id, so click and
        // closedCallBack switch on the same two keys.
        this.addClickListeners("destfieldname", "checkfieldname");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String proKey = source.getKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The key chooses which custom param names the entity to browse: destentity or
        // checkentity. Any other key does nothing.
        switch (proKey) {
            case "destfieldname":
                String destEntity = (String) customParams.get("destentity");
                showSelectFieldForm(destEntity, proKey);
                break;
            case "checkfieldname":
                String checkEntity = (String) customParams.get("checkentity");
                showSelectFieldForm(checkEntity, proKey);
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String key = e.getActionId();
        // The picker is expected to return "key,name". For example, "billno,Bill No" sets
        // destfield to billno and destfieldname to "Bill No".
        String returnData = (String) e.getReturnData();
        switch (key) {
            case "destfieldname":
                // An empty result, such as when the picker closes without a choice, leaves both
                // fields as they were.
                if (EmptyUtil.isNoEmpty(returnData)) {
                    // Only the first two comma-separated parts are used, so a name that contains a
                    // comma keeps only its text up to that comma.
                    String[] returnDatas = returnData.split(",");
                    this.getModel().setValue("destfieldname", returnDatas[1]);
                    this.getModel().setValue("destfield", returnDatas[0]);
                }
                break;
            case "checkfieldname":
                if (EmptyUtil.isNoEmpty(returnData)) {
                    String[] returnDatas = returnData.split(",");
                    this.getModel().setValue("checkfieldname", returnDatas[1]);
                    this.getModel().setValue("checkfield", returnDatas[0]);
                }
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        // The record is a JSON array of maps keyed destname, destkey, checkname, checkkey and
        // shortname, the same keys that afterDoOperation writes.
        String record = (String) customParams.get("matchrecord_tag");
        if (EmptyUtil.isNoEmpty(record)) {
            List<Map<String, Object>> matchList = SerializationUtils.fromJsonStringToList(record, Map.class);
            DynamicObjectCollection matchEntity = this.getModel().getEntryEntity("matchentity");
            // Rows are matched by index, and a row is added only when the list is longer than the
            // entry. For example, 3 items with 1 existing row adds 2 rows, and rows past the
            // list's length stay untouched.
            for (int i = 0; i < matchList.size(); i++) {
                if (i >= matchEntity.size()) {
                    matchEntity.addNew();
                }
                this.getModel().setValue("destfieldname", matchList.get(i).get("destname"), i);
                this.getModel().setValue("destfield", matchList.get(i).get("destkey"), i);
                // Every row filled this way gets "=" as its rule; the incoming maps carry no rule.
                this.getModel().setValue("matchrule", "=", i);
                this.getModel().setValue("checkfieldname", matchList.get(i).get("checkname"), i);
                this.getModel().setValue("checkfield", matchList.get(i).get("checkkey"), i);
                this.getModel().setValue("shortfieldname", matchList.get(i).get("shortname"), i);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a successful ok returns data. A failed ok or any other operation leaves the form
        // open.
        if ("ok".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // The row maps use the keys that afterCreateNewData reads, so the returned JSON can be
            // passed back in as matchrecord_tag.
            List<Map<String, String>> returnData = new ArrayList<>(10);
            DynamicObjectCollection matchEntity = this.getModel().getEntryEntity("matchentity");
            for (DynamicObject row : matchEntity) {
                Map<String, String> match = new HashMap<>(4);
                match.put("destkey", row.getString("destfield"));
                match.put("destname", row.getString("destfieldname"));
                match.put("checkkey", row.getString("checkfield"));
                match.put("checkname", row.getString("checkfieldname"));
                match.put("shortname", row.getString("shortfieldname"));
                returnData.add(match);
            }
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            this.getView().close();
        }
    }

    /**
     * Builds the entity's property tree with the primary key field included, base-data keys left
     * out, and entry fields prefixed by their entry key. The tree goes to the picker as JSON under
     * treenodes, and sourceCtrlKey becomes the callback id that tells closedCallBack which field
     * pair to fill.
     */
    private void showSelectFieldForm(String entityNumber, String sourceCtrlKey) {
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(entityNumber);
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        option.setIncludeBDPropPK(false);
        option.setIncludePKField(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceMainType, option);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tmc_selectfield");
        String nodesJson = SerializationUtils.toJsonString(treeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
}
