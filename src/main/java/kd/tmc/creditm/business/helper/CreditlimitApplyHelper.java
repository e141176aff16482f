/*
 * Supports credit limit application bills: it finds applications still in process for a limit,
 * reports which of them block a new application, and applies a change-type application to its
 * limit. Applying a change overwrites the limit's header fields and rebuilds its three entry
 * tables from the bill, then writes the total-amount difference back to the financing framework.
 * It also records a change history snapshot and saves limits before running the usage-amount
 * update operation on them. Both queries share one filter that drops bills in the "notInProcess"
 * status scene and can exclude the bill being checked.
 */
package kd.tmc.creditm.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.BillStatusHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资额度申请的辅助类
 */
public class CreditlimitApplyHelper {

    /**
     * 某一个额度处理中的申请单，只取一个
     * @param limitId 额度Id
     * @param applyId 额度申请单id
     * @return 额度申请单
     */
    public static DynamicObject getCreditLimitApplyBill(long limitId, long applyId) {
        // queryOne yields a single row even when several bills match, so the result identifies one
        // processing bill, not all of them.
        return QueryServiceHelper.queryOne("creditm_apply", "billno,applytype,org",
                new QFilter[]{getApplyFilter(limitId,applyId)});
    }

    /**
     * 某一个额度申请单集合
     * @param limitId 额度Id
     * @param applyId 额度申请单id
     * @return 额度申请单集合
     */
    public static DynamicObjectCollection getCreditLimitApplyBillList(long limitId, long applyId) {
        return QueryServiceHelper.query("creditm_apply", "billno,applytype,org",
                new QFilter[]{getApplyFilter(limitId,applyId)});
    }

    /**
     * 过滤执行中的额度申请单
     * @param limitId 额度Id
     * @param applyId 申请单id
     * @return QFilter
     */
    private static QFilter getApplyFilter(long limitId,long applyId){
        // A bill counts as processing when its status is not in this configured scene list for
        // creditm_apply.
        List<String> notInProcessStatus = BillStatusHelper.getCustomSceneStatusList("notInProcess", "creditm_apply");

        QFilter filter = new QFilter("creditlimit", "=", limitId).and("billstatus", "not in", notInProcessStatus);
        // A zero applyId, as on a bill not yet saved, adds no condition; otherwise the bill itself
        // is excluded so it never conflicts with itself.
        if (EmptyUtil.isNoEmpty(applyId)) {
            filter.and("id", "!=", applyId);
        }
        return filter;
    }

    /**
     * 保存历史版本数据
     *
     * @param applyBill 融资额度申请单
     * @param limit 额度
     */
    public static void saveHistoryVersion(DynamicObject applyBill, DynamicObject limit) {
        // sourcebillids is detached before the snapshot and put back afterwards, so the history
        // record omits it while the caller's limit ends up with its original source bill list.
        DynamicObjectCollection srcBills = limit.getDynamicObjectCollection("sourcebillids");
        limit.set("sourcebillids", null);
        BillChangeHistoryHelper.addChangeHistory((Long) applyBill.getPkValue(), "creditm_apply", applyBill.getString("billno"),
        		applyBill.getString("comment"), "SX", limit);
        limit.set("sourcebillids", srcBills);
    }

    /**
     * 调整额度依旧的过帐处理逻辑改变
     * @param applyBill 申请单
     * @param limit 额度
     * @param applyType 申请类型
     */
    public static void creditmApplyChange(DynamicObject applyBill,DynamicObject limit, String applyType){
        if (!CreditmApplyTypeEnum.isChange(applyType)){
            return;
        }

        // The old total is read before it is overwritten below; the framework later receives new
        // minus old, e.g. 1000 raised to 1500 writes back +500.
        BigDecimal totalAmt = limit.getBigDecimal("totalamt");
        // 调整后 融资总额度
        limit.set("contractno",applyBill.getString("contractno"));
        limit.set("totalamt",applyBill.getString("totalamt"));
        limit.set("credittype",applyBill.getDynamicObject("credittype"));
        limit.set("startdate",applyBill.getDate("startdate"));
        limit.set("enddate",applyBill.getDate("enddate"));
        limit.set("guartype",applyBill.getString("guartype"));
        limit.set("isgrouplimit",applyBill.getBoolean("isgrouplimit"));
        limit.set("orgsharetype",applyBill.getString("orgsharetype"));

        // Each entry table is cleared and rebuilt from the bill, so rows removed on the bill also
        // disappear from the limit.
        entryOrgChange(applyBill,limit,true);
        entryOrgChange(applyBill,limit,false);
        entryMultChange(applyBill,limit);

        DynamicObject frameWork = limit.getDynamicObject("framework");
        // Limits without a financing framework stop here, after their own fields are updated.
        if (EmptyUtil.isEmpty(frameWork)){
            return;
        }
        // 更新融资框架额度可用金额
        CreditFrameworkHelper.creditWriteBackFrame(frameWork.getLong("id"), limit.getDynamicObject("org").getLong("id"),
                limit.getDynamicObject("credittype").getLong("id"),
                applyBill.getBigDecimal("totalamt").subtract(totalAmt));
    }


