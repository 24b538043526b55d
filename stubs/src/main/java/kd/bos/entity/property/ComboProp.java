// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    public ComboProp() {
        propertyType = String.class;
    }

    @Override
    public Object getDefaultValue() {
        return defValue == null ? "" : defValue.toString();
    }

    @Override
    public Object coerce(kd.bos.dataentity.entity.DynamicObject owner, Object value) {
        return value == null ? "" : value.toString();
    }

    protected List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The caption of a value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
