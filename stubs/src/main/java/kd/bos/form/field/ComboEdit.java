// Stand-in for the platform, written from this project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** A combo field's editor: the items it offers. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** The items offered. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
