/*
 * Posts amounts to a credit limit: the head and every entry row (entry_org, entry_type, entry_mult)
 * that covers an org and credit type move by the same signed amount, into the pre-occupied amount
 * for a pre-occupation, else into the used amount, and their available amounts follow. Also runs
 * the guarded head and record updates that the service batches.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度金额处理
 */
public class CreditLimitAmtHelper {

    /**
     * 处理单头金额：可用 = 总额度 - 占用 - 预占
     */
    public static void dealHeadAmt(DynamicObject limit, boolean isPre, BigDecimal amt) {
        String field = isPre ? "preamt" : "useamt";
        limit.set(field, limit.getBigDecimal(field).add(amt));
        limit.set("avaramt", limit.getBigDecimal("totalamt").subtract(limit.getBigDecimal("useamt"))
                .subtract(limit.getBigDecimal("preamt")));
    }

    /**
     * 处理组织共享分录
     */
    public static void dealOrgEntryAmt(DynamicObject limit, Long orgId, boolean isPre, BigDecimal amt) {
        String orgShareType = limit.getString("orgsharetype");
        for (DynamicObject entry : limit.getDynamicObjectCollection("entry_org")) {
            Set<Long> orgIds = CreditLimitHelper.getCollIds(entry.getDynamicObjectCollection("o_org"));
            if (CreditlimitHelper.checkMultOrg(orgIds, orgId, orgShareType)) {
                dealEntryAmt(entry, "o_", isPre, amt);
            }
        }
    }

    /**
     * 处理类别共享分录
     */
    public static void dealTypeEntryAmt(DynamicObject limit, Long typeId, boolean isPre, BigDecimal amt) {
        for (DynamicObject entry : limit.getDynamicObjectCollection("entry_type")) {
            Set<Long> typeIds = CreditLimitHelper.getCollIds(entry.getDynamicObjectCollection("t_credittype"));
            if (typeIds.contains(typeId)) {
                dealEntryAmt(entry, "t_", isPre, amt);
            }
        }
    }

    /**
     * 处理混合共享分录（组织 + 类别）
     */
    public static void dealMultEntryAmt(DynamicObject limit, Long typeId, Long orgId, boolean isPre, BigDecimal amt) {
        String orgShareType = limit.getString("orgsharetype");
        for (DynamicObject entry : limit.getDynamicObjectCollection("entry_mult")) {
            Set<Long> orgIds = CreditLimitHelper.getCollIds(entry.getDynamicObjectCollection("m_org"));
            Set<Long> typeIds = CreditLimitHelper.getCollIds(entry.getDynamicObjectCollection("m_credittype"));
            if (typeIds.contains(typeId) && CreditlimitHelper.checkMultOrg(orgIds, orgId, orgShareType)) {
                dealEntryAmt(entry, "m_", isPre, amt);
            }
        }
    }

    // 分录金额：可用 = 总额度 + 限额 - 占用 - 预占
    private static void dealEntryAmt(DynamicObject entry, String prefix, boolean isPre, BigDecimal amt) {
        String field = prefix + (isPre ? "preamt" : "useamt");
        entry.set(field, entry.getBigDecimal(field).add(amt));
        updateEntryAvarAmt(entry, prefix);
    }

    static void updateEntryAvarAmt(DynamicObject entry, String prefix) {
        BigDecimal amt = entry.getBigDecimal(prefix + "totalamt");
        // 混合共享分录没有限额
        if (!"m_".equals(prefix)) {
            amt = amt.add(entry.getBigDecimal(prefix + "singleamt"));
        }
        entry.set(prefix + "avaramt", amt.subtract(entry.getBigDecimal(prefix + "useamt"))
                .subtract(entry.getBigDecimal(prefix + "preamt")));
    }

    /**
     * 批量更新单头可用额度和占用单返还金额
     *
     * @param headRows 新可用额度, 额度id, 原可用额度
     * @param useRows  返还金额, 占用单id, 返还金额, 实际占用金额
     */
    public static void batchUpdateHeadAmt(List<Object[]> headRows, List<Object[]> useRows) {
        if (EmptyUtil.isNoEmpty(headRows)) {
            DB.executeBatch(DBRouteConst.TMC, "UPDATE T_CFM_CREDITLIMIT SET FAVARAMT=? WHERE FID=? AND FAVARAMT=?", headRows);
        }
        if (EmptyUtil.isNoEmpty(useRows)) {
            DB.executeBatch(DBRouteConst.TMC, "UPDATE T_CFM_CREDITUSE SET FRETURNAMT=? WHERE FID=? AND FRETURNAMT=? AND FREALAMT=?", useRows);
        }
    }

    /**
     * 金额小于0时取0
     */
    public static BigDecimal getAmountLessZero(BigDecimal amt) {
        return amt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : amt;
    }
}
