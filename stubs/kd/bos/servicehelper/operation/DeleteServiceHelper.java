/*
 * Stand-in for the platform's delete service: removes the stored objects that pass the filters.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject stored : DataStore.find(entity, filters)) {
            DataStore.delete(entity, stored.getPkValue());
            count++;
        }
        return count;
    }
}
