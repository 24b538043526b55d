/*
 * Builds a parameter form whose fields are defined at run time by a JSON model passed in the
 * "operParam" show parameter. getEntityType clones the entity type, registers one property per
 * parameter entry that is not stored in the database, and caches the model in the page cache.
 * loadCustomControlMetas and beforeBindData build field appearances from the same model and place
 * them in the "paramap" container. onGetControl and createNewData read the cached model to supply
 * editors and default values. Every step keys a field as uniqueKey plus the entry number, so the
 * property, the appearance and the editor line up only while all four use that same concatenation.
 */
package kd.tmc.fcs.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.tmc.fcs.common.model.DynamicParamBean;
import kd.tmc.fcs.common.model.ParamEntryBean;

/**
 * @Description 重点动态表单标识插件
 */
public class ScheduleParamOpPlugin extends AbstractFormPlugin {
    /**
     * Key of the custom show parameter that carries the model JSON; it is also the page-cache key
     * for the serialized model.
     */
    public static final String OPERPARAM = "operParam";
    // 动态参数模型
    private DynamicParamBean model = null;

    /**
     * 载入自定义控件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        // The event source is the show parameter, so the model can be read before any view data
        // exists.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        Object paramStr = showParameter.getCustomParam(OPERPARAM);
        // The parameter must be present, because toString is called on it directly.
        model = JSONObject.parseObject(paramStr.toString(), DynamicParamBean.class);
        FlexPanelAp headAp = createDynamicPanel(model);

        // Only the generated panel's items are sent, under the id "paramap", so they join the
        // existing container with that key instead of adding the "dyn_paramAp" panel itself.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "paramap");
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * 生成动态面板。完成实体描述以外字段的创建、显示
     */
    private FlexPanelAp createDynamicPanel(DynamicParamBean model) {

        // 1.生成FlexPanelAp，用于构建后续的业务字段
        FlexPanelAp paramPanelAp = new FlexPanelAp();
        // 设置面板标识key
        paramPanelAp.setKey("dyn_paramAp");

        // Ids and keys are the uniqueKey prefix plus the entry's id or number; for example,
        // uniqueKey "p1" and number "amt" give the key "p1amt", which must match the property name
        // set in registDynamicProps.
        String uniqueKey = model.getUniqueKey();
        List<ParamEntryBean> paramEntrys = model.getParams();
        // With no entries, an empty panel is returned and nothing is added to the form.
        if (paramEntrys == null) {
            return paramPanelAp;
        }

        for (ParamEntryBean each : paramEntrys) {

            String id = uniqueKey + each.getId();
            String number = uniqueKey + each.getNumber();
            LocaleString name = new LocaleString(each.getName());
            FieldAp fieldAp = new FieldAp();
            fieldAp.setId(id);
            fieldAp.setKey(number);
            fieldAp.setName(name);
            fieldAp.setBackColor("#FFFFFF");
            fieldAp.setFireUpdEvt(true);
            // 根据类型，生成item
            String fieldType = each.getParamtype();
            Object field = null;
            // Types other than int, text, boolean and combo leave field null; the appearance is
            // still added below, but without a bound field.
            switch (fieldType) {
                case "int":
                    BigIntField fieldInt = new BigIntField();
                    // 显示值为0时，显示0
                    fieldInt.setZeroShow(true);
                    field = fieldInt;
                    break;
                case "text":
                    field = new TextField();
                    break;
                case "boolean":
                    field = new CheckBoxField();
                    break;
                case "combo":
                    ComboField comboField = new ComboField();
                    JSONObject comVal = each.getComboVal();
                    // Items follow the key order of the JSONObject with seq counting from 0; a
                    // null value falls back to the key as caption, so {"A":"Alpha","B":null} gives
                    // A/Alpha at seq 0 and B/B at seq 1.
                    if (comVal.size() > 0) {
                        List<ComboItem> items = new ArrayList<>(comVal.size());
                        int i = 0;
                        for (String key : comVal.keySet()) {
                            ComboItem item = new ComboItem();
                            Object val = comVal.get(key);
                            item.setSeq(i++);
                            item.setValue(key);
                            item.setCaption(val == null ? new LocaleString(key) : new LocaleString(val.toString()));
                            items.add(item);
                        }
                        comboField.setItems(items);
                    }
                    field = comboField;
                    break;
                default:
                    break;
            }

            if (field != null) {
                ((Field) field).setId(id);
                ((Field) field).setKey(number);
                ((Field) field).setMustInput(each.isRequire());
                fieldAp.setField((Field) field);
                String paramdesc = each.getParamdesc();
                // A tooltip is attached only when the description is non-null and non-empty.
                if (Objects.nonNull(paramdesc) && paramdesc.length() > 0) {
                    LocaleString content = new LocaleString(paramdesc);
                    fieldAp.setCtlTips(new Tips("text", null, content, false, null));
                }
            }

            paramPanelAp.getItems().add(fieldAp);
        }
        return paramPanelAp;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 获取当前实体元数据，主实体类型
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        // 重点！！！
        // 必须复制元数据信息。即：重用之前的实体元数据，然后才能进行属性注册。
        // 只有这样，现有静态属性，才不会丢失
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // 理论上不可能执行到。但为了编译通过，需捕获异常
            // 可封装BOS内常见的异常信息编码。也可以直接抛出运行时异常
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 根据记录的描述信息，决定要注册的属性
     */
    private void registDynamicProps(MainEntityType newMainType) {
        // If loadCustomControlMetas has not run in this plugin instance, the model is parsed from
        // the show parameter here. In this class, this is the only place that writes it to the
        // page cache, which onGetControl and createNewData read.
        if (this.model == null) {
            FormShowParameter showParameter = getView().getFormShowParameter();
            Object paramStr = showParameter.getCustomParam(OPERPARAM);
            model = JSONObject.parseObject(paramStr.toString(), DynamicParamBean.class);
        }
        // If parsing yields no model, nothing is registered or cached, and the later page-cache
        // readers find nothing.
        if (model == null) {
            return;
        }
        // The model is cached even when it has no entries, so the later readers can still parse
        // it.
        getPageCache().put(OPERPARAM, SerializationUtils.toJsonString(model));
        String uniqueKey = model.getUniqueKey();
        List<ParamEntryBean> paramEntrys = model.getParams();
        // With no entries, the "labelapparam" control is hidden and no property is registered.
        if (paramEntrys == null || paramEntrys.size() == 0) {
            this.getView().setVisible(false, "labelapparam");
            return;
        }
        // 这里只是根据描述，注册了属性。还没有赋值！
        for (ParamEntryBean each : paramEntrys) {
            String number = uniqueKey + each.getNumber();
            LocaleString name = new LocaleString(each.getName());
            // 动态属性都是dbIgnore（不入库）的
            String fieldType = each.getParamtype();
            Object prop = null;
            switch (fieldType) {
                case "int":
                    prop = new BigIntProp();
                    break;
                case "text":
                    prop = new TextProp();
                    break;
                case "boolean":
                    // 布尔
                    prop = new BooleanProp();
                    break;
                case "combo":
                    prop = new ComboProp();
                    break;
                default:
                    break;
            }
            if (prop != null) {
                ((FieldProp) prop).setName(number);
                ((FieldProp) prop).setDisplayName(name);
                ((FieldProp) prop).setDbIgnore(true);
                ((FieldProp) prop).setAlias("");
                ((FieldProp) prop).setMustInput(each.isRequire());
                // The property name is the same uniqueKey plus number string used as the
                // appearance key and the editor key, which is how value, field and control match.
                newMainType.registerSimpleProperty((DynamicSimpleProperty) prop);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView formView = (IFormView) e.getSource();

        // 初始化动态增加字段
        FormShowParameter showParameter = formView.getFormShowParameter();
        Object paramStr = showParameter.getCustomParam(OPERPARAM);
        // The model is parsed again from the show parameter, replacing whatever an earlier hook
        // stored in the field.
        model = JSONObject.parseObject(paramStr.toString(), DynamicParamBean.class);
        if (model != null) {
            FlexPanelAp dynamicPanel = createDynamicPanel(model);
            Container myFldPanel = getView().getControl("paramap");
            // Runtime controls built from the generated panel are appended to the existing
            // "paramap" container and then indexed in the view, so they can later be found by key.
            myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
            getView().createControlIndex(myFldPanel.getItems());
        }
    }

    /**
     * 重要！返回对应的动态表单属性
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        // 用户注册属性标识
        String key = e.getKey();
        // 获取缓存中描述信息
        model = JSONObject.parseObject(getPageCache().get(OPERPARAM), DynamicParamBean.class);
        if (model != null) {
            String uniqueKey = model.getUniqueKey();
            List<ParamEntryBean> paramEntrys = model.getParams();
            if (paramEntrys == null) {
                return;
            }
            for (ParamEntryBean each : paramEntrys) {
                // Keys are compared case-insensitively; if two entries share a number, the later
                // match sets the control last.
                if ((uniqueKey + each.getNumber()).equalsIgnoreCase(key)) {
                    // 找到，根据类型给出对应的控件
                    Object edit = null;
                    String fieldType = each.getParamtype();
                    switch (fieldType) {
                        case "int":
                            // 整数
                            edit = new IntegerEdit();
                            break;
                        case "text":
                            // 文本
                            edit = new TextEdit();
                            break;
                        case "boolean":
                            // 布尔
                            edit = new FieldEdit();
                            break;
                        case "combo":
                            // 下拉
                            edit = new ComboEdit();
                            break;
                        default:
                            break;
                    }
                    if (edit != null) {
                        // 设置标识
                        ((FieldEdit) edit).setKey(key);
                        // 把控件的model绑定为动态表单插件的model
                        ((FieldEdit) edit).setView(getView());
                        ((FieldEdit) edit).setModel(getModel());
                    }
                    // setControl is reached even when the type is unknown, in which case it
                    // receives null.
                    e.setControl((Control) edit);
                }
            }
        }
    }

    public void createNewData(BizDataEventArgs e) {
        // The new entity uses the model's entity type, which includes the dynamic properties
        // registered in getEntityType.
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        // 获取缓存中描述信息
        model = JSONObject.parseObject(getPageCache().get(OPERPARAM), DynamicParamBean.class);
        if (model != null) {
            String uniqueKey = model.getUniqueKey();
            List<ParamEntryBean> paramEntrys = model.getParams();
            // With no entries, the method returns without calling setDataEntity.
            if (paramEntrys == null) {
                return;
            }
            for (ParamEntryBean each : paramEntrys) {
                // 默认值
                Object value = each.getParamval();
                String fieldType = each.getParamtype();
                switch (fieldType) {
                    case "int":
                        // 整数
                        if (value != null) {
                            try {
                                // Integer defaults are parsed as long: "12" gives 12, while "abc"
                                // or a missing value gives 0.
                                value = Long.parseLong(value.toString());
                            } catch (Throwable ex) {
                                value = 0;
                            }
                        } else {
                            value = 0;
                        }
                        break;
                    case "boolean":
                        // 布尔，默认值要求是true/false
                        if (value != null && "true".equalsIgnoreCase(value.toString())) {
                            value = true;
                        } else {
                            value = false;
                        }
                        break;
                    // Text and combo defaults are stored exactly as given in the model.
                    default:
                        break;
                }
                // Each default is written under the same uniqueKey plus number name that was
                // registered as the property.
                dataEntity.set(uniqueKey + each.getNumber(), value);

            }

        }
        e.setDataEntity(dataEntity);
    }

}
