/*
 * Stand-in for the platform's reference check: a key is referenced when a stored object of one of
 * the given entities holds it in a reference to the entity, or holds an object of the entity with
 * that key.
 */
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public final class BaseDataRefrenceHelper {

    private BaseDataRefrenceHelper() {
    }

    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entity, Object[] pks, Long orgId,
            List<String> refEntityKeys, Set<String> ignoreRefEntityKeys) {
        String table = EntityMetadataCache.getDataEntityType(entity).getTable();
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (Object pk : pks) {
            for (String refEntity : refEntityKeys) {
                for (DynamicObject stored : DataStore.find(refEntity, null)) {
                    for (DynamicProperty property : stored.getDataEntityType().getProperties().values()) {
                        boolean refers;
                        if (property.getKind() == DynamicProperty.Kind.REF) {
                            refers = !property.getRefEntity().startsWith("@")
                                    && table.equals(EntityMetadataCache.getDataEntityType(property.getRefEntity()).getTable())
                                    && DataStore.same(stored.getLong(property.getName()), pk);
                        } else {
                            Object held = stored.get(property.getName());
                            refers = held instanceof DynamicObject
                                    && table.equals(EntityMetadataCache.getDataEntityType(((DynamicObject) held).getDataEntityType().getName()).getTable())
                                    && DataStore.same(((DynamicObject) held).getPkValue(), pk);
                        }
                        if (refers) {
                            result.put(pk, new BaseDataCheckRefrenceResult(refEntity));
                        }
                    }
                }
            }
        }
        return result;
    }
}
