/*
 * Stand-in for the TMC foundation's change history: each call stores a record
 * (tmc_billchangehistory) holding a copy of the bill as it is at that moment.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BillChangeHistoryHelper {

    private BillChangeHistoryHelper() {
    }

    public static void addChangeHistory(Long billId, String entity, String billno, String comment, String changeType, DynamicObject bill) {
        DynamicObject history = TmcDataServiceHelper.newDynamicObject("tmc_billchangehistory");
        history.set("billid", billId);
        history.set("billentity", entity);
        history.set("billno", billno);
        history.set("comment", comment);
        history.set("changetype", changeType);
        history.set("data", bill.copy(bill.getDataEntityType()));
        SaveServiceHelper.save(new DynamicObject[]{history});
    }
}
