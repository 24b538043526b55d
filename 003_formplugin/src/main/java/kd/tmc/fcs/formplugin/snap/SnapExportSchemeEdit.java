/*
 * Edits a combination of snapshot schemes exported together. Picking a scheme on a
 * "snapscheme_entry" row copies its number, report form, query scheme, comment, status and name
 * into that row. Saving is cancelled unless the entry has rows, every row has a scheme, and no
 * scheme number repeats. A notice label set at initialization explains that several report
 * snapshots export as one Excel file with multiple sheets.
 */
package kd.tmc.fcs.formplugin.snap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 快照方案组合编辑
 */
public class SnapExportSchemeEdit extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 操作标识
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entries = this.getModel().getEntryEntity("snapscheme_entry");
            // An empty entry cancels the save at once; the later checks run only when there is at
            // least one row.
            if (ObjectUtils.isEmpty(entries)) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，“快照方案组合”分录至少需有一行数据。", "SnapExportSchemeEdit_0", "tmc-fcs-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                //校验快照方案必录
                for (DynamicObject entry : entries) {
                    DynamicObject snapScheme = entry.getDynamicObject("snapscheme");
                    // The first row without a scheme stops the check, so one notification is shown
                    // and the duplicate test is skipped.
                    if (snapScheme == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("保存失败，快照方案为必录项，如果不设置，请将分录行删除。", "SnapExportSchemeEdit_1", "tmc-fcs-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                //校验快照方案不能重复
                Map<String, Long> numberMap = entries.stream().collect(Collectors.groupingBy((e) -> {
                    return e.getString("snapschemenumber");
                }, Collectors.counting()));
                List<String> repeatNumbers = numberMap.keySet().stream().filter((k) -> {
                    return numberMap.get(k) > 1L;
                }).collect(Collectors.toList());
                if (!repeatNumbers.isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，快照方案%s重复，请修改。", "SnapExportSchemeEdit_2", "tmc-fcs-formplugin", new Object[0]), String.join("、", repeatNumbers)));
                    args.setCancel(true);
                }

            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        if ("snapscheme".equals(proName)) {
            //获取到多条数据,暂时获取到一条即可
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            DynamicObject snapScheme = (DynamicObject)changeData.getNewValue();
            // Clearing the scheme leaves the values previously copied onto the row untouched.
            if (snapScheme != null) {
                // The snapschemenumber copied here is the value the save check groups by to detect
                // duplicates.
                this.getModel().setValue("snapschemenumber", snapScheme.getString("number"), rowIndex);
                this.getModel().setValue("reportform", snapScheme.getDynamicObject("reportform"), rowIndex);
                this.getModel().setValue("queryscheme", snapScheme.getDynamicObject("queryscheme"), rowIndex);
                this.getModel().setValue("cmnt", snapScheme.getString("comment"), rowIndex);
                this.getModel().setValue("schemestatus", snapScheme.getString("enable"), rowIndex);
                this.getModel().setValue("exportname", snapScheme.getString("name"), rowIndex);
            }
        }

    }

    public void initialize() {
        Label label = this.getView().getControl("notice");
        label.setText(ResManager.loadKDString("温馨提示：多个报表快照将按1份Excel文件多个Sheet页导出。", "SnapExportSchemeEdit_3", "tmc-fcs-formplugin", new Object[0]));
    }
}
