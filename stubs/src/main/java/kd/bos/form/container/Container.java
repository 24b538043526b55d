// Stand-in for the platform, written from this project's calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;

/** A panel holding controls; panels added at run time (from FlexPanelAp.createControl) become findable by key. */
public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> meta : controls) {
            Container panel = new Container();
            panel.setKey((String) meta.get("key"));
            panel.setView(view);
            ((FormView) view).addControl(panel);
            items.add(panel);
        }
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            items.removeIf(c -> c.getKey().equals(k));
            ((FormView) view).removeControl(k);
        }
    }

    public List<Control> getItems() {
        return items;
    }
}
