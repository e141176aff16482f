/*
 * Recomputes the available amounts of a credit limit on save: the head from its total, used and
 * pre-occupied amounts, and each entry row from its own total, single, used and pre-occupied ones.
 */
package kd.tmc.creditm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 授信额度业务处理
 */
public class CreditLimitBusinessHelper {

    /**
     * 更新可用额度
     */
    public static void updateAmount(DynamicObject limit) {
        limit.set("avaramt", limit.getBigDecimal("totalamt").subtract(limit.getBigDecimal("useamt"))
                .subtract(limit.getBigDecimal("preamt")));
        for (DynamicObject entry : limit.getDynamicObjectCollection("entry_org")) {
            CreditLimitAmtHelper.updateEntryAvarAmt(entry, "o_");
        }
        for (DynamicObject entry : limit.getDynamicObjectCollection("entry_type")) {
            CreditLimitAmtHelper.updateEntryAvarAmt(entry, "t_");
        }
        for (DynamicObject entry : limit.getDynamicObjectCollection("entry_mult")) {
            CreditLimitAmtHelper.updateEntryAvarAmt(entry, "m_");
        }
    }
}
