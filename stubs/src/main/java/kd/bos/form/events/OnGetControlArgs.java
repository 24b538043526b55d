// Stand-in for the platform, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

/** The view looks up a control by key; a plug-in may give it (a run-time field's editor). */
public class OnGetControlArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
