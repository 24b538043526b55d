/*
 * Backs the "fcs_scheme_params" dialog that edits one parameter default value. afterCreateNewData
 * reads the caller's "visible" list, "value" and "basedatainfo" parameters, shows the matching
 * panels and records the editing mode in the page cache under PARAM_TAG. For base data the value
 * field is retargeted at runtime to the entity chosen in the type picker. propertyChanged and
 * getEntityType share the chosen entity number through the page cache. Confirm formats the value
 * by mode and returns a map to the caller; base data returns the type id, entity number, optional
 * record id and display name.
 */
package kd.tmc.fcs.formplugin.snap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Also registers itself as the F7 listener of both base data pickers to guard and filter them.
 */
public class SnapSchemeParamPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(SnapSchemeParamPlugin.class);

    private static final String CONFIRM = "confirm";
    private static final String CANCEL = "cancel";
    /**
     * Page cache key for the editing mode: one panel key such as "datetype", or basedatavalue for
     * base data.
     */
    private static final String PARAM_TAG = "param_tag";
    private static final String BASEDATAVALUE = "basedatavalue";
    private static final String BASEDATATYPE = "basedatatype";
    private static final String PARAMVALUE = "paramvalue";
    private static final String NUMBER = "number";
    /**
     * Page cache key for the number of the entity the value picker currently points at.
     */
    private static final String CACHE_KEY_BASE_ENTITY = "baseentitynumber";
    private static final String BASEDATAINFO = "basedatainfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CONFIRM, CANCEL, PARAMVALUE);
        // The controls may be absent, so listeners are added only to those that exist.
        BasedataEdit valueEdit = this.getView().getControl(BASEDATAVALUE);
        if (valueEdit != null) {
            valueEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit typeEdit = this.getView().getControl(BASEDATATYPE);
        if (typeEdit != null) {
            typeEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        if(BASEDATAVALUE.equals(propName)){
            Object basedataType = this.getModel().getValue(BASEDATATYPE);
            // Without a chosen type the value picker has no target entity, so opening it is
            // blocked.
            if(basedataType == null){
                event.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择基础资料类型。", "SnapSchemeParamPlugin_0", "tmc-fcs-formplugin", new Object[0]));
            }
        }
        if(BASEDATATYPE.equals(propName)){
            List<QFilter> filters = event.getCustomQFilters();
            // Restricts the type picker to form metadata records whose type is not "2".
            filters.add(new QFilter("type", "!=", "2"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String boxKey = (String)parameter.getCustomParam("visible");
        String value = (String)parameter.getCustomParam("value");
        List<String> keyList = new ArrayList(10);
        if (StringUtils.isNotBlank(boxKey)) {
            // A missing "visible" parameter leaves an empty list, so no mode is cached and no
            // panel is shown.
            keyList = SerializationUtils.fromJsonString(boxKey, List.class);
        }
        // One key means a plain field mode; two keys count as base data only when basedatavalue is
        // one of them.
        if (keyList.size() == 1) {
            this.getPageCache().put(PARAM_TAG, keyList.get(0));
        } else if (keyList.size() == 2 && keyList.contains(BASEDATAVALUE)) {
            this.getPageCache().put(PARAM_TAG, BASEDATAVALUE);
        }

        for (String key : keyList) {
            // Base data pickers hold records, not text, so the incoming value is copied only into
            // plain fields; every listed control is still made visible.
            if (!StringUtils.equals(BASEDATATYPE, key) && !StringUtils.equals(BASEDATAVALUE, key)) {
                this.getModel().setValue(key, value);
            }
            this.getView().setVisible(Boolean.TRUE, new String[]{key});
        }
        //设置基础资料参数
        String basedataInfo = (String) parameter.getCustomParam(BASEDATAINFO);
        if(StringUtils.isNotBlank(basedataInfo)){
            Map<String, Object> basedataMap = (Map<String, Object>) SerializationUtils.fromJsonString(basedataInfo, Map.class);
            Map<String, Object> basedataTypeMap = (Map<String, Object>) basedataMap.get(BASEDATATYPE);
            Map<String, Object> basedataValueMap = (Map<String, Object>) basedataMap.get(BASEDATAVALUE);
            // Both maps must be present; they are the form the caller stored after an earlier base
            // data confirm.
            if(basedataTypeMap != null && basedataValueMap != null){
                Object pkId = basedataTypeMap.get("id");
                // The type is rebuilt from its form metadata id, and the entity number is cached
                // so getEntityType and confirm see the same target.
                DynamicObject basedataTypeDy = BusinessDataServiceHelper.loadSingleFromCache(pkId, "bos_formmeta");
                this.getModel().setValue(BASEDATATYPE, basedataTypeDy);
                //设置基础资料值
                String basedataValueNumber = (String) basedataValueMap.get(NUMBER);
                this.getPageCache().put(CACHE_KEY_BASE_ENTITY, basedataValueNumber);
                BasedataEdit basedataValue = this.getView().getControl(BASEDATAVALUE);
                BasedataProp basedataProp = (BasedataProp) basedataValue.getProperty();
                if (StringUtils.isNotBlank(basedataValueNumber)) {
                    // The value property is retargeted before the id is set, so the id is resolved
                    // against the chosen entity rather than the designed one.
                    basedataProp.setBaseEntityId(basedataValueNumber);
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(basedataValueNumber);
                    basedataProp.setComplexType(dataEntityType);
                }
                Object id = basedataValueMap.get("id");
                // No id is set when the caller removed it after the value was cleared, leaving the
                // type chosen with no record.
                if (id != null) {
                    this.getModel().setValue(BASEDATAVALUE, id);
                }
            }

        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        String basedataInfo = (String) this.getView().getFormShowParameter().getCustomParam(BASEDATAINFO);
        if (StringUtils.isNotBlank(basedataInfo)) {
            Map basedataInfoMap = SerializationUtils.fromJsonString(basedataInfo, Map.class);
            Object basedataDef = basedataInfoMap.get("basedatavalue");
            if (basedataDef != null) {
                Map basedataDefMap = (Map) basedataDef;
                String baseEntity = (String) basedataDefMap.get(NUMBER);
                this.setEntityType(e, baseEntity);
            }
        }
        // The cached number is applied after the show parameter's number, so a type chosen in this
        // dialog wins; when the cache is blank setEntityType does nothing and the earlier result
        // stays.
        String baseEntity = this.getPageCache().get(CACHE_KEY_BASE_ENTITY);
        this.setEntityType(e, baseEntity);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (BASEDATATYPE.equals(propName)) {
            // A new type invalidates any picked record, so the value is cleared first, including
            // when the type itself is cleared.
            this.getModel().setValue(BASEDATAVALUE, null);
            BasedataEdit basedataValue = this.getView().getControl(BASEDATAVALUE);
            BasedataProp basedataProp = (BasedataProp) basedataValue.getProperty();
            DynamicObject basedataType = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
            if(basedataType == null)
                return;
            String fnumber = (String) basedataType.get(NUMBER);
            // Caches the number for getEntityType, then retargets the value property and refreshes
            // the view so the picker uses the new entity.
            this.getPageCache().put(CACHE_KEY_BASE_ENTITY, fnumber);
            if (StringUtils.isNotBlank(fnumber)) {
                basedataProp.setBaseEntityId(fnumber);
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(fnumber);
                basedataProp.setComplexType(dataEntityType);
            }
            this.getView().updateView();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String paramTag = this.getPageCache().get(PARAM_TAG);
        if (CONFIRM.equals(key)) {
            Map<String, Object> returnData = new HashMap(4);
            // Base data mode returns a structured map and closes straight away, skipping the text
            // formatting below.
            if (BASEDATAVALUE.equals(paramTag)) {
                //基础资料类型数据
                Map<String, Object> basedataInfoMap = new HashMap<>(16);
                BasedataProp basedataProp = (BasedataProp) this.getModel().getProperty(paramTag);
                DynamicObject basedataType = (DynamicObject) this.getModel().getValue(BASEDATATYPE);
                if(basedataType == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择基础资料类型。", "SnapSchemeParamPlugin_0", "tmc-fcs-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> basedataTypeMap = new HashMap<>(4);
                // The type map always points at the form metadata entity, matching how
                // afterCreateNewData loads the type back.
                basedataTypeMap.put(NUMBER, "bos_formmeta");
                basedataTypeMap.put("id", basedataType.getPkValue());
                //基础资料对象数据
                Object pkId = this.getModel().getValue(BASEDATAVALUE+"_id");
                String entityId = basedataProp.getBaseEntityId();
                Map<String, Object> basedataValueMap = new HashMap<>(4);
                basedataValueMap.put(NUMBER, entityId);
                // A zero or blank id means no record was chosen, so the map carries only the
                // entity number and no display name.
                if(StringUtils.isNotBlank(pkId) && 0 != (long)pkId){
                    basedataValueMap.put("id", pkId);
                    DynamicObject chosenRecord = BusinessDataServiceHelper.loadSingle(pkId, entityId);
                    // The display name comes from the entity's declared name property; a null name
                    // gives an empty string.
                    String nameProp = ((BasedataEntityType) chosenRecord.getDataEntityType()).getNameProperty();
                    Object nameValue = chosenRecord.get(nameProp);
                    String nameStr = "";
                    if (nameValue != null) {
                        nameStr = nameValue.toString();
                    }
                    basedataInfoMap.put("paramvalue", nameStr);
                }
                basedataInfoMap.put(BASEDATAVALUE, basedataValueMap);
                basedataInfoMap.put(BASEDATATYPE, basedataTypeMap);
                basedataInfoMap.put("type", "basedata");
                returnData.put("returnData", basedataInfoMap);
                // The cached entity is dropped because this dialog is closing.
                this.getPageCache().remove(CACHE_KEY_BASE_ENTITY);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                return;
            }
            // A blank value returns an empty paramvalue.
            if (StringUtils.isBlank(this.getModel().getValue(paramTag))) {
                returnData.put("returnData", Collections.singletonMap("paramvalue", ""));
            } else {
                Map<String, Object> dataMap = new HashMap(4);
                String paramDefValue;
                // Dates give "yyyy-MM-dd", date-times "yyyy-MM-dd HH:mm:ss", time seconds
                // HH:mm:ss, booleans "1" to "true" and anything else to "false"; other modes
                // return the field value as a string.
                switch (paramTag) {
                    case "datetype":
                        Date date = (Date) this.getModel().getValue("datetype");
                        paramDefValue = DateUtils.formatString(date, "yyyy-MM-dd");
                        break;
                    case "datetimetype":
                        Date dateTime = (Date) this.getModel().getValue("datetimetype");
                        paramDefValue = DateUtils.formatString(dateTime, "yyyy-MM-dd HH:mm:ss");
                        break;
                    case "timetype":
                        Integer timeType = (Integer) this.getModel().getValue("timetype");
                        paramDefValue = formatDuration(timeType);
                        break;
                    case "booleantype":
                        paramDefValue = StringUtils.equals("1", (String) this.getModel().getValue("booleantype")) ? "true" : "false";
                        break;
                    default:
                        paramDefValue = String.valueOf(this.getModel().getValue(paramTag));
                }
                dataMap.put("type", "text");
                dataMap.put("paramvalue", paramDefValue);
                returnData.put("returnData", dataMap);
            }
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if (CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    /**
     * Clones the original entity type and points its basedatavalue property at the given entity,
     * then replaces the property's "_id" reference property so the model can store ids of that
     * entity; a blank entity number leaves the type unchanged.
     */
    private void setEntityType(GetEntityTypeEventArgs e, String baseEntity) {
        if (StringUtils.isNotBlank(baseEntity)) {
            MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseEntity);
            MainEntityType mainType = null;
            try {
                // If cloning fails the error is logged and no new type is set, so the designed
                // type stays.
                mainType = (MainEntityType)e.getOriginalEntityType().clone();
            } catch (final CloneNotSupportedException ex) {
                log.error(ex.getMessage());
            }

            if (mainType != null) {
                BasedataProp baseProp = (BasedataProp)mainType.findProperty("basedatavalue");
                baseProp.setComplexType(baseType);
                baseProp.setBaseEntityId(baseType.getName());
                // The old reference property is removed before a fresh one from the retargeted
                // property is added, so the "_id" name is not present twice.
                DynamicSimpleProperty refIdProp = (DynamicSimpleProperty)mainType.findProperty(baseProp.getRefIdProp().getName());
                mainType.getProperties().remove(refIdProp);
                refIdProp = baseProp.createRefIDProp();
                refIdProp.setPrimaryKey(false);
                // Without an alias the id column is not persisted; with one it reuses the base
                // property's column alias and table group.
                if (StringUtils.isBlank(baseProp.getAlias())) {
                    refIdProp.setDbIgnore(true);
                } else {
                    refIdProp.setAlias(baseProp.getAlias());
                    refIdProp.setTableGroup(baseProp.getTableGroup());
                }

                refIdProp.setName(baseProp.getName() + "_id");
                mainType.addProperty(refIdProp);
                baseProp.setRefIdPropName(baseProp.getName() + "_id");
                baseProp.setRefIdProp(refIdProp);
                e.setNewEntityType(mainType);
            }
        }

    }

    /**
     * Converts a number of seconds to hours, minutes and seconds text.
     */
    private String formatDuration(int duration) {
        if (duration == 0) {
            return "00:00:00";
        } else {
            // E.g. 3725 seconds gives 3725/3600 = 1 hour, 125/60 = 2 minutes and 5 seconds, so
            // "01:02:05"; hours over 99 print with more digits.
            return String.format("%02d:%2$02d:%3$02d", duration / 3600, duration % 3600 / 60, duration % 60);
        }
    }
}
