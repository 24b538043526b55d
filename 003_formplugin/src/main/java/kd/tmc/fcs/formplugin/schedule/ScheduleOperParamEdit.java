/*
 * Edits a schedule entry's business settings. Choosing a business application refills the business
 * combo, and choosing a business refills the operation combo. The same refills run when data is
 * bound, so stored values have matching items. New records default tasktype to the operation task
 * type when it is empty.
 */
package kd.tmc.fcs.formplugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleTaskTypeEnum;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;

public class ScheduleOperParamEdit  extends AbstractFormPlugin {
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String name = e.getProperty().getName();
		if(name == null) {
			return;
		}
		// Only the first change in the set is used.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		switch ( e.getProperty().getName()) {
			case "bizapp":
				//设置对应业务类型下拉值
				if (newValue != null) {
					ScheduleBussinessOperateHelper.setBussinessComboItems(((DynamicObject)newValue).getString("id"), this.getView());
				} else {
					((ComboEdit) this.getControl("bussiness")).setComboItems(new ArrayList<>());
				}
				break;
			case "bussiness":
				//设置对应操作下拉值
				ScheduleBussinessOperateHelper.setOperateComboItems((String)newValue, this.getView());
				break;
		    default :
		        break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//参数窗口初始化时，下拉赋值
		Object bizApp = this.getModel().getValue("bizapp");
		if( StringUtils.isNotBlank(bizApp)) {
			ScheduleBussinessOperateHelper.setBussinessComboItems(((DynamicObject)bizApp).getPkValue().toString(), this.getView());
			// Re-applies the stored business value after the business combo items have been
			// loaded, so it is set against the refreshed item list.
			this.getModel().setValue("bussiness", this.getModel().getValue("bussiness"));
		}
		Object bussValue = this.getModel().getValue("bussiness");
		if(StringUtils.isNotBlank(bussValue)) {
			ScheduleBussinessOperateHelper.setOperateComboItems(bussValue.toString(), this.getView());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		IDataModel model = this.getModel();
		Object value = model.getValue("tasktype");
		// Fills tasktype only when empty, so a value already present on the new data is kept.
		if (EmptyUtil.isEmpty(value)) {
			model.setValue("tasktype", ScheduleTaskTypeEnum.OPERATION.getValue());
		}
		
	}
	
}
