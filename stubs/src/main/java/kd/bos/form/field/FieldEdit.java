// Stand-in for the platform, written from this project's calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;

/** The editor of a field (its key is the field's key). */
public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((FormView) view).setState(key, "mustinput", mustInput);
    }
}
