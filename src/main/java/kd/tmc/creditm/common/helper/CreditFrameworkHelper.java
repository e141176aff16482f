/*
 * Writes a change of a limit's total back to its group framework (a cfm_creditlimit with
 * isframework): the difference is posted as used amount to the framework's head and to the rows
 * covering the limit's org and credit type, and the framework is saved.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 集团授信框架
 */
public class CreditFrameworkHelper {

    /**
     * 回写授信框架占用额度
     *
     * @param frameworkId  框架id
     * @param orgId        额度单授信主体
     * @param creditTypeId 额度单授信类别
     * @param diff         总额度差额
     */
    public static void creditWriteBackFrame(Long frameworkId, Long orgId, Long creditTypeId, BigDecimal diff) {
        DynamicObject framework = TmcDataServiceHelper.loadSingle(frameworkId, "cfm_creditlimit");
        CreditLimitAmtHelper.dealOrgEntryAmt(framework, orgId, false, diff);
        CreditLimitAmtHelper.dealTypeEntryAmt(framework, creditTypeId, false, diff);
        CreditLimitAmtHelper.dealMultEntryAmt(framework, creditTypeId, orgId, false, diff);
        CreditLimitAmtHelper.dealHeadAmt(framework, false, diff);
        SaveServiceHelper.save(new DynamicObject[]{framework});
    }
}
