/*
 * Plug-in of operation credituseamtupdate on cfm_creditlimit: recomputes each limit's used,
 * pre-occupied and available amounts, head and entry rows, from its audited occupation records
 * (cfm_credituse), and saves the limits.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.helper.CreditLimitBusinessHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * Rebuilds each limit's amounts from scratch. It first zeroes the used and pre-occupied amounts on
 * the head and on every entry row, then recomputes the available amounts. It then replays every
 * audited occupation record of the limit through handleCreditLimtByType. All limits are saved
 * together at the end. Because the replay always starts from zero, the head totals come out as the
 * sums that checkCreditUseTotal compares against the same records.
 */
public class CreditUseAmtUpdateService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject limit : dataEntitys) {
            // 清空占用、预占金额
            limit.set("useamt", BigDecimal.ZERO);
            limit.set("preamt", BigDecimal.ZERO);
            clearEntryAmt(limit.getDynamicObjectCollection("entry_org"), "o_");
            clearEntryAmt(limit.getDynamicObjectCollection("entry_type"), "t_");
            clearEntryAmt(limit.getDynamicObjectCollection("entry_mult"), "m_");
            // Needed before the replay: posting recomputes available amounts only on rows a record
            // matches, so rows no record touches would otherwise keep stale available amounts.
            CreditLimitBusinessHelper.updateAmount(limit);

            // 按已审核的占用记录重新计算：有预占金额的记为预占，否则记为占用
            DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "org,credittype,realamt,preamount",
                    new QFilter[]{new QFilter("creditlimit", "=", limit.getLong("id"))
                            .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
            for (DynamicObject creditUse : creditUses) {
                // A record with preamount above zero counts as pre-occupied, otherwise as used,
                // and realamt is posted either way; e.g. preamount 500 with realamt 500 adds 500
                // to preamt. checkCreditUseTotal uses the same rule.
                boolean isPre = creditUse.getBigDecimal("preamount").compareTo(BigDecimal.ZERO) > 0;
                CreditLimitHelper.handleCreditLimtByType(limit, creditUse, creditUse.getBigDecimal("realamt"), isPre);
            }
        }
        // One save for all limits, after every limit has been rebuilt in memory.
        SaveServiceHelper.save(dataEntitys);
    }

    private static void clearEntryAmt(DynamicObjectCollection entries, String prefix) {
        for (DynamicObject entry : entries) {
            entry.set(prefix + "useamt", BigDecimal.ZERO);
            entry.set(prefix + "preamt", BigDecimal.ZERO);
        }
    }
}
