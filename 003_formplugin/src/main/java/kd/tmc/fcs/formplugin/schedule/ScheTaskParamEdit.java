/*
 * Edit-form plugin for a scheduled-task parameter that fills the scheappid combo with
 * ScheduleTaskHelper's app items and keeps it in step with the chosen task class. The combo items
 * are set on both new and bound data. scheappid is taken from the appid of the classname value
 * when a record is created with one or when it changes.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleTaskHelper;

/**
 * 定时任务编辑页面插件
 */
public class ScheTaskParamEdit extends TmcBaseDataEdit {

    private static final String SCHEAPPID = "scheappid";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ComboEdit comboEdit = this.getView().getControl(SCHEAPPID);
        // 获取应用列表数据项
        comboEdit.setComboItems(ScheduleTaskHelper.getAppComboItems());
        IDataModel model = this.getModel();
        // 定时任务类，即 classname 字段
        DynamicObject schTask = (DynamicObject) model.getValue("classname");
        // The app is pre-selected only when a task class is already present on the new record.
        if (EmptyUtil.isNoEmpty(schTask)) {
            // 对应用数据进行预选中
            model.setValue(SCHEAPPID, schTask.getString("appid"));
        }
        // 默认给任务类型赋值为定时任务
        Object value = model.getValue("tasktype");
        // tasktype defaults to the JOB value only when it is empty, so a value already set is
        // kept.
        if(EmptyUtil.isEmpty(value)){
            model.setValue("tasktype", ScheduleTaskTypeEnum.JOB.getValue());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 已保存的数据打开时也需填充应用列表数据项
        ComboEdit comboEdit = this.getView().getControl(SCHEAPPID);
        // This runs on every bind, including records opened after saving, which afterCreateNewData
        // does not cover.
        comboEdit.setComboItems(ScheduleTaskHelper.getAppComboItems());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        if ("classname".equals(name)) {
            DynamicObject newValue = (DynamicObject)changeData.getNewValue();
            // Clearing the task class clears the app; otherwise the app follows the new class's
            // appid.
            if(EmptyUtil.isEmpty(newValue)){
                model.setValue(SCHEAPPID,null);
            }else{
                model.setValue(SCHEAPPID,newValue.getString("appid"));
            }
        }

    }


}
