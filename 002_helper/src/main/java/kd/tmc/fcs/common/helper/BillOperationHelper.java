/*
 * Fills combo boxes with the operations from an entity's metadata, and turns operation keys back
 * into the captions shown in a combo. getOpNameBykey reads the items that setOperateComboItem
 * placed in the control, so it only finds names after the combo has been filled.
 */
package kd.tmc.fcs.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 单据操作帮助类：以实体的操作填充下拉框，并按操作标识取操作名称
 */
public class BillOperationHelper {

    /**
     * 设置操作下拉项，实体为空时清空下拉项
     *
     * @param view         界面
     * @param entityNumber 实体标识
     * @param opKeys       只列出的操作标识，为空时列出实体的全部操作
     * @param comboKeys    下拉框标识
     */
    public static void setOperateComboItem(IFormView view, String entityNumber, List<String> opKeys,
            String... comboKeys) {
        List<ComboItem> items = new ArrayList<>(10);
        // A blank entity leaves the list empty, and the loop below then clears every named combo.
        if (StringUtils.isNotBlank(entityNumber)) {
            for (Map<String, Object> operate : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
                String key = (String) operate.get("key");
                String name = (String) operate.get("name");
                // Only a null opKeys lists every operation; an empty list matches no key and
                // yields no items.
                if (opKeys == null || opKeys.contains(key)) {
                    // A blank name falls back to the key as the caption, so every item shows some
                    // text.
                    items.add(new ComboItem(new LocaleString(StringUtils.isBlank(name) ? key : name), key));
                }
            }
        }
        for (String comboKey : comboKeys) {
            ComboEdit comboEdit = view.getControl(comboKey);
            comboEdit.setComboItems(items);
        }
    }

    /**
     * 按操作标识取下拉框中显示的操作名称，多个以“；”连接
     *
     * @param view     界面
     * @param opKeys   操作标识
     * @param comboKey 下拉框标识
     * @return 操作名称
     */
    public static String getOpNameBykey(IFormView view, List<String> opKeys, String comboKey) {
        ComboEdit comboEdit = view.getControl(comboKey);
        // Captions keep the order of opKeys. A key with no matching item, or with a blank caption,
        // is dropped. For example, keys a and b where only a is in the combo give just a's caption
        // with no separator.
        return opKeys.stream()
                .map(key -> comboEdit.getComboItems().stream().filter(item -> key.equals(item.getValue()))
                        .map(item -> item.getCaption().getLocaleValue()).findFirst().orElse(null))
                .filter(StringUtils::isNotBlank).collect(Collectors.joining("；"));
    }
}
