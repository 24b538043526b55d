/*
 * Edit-form plugin for a task flow record, where the user picks a business app, then an entity
 * from that app, an optional filter on the entity, a list of orgs and a grid of tasks. Buttons
 * open modal dialogs (filter editor, the fcs_taskconfig form, an org tree list), each with a
 * CloseCallBack whose action id names the button. closedCallBack dispatches on that id and writes
 * the returned data back into the model. Changing the app clears the entity, and changing the
 * entity clears the filter and refills the beginoperate combo. The F7 hooks limit entities to the
 * chosen app and hide orgs already listed in orgentry.
 */
package kd.tmc.fcs.formplugin.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.helper.BillOperationHelper;
import kd.tmc.fcs.common.helper.ConditionHelper;

/**
 * The same instance is the F7 listener for the bizappid, bizentity and org fields, registered in
 * registerListener.
 */
public class TaskFlowEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

	public void registerListener(EventObject e) {
		super.registerListener(e);
		// "addorg" is registered here but click has no branch for it; the org picker is opened
		// from afterDoOperation once the addorg operation has run.
		this.addClickListeners(new String[] { "bizfilter", "addcard", "addimg", "addlabel", "deletetlap", "modifilap",
				"addorg" });
		BasedataEdit bizapp = this.getControl("bizappid");
		bizapp.addBeforeF7SelectListener(this);
		BasedataEdit bizentity = this.getControl("bizentity");
		bizentity.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
	}

	public void afterBindData(EventObject e) {
		DynamicObject bizEntity = (DynamicObject) this.getModel().getValue("bizentity");
		// The beginoperate combo is filled from the chosen entity's number only when an entity is
		// set, so reopening a saved record restores the operation list.
		if (EmptyUtil.isNoEmpty(bizEntity))
			BillOperationHelper.setOperateComboItem(this.getView(), bizEntity.getString("number"), null,
					new String[] { "beginoperate" });
	}

	public void afterCreateNewData(EventObject e) {
		this.getModel().setValue("executor", (long) 1);
		this.getModel().setValue("exceptionreceiver", RequestContext.get().getCurrUserId());
	}

	@SuppressWarnings("unchecked")
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String proKey = source.getKey();

		// bizEntity is read for every click but used only by the bizfilter branch, where
		// checkMustInput has already required it before getString is called.
		DynamicObject bizEntity = (DynamicObject) this.getModel().getValue("bizentity");
		String bizEntityNumber;
		Map<String, Object> curOperData;
		switch (proKey) {
		case "bizfilter":
			if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "bizentity"))
				break;
			// The stored filter JSON is handed to the dialog so editing starts from the current
			// condition; the result returns through closedCallBack under action id "bizfilter".
			String destJson = (String) this.getModel().getValue("bizfilterconfig_tag");
            bizEntityNumber = bizEntity.getString("number");
			ConditionHelper.openFilter(bizEntityNumber, destJson, proKey, this.getView(),
					new CloseCallBack(this, proKey));
			break;
		case "addcard":
		case "addimg":
		case "addlabel":
			// All three buttons open the same task dialog with no initial data, and its result is
			// appended as a new taskentry row.
			this.showTaskConfig("addtask", null);
			break;
		case "modifilap":
			// The focused row index goes into the map so the dialog's result can later be written
			// back to that same row.
			int index = this.getModel().getEntryCurrentRowIndex("taskentry");
			curOperData = this.getCurrentTask(index);
			this.showTaskConfig("modifytask", curOperData);
			break;

		case "deletetlap":
			int focusRow = this.getModel().getEntryCurrentRowIndex("taskentry");
			this.getModel().deleteEntryRow("taskentry", focusRow);
			break;

		}
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		DynamicObject bizEntity;
		switch (property) {
		case "bizentity":
			bizEntity = (DynamicObject) this.getModel().getValue("bizentity");
			if (EmptyUtil.isNoEmpty(bizEntity)) {
				BillOperationHelper.setOperateComboItem(this.getView(), bizEntity.getString("number"), null,
						new String[] { "beginoperate" });
			} else {
				BillOperationHelper.setOperateComboItem(this.getView(), null, null, new String[] { "beginoperate" });
			}
			// Both the filter JSON and its description are cleared, because a condition built for
			// the previous entity would not fit the new one.
			this.getModel().setValue("bizfilterconfig_tag", null);
			this.getModel().setValue("bizfilter", null);
			break;
		case "beginoperate":
			String opKey = (String) this.getModel().getValue("beginoperate");
			// Every full-width semicolon is stripped from the returned name before it is stored,
			// e.g. "Submit；" becomes "Submit".
			String opName = BillOperationHelper
					.getOpNameBykey(this.getView(), Collections.singletonList(opKey), "beginoperate")
					.replace("；", "");
			this.getModel().setValue("beginoperatename", opName);
			break;
		case "bizappid":
			// Changing the app clears the entity so an entity from a different app cannot stay
			// selected.
			this.getModel().setValue("bizentity", null);
			break;
		}

	}

	@SuppressWarnings("unchecked")
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// A cancelled or empty dialog close leaves the model untouched.
		if (EmptyUtil.isEmpty(returnData))
			return;

		Map<String, Object> returnMap;
		if ("addtask".equals(actionId)) {
			// The task dialog returns JSON text; a new taskentry row is created first and then
			// filled by setTask.
			returnMap = (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
			int index = this.getModel().createNewEntryRow("taskentry");
			this.setTask(returnMap, index);
		} else if ("modifytask".equals(actionId)) {
			returnMap = (Map<String, Object>) SerializationUtils.fromJsonString(returnData.toString(), Map.class);
			// The target row comes from the returned map's "index" entry, which must be an Integer
			// naming an existing row, matching the index getCurrentTask puts into initdata.
			this.setTask(returnMap, (Integer) returnMap.get("index"));
		}
		else if ("addorg".equals(actionId)) {
			this.addOrg(event);
		} else if ("bizfilter".equals(actionId)) {
			this.getModel().setValue("bizfilterconfig_tag", returnData);
			ConditionHelper.setFilterDescribe(returnData, this.getModel());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
		QFilter qFilter;
		switch (key) {
		case "bizentity":
			// The entity picker needs an app first; without one the F7 is cancelled, otherwise
			// only entities whose bizappid equals the chosen app's primary key are listed.
			if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "bizappid")) {
				evt.setCancel(true);
				break;
			}
			qFilter = new QFilter("bizappid", "=",
					((DynamicObject) this.getModel().getValue("bizappid")).getPkValue());
			sp.getListFilterParameter().getQFilters().add(qFilter);
			break;
		case "org":
			sp.setMultiSelect(Boolean.TRUE);
			// Multi-select is allowed, but orgs already present in orgentry are excluded so the
			// same org cannot be picked twice.
			sp.getListFilterParameter().getQFilters().add(this.getSelectOrgQFilter());
			break;
		case "bizappid":
			// Undeployed apps are allowed in the list, and any app whose number contains "ext" is
			// hidden.
			sp.getCustomParams().put("onlydeployed", Boolean.FALSE);
			sp.getListFilterParameter().getQFilters().add(new QFilter("number", "not like", "%ext%"));
			break;
		}
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		if("addorg".equals(args.getOperateKey())) {
			// Opens the org tree list modally in lookup mode at 960 by 580 with the same exclusion
			// filter; the selection comes back to addOrg through action id "addorg".
			ListShowParameter para = new ListShowParameter();
			para.setLookUp(true);
			para.setBillFormId("bos_org");
			para.setFormId("bos_orgtreelistf7");
			para.getOpenStyle().setShowType(ShowType.Modal);
			para.setShowTitle(false);
			StyleCss css = new StyleCss();
			css.setWidth("960");
			css.setHeight("580");
			para.getOpenStyle().setInlineStyleCss(css);
			para.setCloseCallBack(new CloseCallBack(this, "addorg"));
			para.getListFilterParameter().getQFilters().add(this.getSelectOrgQFilter());
			this.getView().showForm(para);
		}

	}
	
	
	
	private QFilter getSelectOrgQFilter() {
		// Collects the primary key of each orgentry row's org and skips empty rows, e.g. rows
		// holding orgs 10, none and 20 give the filter id not in [10, 20].
		DynamicObjectCollection orgInfos = this.getModel().getEntryEntity("orgentry");
		List<Object> orgIds = new ArrayList<>(orgInfos.size());
		for (DynamicObject orgInfo : orgInfos) {
			DynamicObject org = orgInfo.getDynamicObject("org");
			if (EmptyUtil.isNoEmpty(org)) {
				orgIds.add(org.getPkValue());
			}
		}
		return new QFilter("id", "not in", orgIds);
	}
	
	private void addOrg(ClosedCallBackEvent event) {
		// Rows without a primary key are skipped, so choosing three orgs where one key is empty
		// creates two new orgentry rows, filled in selection order.
		ListSelectedRowCollection rowDataCol = (ListSelectedRowCollection) event.getReturnData();
		List<Object> newOrgList = new ArrayList<>(rowDataCol.size());
		
		for(ListSelectedRow selectrow : rowDataCol) {
			if(EmptyUtil.isNoEmpty(selectrow.getPrimaryKeyValue())) {
				newOrgList.add(selectrow.getPrimaryKeyValue());
			}
		}
		if (EmptyUtil.isNoEmpty(newOrgList)) {
			int[] rowIndexs = this.getModel().batchCreateNewEntryRow("orgentry", newOrgList.size());
			for (int i = 0; i < rowIndexs.length; i++) {
				this.getModel().setValue("org", newOrgList.get(i), rowIndexs[i]);
			}
		}
	}

	private void showTaskConfig(String closeActionID, Map<String, Object> customParam) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("fcs_taskconfig");
		// A null or empty map sets no initdata, which is how the add buttons open a blank dialog.
		if (customParam != null && !customParam.isEmpty()) {
			parameter.setCustomParam("initdata", customParam);
		}
		parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
		this.getView().showForm(parameter);
	}

	private Map<String, Object> getCurrentTask(int rowIndex) {
		// appid and mainentity are sent as their "id" strings, or null when unset, and the other
		// fields are sent as raw values; the keys match those setTask reads back.
		Map<String, Object> map = new HashMap<>(16);
		map.put("index", rowIndex);
		DynamicObject appid = (DynamicObject) this.getModel().getValue("appid", rowIndex);
		DynamicObject entity = (DynamicObject) this.getModel().getValue("mainentity", rowIndex);
		map.put("appid", EmptyUtil.isNoEmpty(appid) ? appid.getString("id") : null);
		map.put("mainentity", EmptyUtil.isNoEmpty(entity) ? entity.getString("id") : null);
		map.put("operatekey", this.getModel().getValue("operatekey", rowIndex));
		map.put("operatename", this.getModel().getValue("operatename", rowIndex));
		map.put("microservice", this.getModel().getValue("microservice", rowIndex));
		map.put("mserviceconfig_tag", this.getModel().getValue("mserviceconfig_tag", rowIndex));
		map.put("taskname", this.getModel().getValue("taskname", rowIndex));
		map.put("iscycle", this.getModel().getValue("iscycle", rowIndex));
		return map;
	}

	private void setTask(Map<String, Object> returnMap, int index) {
		// A key missing from the dialog result yields null, which is then passed to setValue for
		// that field.
		this.getModel().setValue("taskname", returnMap.get("taskname"), index);
		this.getModel().setValue("operatename", returnMap.get("operatename"), index);
		this.getModel().setValue("operatekey", returnMap.get("operatekey"), index);
		this.getModel().setValue("mainentity", returnMap.get("mainentity"), index);
		this.getModel().setValue("appid", returnMap.get("appid"), index);
		this.getModel().setValue("microservice", returnMap.get("microservice"), index);
		this.getModel().setValue("mserviceconfig_tag", returnMap.get("mserviceconfig_tag"), index);
		this.getModel().setValue("iscycle", returnMap.get("iscycle"), index);
	}
}
