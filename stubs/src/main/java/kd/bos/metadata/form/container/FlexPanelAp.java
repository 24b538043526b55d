// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

/** The design of a flex panel; createControl gives what Container.addControls takes. */
public class FlexPanelAp {
    private final Map<String, Object> props = new HashMap<>();
    private final List<ControlAp<?>> items = new ArrayList<>();

    /** The controls designed in the panel. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The panel at run time: a container of its items' controls. */
    public Control buildRuntimeControl() {
        Container panel = new Container();
        panel.setKey((String) props.get("key"));
        items.forEach(i -> panel.getItems().add(i.buildRuntimeControl()));
        return panel;
    }

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setHeight(LocaleString height) {
        props.put("height", height.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        props.put("width", width.getLocaleValue());
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setCollapsible(boolean collapsible) {
        props.put("collapsible", collapsible);
    }

    public void setDefaultcollapse(boolean defaultcollapse) {
        props.put("defaultcollapse", defaultcollapse);
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>(props);
        control.put("type", "flexpanel");
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(i -> children.add(i.createControl()));
        control.put("items", children);
        return control;
    }
}
