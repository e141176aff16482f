/*
 * Stand-in for the guarantee module that the TMC foundation calls: a bill's guarantee use is kept
 * as gm_guaranteeuse records, one per surety row, and confirmed when the bill is confirmed.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class GuaranteeUseHelper {

    private GuaranteeUseHelper() {
    }

    /**
     * Replaces the bill's guarantee-use records by one for each surety row.
     */
    public static void saveGuaranteeUse(DynamicObject bill, List<DynamicObject> suretyRows) {
        DeleteServiceHelper.delete("gm_guaranteeuse", new QFilter("bizbillid", "=", bill.getPkValue()).toArray());
        for (DynamicObject row : suretyRows) {
            DynamicObject use = TmcDataServiceHelper.newDynamicObject("gm_guaranteeuse");
            use.set("bizentity", bill.getDataEntityType().getName());
            use.set("bizbillid", bill.getPkValue());
            use.set("contractno", row.getString("s_contractno"));
            use.set("amount", row.getBigDecimal("s_amount"));
            SaveServiceHelper.save(new DynamicObject[]{use});
        }
    }

    public static void confirmGuaranteeUse(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject[] uses = BusinessDataServiceHelper.load("gm_guaranteeuse", "isconfirm",
                    new QFilter("bizbillid", "=", bill.getPkValue()).toArray());
            for (DynamicObject use : uses) {
                use.set("isconfirm", true);
            }
            SaveServiceHelper.save(uses);
        }
    }
}
