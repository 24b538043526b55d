/*
 * Describes one column heading of a snapshot export and how its cells are rendered. A plain field
 * carries its field type and, where relevant, the currency field for amounts, the base data
 * entity, or its combo options. A group heading instead carries child headings in subItems, and
 * these can nest further. The class only stores these settings and checks none of them.
 */
package kd.tmc.fcs.common.model;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 快照导出的表头：报表列或组合列（带子表头）
 */
public class ExportHeadMapper {
    /**
     * 字段标识
     */
    private String key;
    /**
     * 列名
     */
    private String name;
    /**
     * 字段类型，组合列没有
     */
    private String fieldType;
    /**
     * 金额列的币别字段
     */
    private String currencyField;
    /**
     * 基础资料列的基础资料实体
     */
    private String baseDataEntity;
    /**
     * 是否下拉列
     */
    private boolean comboField;
    /**
     * 是否多选下拉列
     */
    private boolean mulComboField;
    /**
     * 下拉选项
     */
    private List<ValueMapItem> comboItems;
    /**
     * 子表头
     */
    private List<ExportHeadMapper> subItems;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public String getBaseDataEntity() {
        return baseDataEntity;
    }

    public void setBaseDataEntity(String baseDataEntity) {
        this.baseDataEntity = baseDataEntity;
    }

    /**
     * comboField and mulComboField are separate flags; nothing here stops both from being true.
     */
    public boolean isComboField() {
        return comboField;
    }

    public void setComboField(boolean comboField) {
        this.comboField = comboField;
    }

    public boolean isMulComboField() {
        return mulComboField;
    }

    public void setMulComboField(boolean mulComboField) {
        this.mulComboField = mulComboField;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<ExportHeadMapper> getSubItems() {
        return subItems;
    }

    public void setSubItems(List<ExportHeadMapper> subItems) {
        this.subItems = subItems;
    }

    /**
     * A null list and an empty list both count as a leaf column, so callers can treat either as
     * having no sub-headings.
     */
    public boolean hasSubItem() {
        return subItems != null && !subItems.isEmpty();
    }
}