    // 多企业多主体数据覆盖
    private static void entryMultChange(DynamicObject applyBill, DynamicObject limit) {
        DynamicObjectCollection limitEntrys = limit.getDynamicObjectCollection("entry_mult");
        DynamicObjectCollection applyEntrys = applyBill.getDynamicObjectCollection("entry_mult");
        // Clearing first makes the limit's multi entries mirror the bill exactly; m_org and
        // m_credittype are multi-select base data copied row by row.
        limitEntrys.clear();
        for (DynamicObject applyEntry : applyEntrys) {
            DynamicObject entry = limitEntrys.addNew();
            CreditlimitHelper.setMultEntryVal(applyEntry,entry,"m_org");
            CreditlimitHelper.setMultEntryVal(applyEntry,entry,"m_credittype");
            entry.set("m_totalamt",applyEntry.getBigDecimal("m_totalamt"));
        }
    }

    /**
     * 企业多企业单主体 或 单企业多主体的数据覆盖
     * @param applyBill 申请单
     * @param limit     额度
     * @param isOrg     true:多企业单主体
     */
    public static void entryOrgChange(DynamicObject applyBill, DynamicObject limit,boolean isOrg) {

        // true selects the org split table with o_ fields, false the credit type split table with
        // t_ fields.
        String entryField = isOrg ? "entry_org" : "entry_type";

        DynamicObjectCollection limitEntrys = limit.getDynamicObjectCollection(entryField);
        DynamicObjectCollection applyEntrys = applyBill.getDynamicObjectCollection(entryField);
        limitEntrys.clear();
        for (DynamicObject applyEntry : applyEntrys) {
            DynamicObject entry = limitEntrys.addNew();
            CreditlimitHelper.setMultEntryVal(applyEntry,entry,isOrg? "o_org" : "t_credittype");
            // The bill row's id and pid are copied, so the rebuilt limit rows carry the same
            // identifiers as the bill rows.
            entry.set("id",applyEntry.getLong("id"));
            entry.set("pid",applyEntry.getLong("pid"));
            String field = isOrg ? "o_totalamt" : "t_totalamt";
            entry.set(field,applyEntry.getBigDecimal(field));

            BigDecimal amount = applyEntry.getBigDecimal(field);

            field = isOrg ? "o_singleamt" : "t_singleamt";
            entry.set(field,applyEntry.getBigDecimal(field));

            // Available amount is set to total plus single amount, e.g. o_totalamt 800 and
            // o_singleamt 200 give o_avaramt 1000.
            amount = amount.add(applyEntry.getBigDecimal(field));

            field = isOrg ? "o_avaramt" : "t_avaramt";
            entry.set(field,amount);

        }
    }

    /**
     * 更新额度
     * @param limits 额度
     */
    public static void updateLimits(List<DynamicObject> limits){
        if (EmptyUtil.isEmpty(limits)){
            return;
        }
        // Limits are saved first so the credituseamtupdate operation runs against the persisted
        // values.
        SaveServiceHelper.save(limits.toArray(new DynamicObject[0]));
        Object[] limitIds = limits.stream().map(o -> o.getLong("id")).toArray();
        TmcOperateServiceHelper.execOperate("credituseamtupdate", "cfm_creditlimit",
                limitIds, OperateOption.create());
    }

    /**
     * 校验是否存在处理中的额度申请单
     * @param applyBill 申请单
     * @return 冲突的申请单编号，无则为空
     */
    public static String validateExistApplyBill(DynamicObject applyBill) {
        DynamicObject limit = applyBill.getDynamicObject("creditlimit");
        DynamicObject org = applyBill.getDynamicObject("org");
        // Without both an org and a limit nothing can conflict, and the empty string means no
        // conflict.
        if (EmptyUtil.isAnyoneEmpty(new Object[]{org, limit})) {
            return "";
        }
        DynamicObjectCollection applyBillList = getCreditLimitApplyBillList(limit.getLong("id"),
                applyBill.getLong("id"));
        // 存在变更申请单时，其他申请均不可进行
        String changeBillNos = applyBillList.stream()
                .filter(o -> CreditmApplyTypeEnum.isChange(o.getString("applytype"))).map(o -> o.getString("billno"))
                .collect(Collectors.joining(","));
        // Any processing change application blocks every type of new application; their bill
        // numbers are returned comma-joined.
        if (EmptyUtil.isNoEmpty(changeBillNos)) {
            return changeBillNos;
        }
        // Adjust and join applications conflict only with other adjust or join applications of the
        // same org.
        if (CreditmApplyTypeEnum.isAdjustAndJoin(applyBill.getString("applytype"))) {
            return applyBillList.stream()
                    .filter(o -> CreditmApplyTypeEnum.isAdjustAndJoin(o.getString("applytype"))
                    && org.getLong("id") == o.getLong("org")).map(o -> o.getString("billno"))
                    .collect(Collectors.joining(","));
        }
        // Renewals conflict with any other processing renewal on the limit, whatever its org.
        if (CreditmApplyTypeEnum.isRenewal(applyBill.getString("applytype"))) {
            return applyBillList.stream()
                    .filter(o -> CreditmApplyTypeEnum.isRenewal(o.getString("applytype")))
                    .map(o -> o.getString("billno")).collect(Collectors.joining(","));
        }
        // A change application conflicts with every other processing application on the limit;
        // only reached when none of them is a change.
        if (CreditmApplyTypeEnum.isChange(applyBill.getString("applytype"))) {
            return applyBillList.stream().map(o -> o.getString("billno"))
                    .collect(Collectors.joining(","));
        }
        // Other application types pass once no change application is in process.
        return "";
    }

}
