/*
 * Drives a dialog for picking a business operation and filling in its parameters. On load, the
 * "initdata" custom parameter fills bizapp, bussiness, operatekey and entryindex. showOperParam
 * then embeds a "fcs_schedule_paramop" child form in "flexpanelparam" and caches the child's page
 * id and the serialized parameter bean in the page cache. Changing the operation embeds the child
 * form again. On "btnok", the operation key, name and entry index are collected, and the child
 * view's field values are validated and copied into "operParam" and "operParamName". The resulting
 * map is returned to the parent as JSON before the dialog closes.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.dao.FormDesignDao;
import kd.tmc.fcs.common.helper.ScheduleBussinessOperateHelper;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

public class ScheduleOperConfigPlugin extends AbstractFormPlugin {
	
	/**
	 * Page cache key holding the embedded parameter form's page id; showOperParam writes it and
	 * storeParamValue reads it.
	 */
	private static final String PARAM_PAGEID = "paramPageId";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The opener supplies initdata; its keys map onto model fields, with "index" going into
		// entryindex.
		Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
		if(EmptyUtil.isNoEmpty(initData)) {
			this.getModel().setValue("bizapp", initData.get("bizapp"));
			this.getModel().setValue("bussiness", initData.get("bussiness"));
			this.getModel().setValue("operatekey", initData.get("operatekey"));
			this.getModel().setValue("entryindex", initData.get("index"));
		}
		// Runs even without initdata; showOperParam does nothing while bussiness is null.
		this.showOperParam();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> initData = (Map<String, Object>) formShowParameter.getCustomParams().get("initdata");
		if(EmptyUtil.isNoEmpty(initData)) {
			String bussiness = (String) initData.get("bussiness");
			// The operation combo items are loaded before operatekey is set again, so the value
			// set at creation is matched against the refreshed items.
			ScheduleBussinessOperateHelper.setOperateComboItems(bussiness, this.getView());
			String oper = (String) initData.get("operatekey");
			if (EmptyUtil.isNoEmpty(oper)) {
				this.getModel().setValue("operatekey", oper);
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		if("operatekey".equals(propName)) {
			// Only the first change in the set is read.
			ChangeData changeData = e.getChangeSet()[0];
			Object newValue = changeData.getNewValue();
			// Clearing the operation leaves the previously embedded parameter form in place.
			if(EmptyUtil.isNoEmpty(newValue)) {
				this.showOperParam();
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			try {
				this.returnDataToParentAndClose();
			} catch (KDBizException e) {
				this.getView().showErrorNotification(e.getMessage());
			}
		}
	}

	private void returnDataToParentAndClose() {

		Map<String, Object> data = this.getOperation();
		// getOperation returns null when no operation key is chosen, so nothing is sent to the
		// parent.
		if(null == data) {
			this.getView().showTipNotification(ResManager.loadKDString("业务操作不能为空。", "ScheduleOperConfigPlugin_0", "tmc-fcs-formplugin", new Object[0]));
			return;
		}
		// 将参数存到参数中
		storeParamValue(data);

		// At this point data holds operatekey, operatename, index, operParam and operParamName.
		this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
		this.getView().close();
	}

	private void storeParamValue(Map<String, Object> data) {
		
		String pageId = this.getPageCache().get(PARAM_PAGEID);
		// Depends on showOperParam having run with a non-null bussiness; before that, no page id
		// is cached.
		IFormView paramView = SessionManager.getCurrent().getView(pageId);
		// 获取参数视图的模型数据
		DataEntityPropertyCollection props = paramView.getModel().getDataEntityType().getProperties();
		Iterator<IDataEntityProperty> its = props.iterator();

		Map<String, Object> paramMap = new HashMap<>(props.size() * 2);
		Map<String, Object> paramNameMap = new HashMap<>(props.size() * 2);

		Map<String, JSONObject> paramComBoxMap = null;
		while (its.hasNext()) {
			IDataEntityProperty prop = its.next();

			String fieldName = prop.getName();

			Object value = paramView.getModel().getValue(fieldName);
			// 判断空值
			if (prop instanceof BigIntProp && value == null) {
				// Throwing aborts the whole store, so nothing is returned and click shows the
				// message.
				throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin", new Object[]{}), prop.getDisplayName()));
			}
			if (prop instanceof FieldProp) {
				boolean isMustInput = ((FieldProp) prop).isMustInput();
				if(isMustInput && EmptyUtil.isEmpty(value)) {
					throw new KDBizException(String.format(ResManager.loadKDString("参数[%s]为必填参数，请填写。", "ScheduleOperConfigPlugin_1", "tmc-fcs-formplugin", new Object[]{}), prop.getDisplayName()));
				}
			}
			
			Object nameVal = value;
			// 下拉框额外存实际Name
			if (prop instanceof ComboProp) {
				// The value-to-name mapping is built lazily, once, from the bean cached under
				// "operParam", when the first combo property is met.
				if (null == paramComBoxMap) {
					String paramBeanStr = this.getPageCache().get("operParam");
					DynamicParamBean bean = JSONObject.parseObject(paramBeanStr, DynamicParamBean.class);
					// 获取值和Name的映射关系
					paramComBoxMap = ScheduleBussinessOperateHelper.getParamComBoxMap(bean);
				}

				// Only the segment after the last "-" keys the combo map; for example, "abc-mode"
				// looks up "mode".
				String[] split = StringUtils.split(fieldName, "-");
				String realKey = split[split.length - 1];
				JSONObject json = paramComBoxMap.get(realKey);
				if (null != json) {
					Object val = json.get(value);
					// When the combo has no entry for the value, the raw value is kept as its
					// name.
					nameVal = null != val ? val : value;
				}
			}

			// Both maps share keys made of the field name and the localized display name, such as
			// "mode:Mode"; paramMap keeps raw values, while paramNameMap holds combo display
			// names.
			String fieldKey = fieldName + ":" + prop.getDisplayName().getLocaleValue();
			paramMap.put(fieldKey, value);
			paramNameMap.put(fieldKey, nameVal);
		}

		data.put("operParam", paramMap);
		data.put("operParamName", paramNameMap);
	}
	
	private Map<String, Object> getOperation() {
		String operValue = (String) this.getModel().getValue("operatekey");
		if(EmptyUtil.isEmpty(operValue)) {
			return null;
		}
		String bussValue = (String) this.getModel().getValue("bussiness");
		// 存储
		Map<String, Object> op = new HashMap<>(10);
		op.put("operatekey", operValue);
		op.put("operatename", FormDesignDao.getOperationName(bussValue, operValue));
		op.put("index", this.getModel().getValue("entryindex"));
		return op;
	}
	
	private void showOperParam() {
		Object bizApp = this.getModel().getValue("bizapp");
		Object bussiness = this.getModel().getValue("bussiness");
		Object oper = this.getModel().getValue("operatekey");
		// Previously saved parameter values come from initdata's "param" map.
		Map<String, Object> initData = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("initdata");
		Map<String, Object> paramVal = null;
		if(initData!=null) {
			Object paramObj = initData.get("param");
			if(paramObj!=null) {
				paramVal= (Map<String, Object>) initData.get("param");
			}
		}
		if(bussiness != null) {
			QFilter[] qf = new QFilter[ 3 ];
			// The cast expects bizapp to hold a base data object whenever bussiness is set; a null
			// bizapp would throw here.
			qf[0] = new QFilter("bizapp", "=", ((DynamicObject) bizApp).getPkValue());
			qf[1] = new QFilter("bussiness", "=", bussiness);
			qf[2] = new QFilter("operatekey", "=", oper);
			List<DynamicParamBean> params = ScheduleBussinessOperateHelper.getParamList(qf);
			FormShowParameter para = new FormShowParameter();
			if (params.size() > 0) {
				//更新赋值参数
				DynamicParamBean model = params.get(0);
				if(paramVal!=null && paramVal.size()>0) {
					String key = model.getUniqueKey();
					List<ParamEntryBean> allParams = model.getParams();
					for (ParamEntryBean each : allParams) {
						// Saved values are keyed by the bean's unique key followed by the
						// parameter number. For example, key "K1" and number "p2" read "K1p2", and
						// a hit is written into the bean as text before it is shown.
						Object val = paramVal.get(key+each.getNumber());
						if(val!=null) {
							each.setParamval(val.toString());
						}
					}
				}
				
				//展示参数
				para.setFormId("fcs_schedule_paramop");
				para.getOpenStyle().setTargetKey("flexpanelparam");
				para.getOpenStyle().setShowType(ShowType.InContainer);
				para.setCustomParam("operParam", SerializationUtils.toJsonString(model));
				
				this.getView().showForm(para);
			}else {
				//无参数
				para.setFormId("fcs_schedule_paramop");
				para.getOpenStyle().setTargetKey("flexpanelparam");
				para.getOpenStyle().setShowType(ShowType.InContainer);
				para.setCustomParam("operParam", SerializationUtils.toJsonString(new DynamicParamBean()));
				
				this.getView().showForm(para);
			}
			
			//缓存操作参数
			this.getPageCache().put("operParam", (String) para.getCustomParam("operParam"));
			
			//记住页面ID
			this.getPageCache().put(PARAM_PAGEID, para.getPageId());
		}
	}

}
