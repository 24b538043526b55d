// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

/** The design of a field: id, key and whether it must be entered; its kind in the subclasses. */
public class Field {
    protected final Map<String, Object> props = new HashMap<>();

    public void setId(String id) {
        props.put("id", id);
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setMustInput(boolean mustInput) {
        props.put("mustInput", mustInput);
    }

    /** What the client gets of the field. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new HashMap<>(props);
        editor.put("type", getClass().getSimpleName());
        return editor;
    }
}
