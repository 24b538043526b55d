// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A combo field: its items, each as {seq, value, caption}. */
public class ComboField extends Field {
    public void setItems(List<ComboItem> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        items.forEach(i -> list.add(i.toMap()));
        props.put("items", list);
    }
}
