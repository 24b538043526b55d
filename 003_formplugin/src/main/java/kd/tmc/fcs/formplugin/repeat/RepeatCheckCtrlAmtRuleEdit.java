/*
 * Edits the amount-calculation rule of a repeat-check control. On new data it fills the amtfield
 * combo with the decimal fields of the entity named by the "entity" parameter, then rebuilds rows
 * from the JSON in "calamtrule". On confirm it turns the entry rows back into the same JSON list
 * of F, FN and CR maps and returns it to the parent. The "rule" parameter picks the mode: "Head"
 * offers header fields only; any other value also offers entry fields and requires them all to
 * come from one entry.
 */
package kd.tmc.fcs.formplugin.repeat;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 重复校验管控多金额计算规则界面插件
 */
public class RepeatCheckCtrlAmtRuleEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fp = this.getView().getFormShowParameter();
        // The "entity" parameter must name a known entity; click looks the same type up again to
        // build captions.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType((String) fp.getCustomParam("entity"));
        // 可选金额字段：单据头规则只取表头金额，分录规则另可取分录金额（分录标识.字段）
        List<String> fields = new ArrayList<>(10);
        for (IDataEntityProperty prop : mainType.getProperties()) {
            if (prop instanceof DecimalProp) {
                fields.add(prop.getName());
            } else if (prop instanceof EntryProp && !"Head".equals(fp.getCustomParam("rule"))) {
                for (IDataEntityProperty entryProp : ((EntryProp) prop).getItemType().getProperties()) {
                    if (entryProp instanceof DecimalProp) {
                        // Entry e with decimal field f gives the key "e.f"; click later splits on
                        // that dot to find the entry.
                        fields.add(prop.getName() + "." + entryProp.getName());
                    }
                }
            }
        }
        List<ComboItem> items = new ArrayList<>(fields.size());
        for (String field : fields) {
            // Each item's value is the field key and its caption is the full caption built from
            // the entity type.
            items.add(new ComboItem(new LocaleString(EntityParseHelper.buildPropFullCaption(mainType, field)), field));
        }
        ComboEdit amtField = this.getControl("amtfield");
        amtField.setComboItems(items);
        // 带出已设置的规则
        String calAmtRule = (String) fp.getCustomParam("calamtrule");
        if (EmptyUtil.isNoEmpty(calAmtRule)) {
            // Only F and CR are read back; the displayed name comes from the combo item, not from
            // the stored FN.
            List<Map<String, String>> rows = SerializationUtils.fromJsonString(calAmtRule, List.class);
            for (Map<String, String> row : rows) {
                // One new row per stored map, in stored order, so each CR stays with the field
                // before it.
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("amtfield", row.get("F"), index);
                this.getModel().setValue("calrule", row.get("CR"), index);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter fp = this.getView().getFormShowParameter();
            MainEntityType mainType = EntityMetadataCache.getDataEntityType((String) fp.getCustomParam("entity"));
            // 每行：F字段、FN字段名称、CR与下一字段的运算符
            List<Map<String, String>> calAmtRule = new ArrayList<>(10);
            Set<String> entries = new HashSet<>(2);
            for (DynamicObject row : this.getModel().getEntryEntity("entryentity")) {
                String field = row.getString("amtfield");
                // Rows with no field chosen are skipped, and they do not count toward the empty
                // check below.
                if (EmptyUtil.isEmpty(field)) {
                    continue;
                }
                Map<String, String> rule = new HashMap<>(4);
                rule.put("F", field);
                rule.put("FN", EntityParseHelper.buildPropFullCaption(mainType, field));
                rule.put("CR", row.getString("calrule"));
                calAmtRule.add(rule);
                // indexOf > 0 means header fields add nothing to entries; for an entry field, the
                // part before the first dot is collected.
                if (field.indexOf('.') > 0) {
                    entries.add(field.substring(0, field.indexOf('.')));
                }
            }
            if (calAmtRule.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择金额字段。", "RepeatCheckCtrlAmtRuleEdit_0", "tmc-fcs-formplugin"));
                return;
            }
            // 分录规则按分录取数，须选同一分录的金额字段
            if (!"Head".equals(fp.getCustomParam("rule")) && entries.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("分录采集规则请选择同一分录的金额字段。", "RepeatCheckCtrlAmtRuleEdit_1", "tmc-fcs-formplugin"));
                return;
            }
            // The JSON keeps row order, which is the order the operators are applied in.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(calAmtRule));
            this.getView().close();
        }
    }
}
