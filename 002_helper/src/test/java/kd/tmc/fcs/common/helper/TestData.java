package kd.tmc.fcs.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Data made in the tests: objects saved in the store, rows of the metadata tables. */
final class TestData {
    private TestData() {
    }

    /** A new object with the given field values (name, value, ...). */
    static DynamicObject obj(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    static DynamicObject saved(String entity, Object... values) {
        DynamicObject obj = obj(entity, values);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    static DynamicObject row(DynamicObject obj, String entry, Object... values) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        return set(row, values);
    }

    static void sql(String sql, Object... params) {
        DB.execute(DBRoute.meta, sql, params);
    }

    /** Combo items as value to caption. */
    static Map<String, String> items(List<ComboItem> items) {
        Map<String, String> map = new LinkedHashMap<>();
        items.forEach(i -> map.put(i.getValue(), i.getCaption().getLocaleValue()));
        return map;
    }
}
