/*
 * Test helpers for the form tests. reset empties the DataStore, installs a new RequestContext and
 * saves one bos_entityobject per given entity name. obj, set, row and save build and store
 * DynamicObjects from alternating field and value arguments, and load reads a stored object back.
 * open, bill and list start a form, a stored bill or an entity's list through FormView.open. Both
 * test classes call reset before each case, so each case starts from an empty store.
 */
package kd.tmc.fcs.formplugin;

import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Data for the form tests: saved objects from field/value pairs, and forms opened as the host opens them. */
public final class FormTestData {
    private FormTestData() {
    }

    /** A fresh store and request, with the entity objects the settings point at. */
    public static void reset(String... entities) {
        DataStore.clear();
        RequestContext.set(new RequestContext());
        for (String entity : entities) {
            // id and number are both the entity name, and name is the entity name with a suffix.
            saved("bos_entityobject", "id", entity, "number", entity, "name", entity + "名");
        }
    }

    public static DynamicObject obj(String entity, Object... fieldValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), fieldValues);
    }

    public static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        // The i + 1 bound drops an unpaired trailing name; for example, ("a", 1, "b") sets only a.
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
        return set(obj.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    public static DynamicObject load(DynamicObject obj) {
        // Reads by type name and primary key, so tests check the stored state rather than the
        // object they hold.
        return DataStore.load(obj.getDynamicObjectType().getName(), obj.getPkValue());
    }

    public static Date date(String yyyyMMdd) {
        // The pattern is yyyy-MM-dd; for example, a string like "2024-03-01" is expected.
        return DateUtils.stringToDate(yyyyMMdd, "yyyy-MM-dd");
    }

    /** Opens a form with custom parameters from name/value pairs. */
    public static FormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        for (int i = 0; i + 1 < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.open(p);
    }

    /** Opens a stored bill. */
    public static FormView bill(DynamicObject obj) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(obj.getDynamicObjectType().getName());
        // Setting the primary key makes the bill open on that stored record.
        p.setPkId(obj.getPkValue());
        return FormView.open(p);
    }

    /** Opens an entity's list. */
    public static ListView list(String entity) {
        ListShowParameter p = new ListShowParameter();
        // Lists take the entity through setBillFormId, not setFormId.
        p.setBillFormId(entity);
        return FormView.open(p);
    }
}
