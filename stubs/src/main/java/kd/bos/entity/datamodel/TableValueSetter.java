// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

/** Rows of values for a batch of new entry rows: the field names, then one array a row. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter addField(String field) {
        fields.add(field);
        return this;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
