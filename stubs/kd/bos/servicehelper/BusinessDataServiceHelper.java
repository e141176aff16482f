/*
 * Stand-in for the platform's business data service: whole objects loaded from the store (the
 * field list is not needed, every field is loaded).
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }
}
