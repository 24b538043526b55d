/*
 * Builds the data the business tests run on. reset empties the host DataStore, sets a new
 * RequestContext and saves one bos_entityobject per entity name. obj, set, row and saved then make
 * objects and entry rows from alternating field/value arguments and save them. Each test calls
 * reset in its setup before making data, so it starts from an empty store.
 */
package kd.tmc.fcs.business;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Data for the business module's tests: saved objects made from field/value pairs. */
public final class BizTestData {
    private BizTestData() {
    }

    /** A fresh store and request, with the entity objects the tests' settings point at. */
    public static void reset(String... entities) {
        DataStore.clear();
        RequestContext.set(new RequestContext());
        for (String entity : entities) {
            // Id, number and name are all the entity name, the same plain string the tests put in
            // setting fields such as billentity.
            save(obj("bos_entityobject", "id", entity, "number", entity, "name", entity));
        }
    }

    /** An unsaved object of the entity with the given field values. */
    public static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, fieldValues);
        return obj;
    }

    public static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        // Pairs are read as name then value. With an odd count the last name has no value and is
        // skipped, e.g. ("a", 1, "b") sets only a.
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject saved(String entity, Object... fieldValues) {
        return save(obj(entity, fieldValues));
    }

    public static DynamicObject row(DynamicObject obj, String entry, Object... fieldValues) {
        // Adds a new row to the named entry and returns that row rather than the parent, so a
        // caller can add sub-entry rows under it.
        return set(obj.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    public static Date date(String yyyyMMdd) {
        // Parses with yyyy-MM-dd, so callers pass dashed dates like 2024-01-01.
        return DateUtils.stringToDate(yyyyMMdd, "yyyy-MM-dd");
    }

    public static OperateOption option(String... nameValues) {
        OperateOption option = OperateOption.create();
        // Same pairing as set: each name is followed by its value, and an unpaired last name is
        // dropped.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            option.setVariableValue(nameValues[i], nameValues[i + 1]);
        }
        return option;
    }
}
