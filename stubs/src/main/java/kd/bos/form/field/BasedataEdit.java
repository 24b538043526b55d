// Stand-in for the platform, written from this project's calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.FormView;

/** A base data field's editor: its picker (F7) lists the referenced entity. */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private boolean f7MultipleSelect;

    public IDataEntityProperty getProperty() {
        return getModel().getProperty(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public boolean isF7MultipleSelect() {
        return f7MultipleSelect;
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    /** Opens the picker, as a click on the field's button does (on the entry's current row). */
    public void click() {
        ((FormView) view).openF7(key, -1);
    }
}
