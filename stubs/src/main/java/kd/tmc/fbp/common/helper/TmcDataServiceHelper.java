// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    public static boolean exists(Object pk, String entity) {
        return QueryServiceHelper.exists(entity, pk);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, select, filters);
    }

    /** One page (pageIndex from 0) of the objects in order. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int pageIndex,
            int pageSize) {
        DynamicObject[] all = BusinessDataServiceHelper.load(entity, select, filters, orderBy);
        int from = Math.min(all.length, pageIndex * pageSize);
        return java.util.Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, select);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, select, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, select, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return BusinessDataServiceHelper.loadFromCache(pks, entity);
    }

    public static int count(String entity, QFilter[] filters) {
        return QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1).size();
    }

    public static Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    /** A new multi-basedata value of the bill's property: one row a value, its fbasedataid the value. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection generateMultiPropValue(DynamicObject bill,
            String prop, DynamicObject[] values) {
        kd.bos.dataentity.entity.DynamicObjectCollection old = bill.getDynamicObjectCollection(prop);
        kd.bos.dataentity.entity.DynamicObjectCollection rows =
                new kd.bos.dataentity.entity.DynamicObjectCollection(old.getDynamicObjectType(), bill);
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
