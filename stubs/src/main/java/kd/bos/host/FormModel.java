// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The model of an open form: its data object, the current row of each entry (a sub-entry's rows are
 * those of its parent's current row) and the propertyChanged events of its changes. A value given to a
 * base data field may be a pk, an object or a map keyed by pks (several base data); clearing a large
 * text field clears its "_tag" too.
 */
public class FormModel extends AbstractFormDataModel implements IBillModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> current = new HashMap<>();
    private int init;
    private boolean changed;

    FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** New data: its defaults, and a long pk of 0 until it is saved (as the platform's). */
    void createNewData() {
        DynamicObject obj = new DynamicObject(type);
        if (obj.getPkValue() == null && type.getPrimaryKey() != null && type.getPrimaryKey().getPropertyType() == Long.class) {
            obj.setRaw(type.getPrimaryKeyName(), 0L);
        }
        setDataEntity(obj);
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
        current.clear();
        changed = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    private IDataEntityProperty prop(String key) {
        IDataEntityProperty p = getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("编码为" + key + "的属性在实体" + type.getName() + "中不存在");
        }
        return p;
    }

    private boolean isEntry(String key) {
        return !key.equals(type.getName()) && type.getAllEntities().containsKey(key);
    }

    /** The entry a field belongs to, or null for a head field. */
    String entryOf(String key) {
        IDataEntityType owner = prop(key).getParent();
        return owner == type ? null : owner.getName();
    }

    private String parentEntry(String entry) {
        IDataEntityType parent = type.getAllEntities().get(entry).getParent();
        return parent == type ? null : parent.getName();
    }

    /** The rows of an entry: of the head, or of the parent entry's row (-1: its current row). */
    private DynamicObjectCollection rows(String entry, int parentRow) {
        String parentEntry = parentEntry(entry);
        if (parentEntry == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObjectCollection parents = rows(parentEntry, -1);
        int p = parentRow < 0 ? getEntryCurrentRowIndex(parentEntry) : parentRow;
        return p >= 0 && p < parents.size() ? parents.get(p).getDynamicObjectCollection(entry)
                : new DynamicObjectCollection((EntityType) type.getAllEntities().get(entry), null);
    }

    private DynamicObject owner(String key, int row, int parentRow) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        if (isEntry(key)) {
            return rows(key, parentRow);
        }
        DynamicObject owner = owner(key, row, parentRow);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        IDataEntityProperty p = prop(key);
        DynamicObject owner = owner(key, row, parentRow);
        if (owner == null) {
            return;
        }
        if (p instanceof MulBasedataProp && value instanceof Map) {
            value = new ArrayList<>(((Map<?, ?>) value).keySet());
        }
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        if (p instanceof LargeTextProp && (now == null || "".equals(now))) {
            owner.set(key + "_tag", null);
        }
        if (init > 0 || Objects.equals(plain(old), plain(now))) {
            return;
        }
        changed = true;
        String entry = entryOf(key);
        String parentEntry = entry == null ? null : parentEntry(entry);
        int r = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        int pr = parentEntry == null ? -1 : parentRow < 0 ? getEntryCurrentRowIndex(parentEntry) : parentRow;
        view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(r, pr, old, now)}));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                pks.add(plain(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return pks;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey, -1).size();
        return size == 0 ? -1 : Math.min(current.getOrDefault(entryKey, 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        rows.addNew();
        renumber(rows);
        changed = true;
        current.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] indexes = new int[setter.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size(); f++) {
                String field = setter.getFields().get(f);
                if (field.equals(row.getDynamicObjectType().getPrimaryKeyName())) {
                    row.setRaw(field, values[f]);
                } else {
                    row.set(field, values[f]);
                }
            }
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            renumber(rows);
            changed = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        current.remove(entryKey);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperties().containsKey("seq")) {
                rows.get(i).setRaw("seq", i + 1);
            }
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
