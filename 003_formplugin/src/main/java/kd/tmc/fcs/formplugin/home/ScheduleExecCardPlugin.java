/*
 * Embeds the fcs_schedule_today form, the list of scheduled tasks run today, in this card's
 * content container. It is shown once when the card's data is created and again on each click of
 * the refresh button.
 */
package kd.tmc.fcs.formplugin.home;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ScheduleExecCardPlugin extends AbstractFormPlugin {
    private static final String BTN_REFRESH = "btn_refresh";	

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTN_REFRESH);
	}
	
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	this.showSchTodayForm();
    }

    @Override
    public void click(EventObject evt) {
    	super.click(evt);
    	Control control = (Control) evt.getSource();
    	String key = control.getKey();
    	if(BTN_REFRESH.equals(key)) {
    		this.showSchTodayForm();
    	}
    }

	/**
	 * 显示当日执行的计划任务列表
	 */
	private void showSchTodayForm() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("fcs_schedule_today");
		// InContainer with target key content places the form inside the card's content control
		// rather than in a separate window.
		parameter.getOpenStyle().setTargetKey("content");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		this.getView().showForm(parameter);
    }

}
