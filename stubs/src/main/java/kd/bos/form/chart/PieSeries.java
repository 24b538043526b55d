// Stand-in for the platform, written from this project's calls.
package kd.bos.form.chart;

import java.util.HashMap;
import java.util.Map;

public class PieSeries {
    private final String name;
    private final Map<String, Object> props = new HashMap<>();
    private ItemValue[] data = new ItemValue[0];

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public void setRadius(String inner, String outer) {
        props.put("radius", new String[] {inner, outer});
    }

    public void setCenter(String x, String y) {
        props.put("center", new String[] {x, y});
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data.clone();
    }
}
