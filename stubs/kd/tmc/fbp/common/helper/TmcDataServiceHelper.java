/*
 * Stand-in for the TMC foundation's data service: loads and saves through the platform.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * The fields argument is ignored and the whole bill is loaded, whereas the platform's
     * loadSingle with a field list loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /**
     * The first bill that passes the filters, or null.
     */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, fields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, fields, filters)) {
            bills.put(bill.getPkValue(), bill);
        }
        return bills;
    }

    public static void save(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
