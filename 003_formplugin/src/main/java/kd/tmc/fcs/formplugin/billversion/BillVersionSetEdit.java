/*
 * Form plugin for the bill version settings form, which offers field choices based on the chosen
 * business entity. When an entity is set, it reads the entity's metadata and fills two drop-downs:
 * the control field list takes only the entity's combo properties, and the changed field list
 * takes every field column, with entry fields prefixed by their entry name. Choosing a control
 * field fills the control value drop-down with that combo's options. Key-to-name maps are kept as
 * JSON in the page cache under "changeprop" and "controldetail" and read back to fill the name
 * fields, which are written without property-change events.
 */
package kd.tmc.fcs.formplugin.billversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 单据版本编辑界面
 */
public class BillVersionSetEdit extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		// The drop-downs are rebuilt from the bound business entity and control field, so an
		// opened record shows its saved options and the "controldetail" cache is ready before any
		// control value change.
		super.afterBindData(e);
		initControlAndChangeProp();
		setControlDetail();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Rebuilding first also refreshes the "changeprop" page cache that setControlPropName
		// reads in the "controlprop" case below.
		initControlAndChangeProp();

		switch (key) {
			// 业务实体
			case "bizentity":
				initControlAndChangeProp();
				// Earlier selections refer to the previous entity's fields, so they are cleared
				// without firing events that would rerun these handlers.
				clearFieldInfo();
				break;
			// 受控字段清单
			case "changeprop":
				setShowFieldsDesc();
				break;
			// 受控字段
			case "controlprop":
				// Control values must be reloaded for the new control field before its display
				// name is looked up.
				setControlDetail();
				setControlPropName();
				
				// The selected control values and their names belonged to the previous control field,
				// so they are cleared without firing setControlDetailName.
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "controldetail", null);
				TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "controldetailname", null);
				break;
			// 受控值
			case "controldetail":
				setControlDetailName();
				break;
		}
	}


	/**
	 * 初始化控制字段和改变字段.
	 */
	private void initControlAndChangeProp() {
		DynamicObject bizEntity = (DynamicObject) getModel().getValue("bizentity");
		// With no business entity chosen, nothing is rebuilt and the drop-downs keep their current
		// items.
		if (EmptyUtil.isNoEmpty(bizEntity)) {
			String billNumber = bizEntity.getString("number");
			Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(billNumber, true, true);

			// 填充控制字段
			ComboEdit controlPropComboEdit = this.getControl("controlprop");
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			// Only combo properties can be control fields, which is what lets setControlDetail
			// cast the chosen property to ComboProp; a combo property missing from fieldColumn
			// gets a null caption.
			List<String> propList =
					properties.stream().filter(s -> s instanceof ComboProp).map(IMetadata::getName).collect(Collectors.toList());
			List<ComboItem> controlPropComboItemList = new ArrayList<>(propList.size());
			for (String prop : propList) {
				LocaleString displayName = fieldColumn.get(prop);
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(displayName);
				comboItem.setValue(prop);
				controlPropComboItemList.add(comboItem);
			}
			controlPropComboEdit.setComboItems(controlPropComboItemList);

			// 填充受控字段清单
			ComboEdit changePropComboEdit = this.getControl("changeprop");
			List<ComboItem> changePropComboItemList = new ArrayList<>(fieldColumn.size());
			// Maps each field key to its localized caption; the page cache is rewritten after
			// every entry, so after the loop it holds the full map.
			Map<String, String> cacheChangeProp = new HashMap<>(fieldColumn.size());
			for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
				String key = entry.getKey();
				LocaleString displayName = entry.getValue();

				// 给分录类型的字段拼上分录名
				displayName = getNewDisplayName(key,displayName,properties);

				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(displayName);
				comboItem.setValue(key);
				changePropComboItemList.add(comboItem);
				cacheChangeProp.put(key, displayName.getLocaleValue());
				this.getPageCache().put("changeprop",
								SerializationUtils.toJsonString(cacheChangeProp));
			}
			changePropComboEdit.setComboItems(changePropComboItemList);
		}
	}

	/**
	 * 清除受控字段等相关字段的信息
	 */
	private void clearFieldInfo() {
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "changeprop", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "controlprop", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "controldetail", null);
		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "showfieldsdesc", null);
	}

	/**
	 * 注释：设置受控字段清单的描述
	 */
	private void setShowFieldsDesc() {
		String changeProp = (String)this.getModel().getValue("changeprop");
		// An empty selection clears the description and stops before the entity is read.
		if (EmptyUtil.isEmpty(changeProp)) {
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "showfieldsdesc", null);
			return;
		}

		DynamicObject bizEntity = (DynamicObject) getModel().getValue("bizentity");
		String billNumber = bizEntity.getString("number");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
		DataEntityPropertyCollection properties = dataEntityType.getProperties();

		Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(billNumber, true, true);
		// The multi-select value is a comma-separated key string; the empty pieces around leading
		// or trailing commas are filtered out, so ",billno,entry.qty," gives two names joined by
		// ";".
		String[] selectFields = changeProp.split(",");
		String join = Arrays.stream(selectFields)
				.filter(EmptyUtil::isNoEmpty)
				.map(s->getNewDisplayName(s,fieldColumn.get(s),properties).toString())
				.collect(Collectors.joining(";"));
		this.getModel().setValue("showfieldsdesc", join);
	}

	/**
	 * 受控值下拉框加值
	 */
	private void setControlDetail() {
		DynamicObject bizEntity = (DynamicObject) this.getModel().getValue("bizentity");
		// Control values need both an entity and a chosen control field; otherwise the existing
		// items stay.
		if (EmptyUtil.isNoEmpty(bizEntity) && EmptyUtil.isNoEmpty(this.getModel().getValue("controlprop"))) {
			String controlProp = (String)this.getModel().getValue("controlprop");
			String billNumber = bizEntity.getString("number");
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
			DataEntityPropertyCollection properties = dataEntityType.getProperties();
			IDataEntityProperty property = properties.get(controlProp);
			List<ValueMapItem> comboItemsList = ((ComboProp)property).getComboItems();

			// key=value,value=name
			ComboEdit controlDetailComboEdit = this.getControl("controldetail");
			List<ComboItem> controlDetailItemList = new ArrayList<>(comboItemsList.size());
			Map<String, String> cacheControlDetail = new HashMap<>(comboItemsList.size());
			for (ValueMapItem item : comboItemsList) {
				String key = item.getValue();
				LocaleString name = item.getName();
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(name);
				comboItem.setValue(key);
				controlDetailItemList.add(comboItem);
				cacheControlDetail.put(key, name.getLocaleValue());
				// Stores value-to-caption pairs for setControlDetailName, rewritten on each item
				// so the final cache holds every option.
				this.getPageCache().put("controldetail",
								SerializationUtils.toJsonString(cacheControlDetail));
			}
			controlDetailComboEdit.setComboItems(controlDetailItemList);
		}
	}

	/**
	 * 根据value设置名称
	 */
	private void setControlPropName() {
		String controlProp = (String)this.getModel().getValue("controlprop");
		if(EmptyUtil.isNoEmpty(controlProp)) {
            // The cache was filled by initControlAndChangeProp, which propertyChanged runs before
            // this method.
            String cacheChangeProp = this.getPageCache().get("changeprop");
            Map<String,String> changePropMap = SerializationUtils.fromJsonString(cacheChangeProp,Map.class);
    		TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "controlpropname", changePropMap.get(controlProp));
        }
	}

	/**
	 * 根据value设置多个名称
	 */
	private void setControlDetailName() {
		String controlDetail = (String)this.getModel().getValue("controldetail");
		if(EmptyUtil.isNoEmpty(controlDetail)) {
			String cacheControlDetail = this.getPageCache().get("controldetail");
			Map<String,String> controlDetailMap = SerializationUtils.fromJsonString(cacheControlDetail, Map.class);
			String[] selectFields = controlDetail.split(",");
			// Each selected value is mapped to its cached caption, e.g. "A,B" with A→Open and
			// B→Closed gives "Open;Closed".
			String join = Arrays.stream(selectFields).filter(EmptyUtil::isNoEmpty).map(controlDetailMap::get).collect(Collectors.joining(";"));
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "controldetailname", join);
		}
	}

	/**
	 * 获取新的显示名称（分录类型的加上分录名称）
	 * @param key 字段key
	 * @param displayName 原配置的显示名称
	 * @param properties 字段集合
	 * @return 新的显示名称
	 */
	private LocaleString getNewDisplayName(String key,LocaleString displayName,DataEntityPropertyCollection properties){
		// Keys with a dot are entry fields: for "entry.qty" the entry property's display name is
		// prefixed, giving "Entry.Qty"; otherwise, or if the entry isn't found, the name is
		// returned unchanged.
		if (key.contains(".")) {
			String[] split = key.split("\\.");
			IDataEntityProperty property = properties.get(split[0]);
			if (EmptyUtil.isNoEmpty(property)) {
				String localeValue = displayName.getLocaleValue();
				String entityName = property.getDisplayName().getLocaleValue();
				displayName = new LocaleString(entityName + "." + localeValue);
			}
		}
		return displayName;
	}
}
