/*
 * Stand-in for the platform's org service: the org tree is kept by each bos_org's parent.
 */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * Whether parentOrgId lies above orgId in the org tree (the view type is not kept apart).
     */
    public static boolean isParentOrg(String viewType, Long parentOrgId, Long orgId) {
        DynamicObject org = DataStore.load("bos_org", orgId);
        while (org != null) {
            org = org.getDynamicObject("parent");
            if (org != null && org.getLong("id") == parentOrgId) {
                return true;
            }
        }
        return false;
    }
}
