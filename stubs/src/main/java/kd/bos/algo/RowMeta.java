// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The columns of a DataSet. Names are looked up case-insensitively; the first of equal names wins. */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private transient Map<String, Integer> index;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) names[i] = fields[i].getName();
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    /** The index of the field; AlgoException when there is none. */
    public int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) throw new AlgoException("Field not found: " + name);
        return i;
    }

    /** The index of the field, or -1. */
    int indexOf(String name) {
        if (index == null) {
            Map<String, Integer> m = new HashMap<>();
            for (int i = fields.length - 1; i >= 0; i--) m.put(fields[i].getName().toLowerCase(), i);
            index = m;
        }
        Integer i = name == null ? null : index.get(name.trim().toLowerCase());
        return i == null ? -1 : i;
    }
}
