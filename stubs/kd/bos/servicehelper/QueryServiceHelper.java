/*
 * Stand-in for the platform's query service: flat rows of the fields asked for, a reference
 * given as its id (0 when empty).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    private static List<Map<String, Object>> rows(String entity, String fields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject stored : DataStore.find(entity, filters)) {
            Map<String, Object> row = new HashMap<>();
            for (String field : fields.split(",")) {
                row.put(field.trim(), stored.getFlat(field.trim()));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Object> row : rows(entity, fields, filters)) {
            DynamicObject object = result.addNew();
            row.forEach(object::set);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey and orderBy arguments are ignored, so rows come in store order, unlike the
     * platform, which sorts the data set by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(rows(entity, fields, filters));
    }
}
