/*
 * Holds one parameter row of a schedule parameter definition, including its combo options. The
 * options are kept as an ordered fastjson JSONObject but travel through JSON as text: the getter
 * writes them as a string, and the String setter parses that string back in the same option order.
 */
package kd.tmc.fcs.common.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import kd.bos.util.StringUtils;

/**
 * 调度参数定义的一行：参数编码、名称、类型、默认值与下拉选项
 */
public class ParamEntryBean {
    /**
     * 分录id
     */
    private String id;
    /**
     * 参数编码
     */
    private String number;
    /**
     * 参数名称
     */
    private String name;
    /**
     * 是否必填
     */
    private boolean require;
    /**
     * 默认值
     */
    private String paramval;
    /**
     * 参数说明
     */
    private String paramdesc;
    /**
     * 参数类型：int、text、boolean、combo
     */
    private String paramtype;
    /**
     * 下拉选项 {值: 名称}，保持定义的顺序
     */
    private JSONObject comboVal;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRequire() {
        return require;
    }

    public void setRequire(boolean require) {
        this.require = require;
    }

    public String getParamval() {
        return paramval;
    }

    public void setParamval(String paramval) {
        this.paramval = paramval;
    }

    public String getParamdesc() {
        return paramdesc;
    }

    public void setParamdesc(String paramdesc) {
        this.paramdesc = paramdesc;
    }

    public String getParamtype() {
        return paramtype;
    }

    public void setParamtype(String paramtype) {
        this.paramtype = paramtype;
    }

    /**
     * 序列化为JSON文本，反序列化时经 setComboVal 按原顺序解析
     */
    @JSONField(serializeUsing = ToStringSerializer.class)
    public JSONObject getComboVal() {
        // ToStringSerializer writes the object's toString, which is its JSON text, as a string
        // value. That matches the String parameter setComboVal takes when the bean is read back.
        return comboVal;
    }

    /**
     * @param comboVal 下拉选项的JSON文本，为空时无下拉选项
     */
    public void setComboVal(String comboVal) {
        // Feature.OrderedField keeps the options in written order, so a combo built from them
        // lists them as defined. Blank text gives null, and malformed JSON makes parseObject
        // throw.
        this.comboVal = StringUtils.isBlank(comboVal) ? null : JSON.parseObject(comboVal, Feature.OrderedField);
    }
}
