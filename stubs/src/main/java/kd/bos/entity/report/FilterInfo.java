// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A report's filter: values by filter item. */
public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, value);
    }

    public Object getValue(String propName) {
        return items.get(propName);
    }
}
