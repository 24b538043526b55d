// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** The design of a control of a form. */
public class ControlAp<T extends Control> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** What the client gets of the control (its key and design properties). */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("key", key);
        return control;
    }

    /** The control the page holds at run time. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }
}
