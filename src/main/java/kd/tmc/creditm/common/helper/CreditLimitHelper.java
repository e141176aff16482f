/*
 * Common helpers for credit limits (cfm_creditlimit) and their occupation records (cfm_credituse):
 * status and legality checks of a limit for a bean, what an org and credit type may still take,
 * over-use checks after posting, look-ups and clean-up of occupation records, the record-total
 * check, repeated-return detection, merged limits (target, sources, copied records), guarantee use
 * and the ids of multi-select base data.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度帮助类
 */
public class CreditLimitHelper {

    /**
     * Collects the checks and look-ups around occupying a credit limit. A limit is first checked
     * for status, then against a CreditLimitUseBean for org, credit type and term. What may still
     * be taken is the smallest available amount among the head and the covering entry rows, plus
     * any pre-occupation being released; that amount is keyed as org id + limit id + type id by
     * getPreAmountMap and read back by getCreditLimitAvarAmt. Posting goes through
     * handleCreditLimtByType into CreditLimitAmtHelper, after which checkCreditLimitAmt looks for
     * negative available amounts. Merged limits find their sources through sourcebillids, and
     * mergedCreditSubmit copies audited records onto the merge target.
     */
    private static final String PROJECT = "tmc-creditm-common";

    // 占用记录的字段（复制合并授信的占用记录时使用）
    private static final String[] USE_FIELDS = {"billno", "sourcebillno", "sourcetype", "sourcename", "ctrltype",
            "amount", "preamount", "realamt", "returnamt", "bizamount", "bizcreditamount", "creditratio", "creditrate",
            "totalamt", "avaramt", "isrelease", "sourcebillid", "sourcebillentryid", "creator", "modifier",
            "startdate", "enddate", "createtime", "operatetime", "modifytime",
            "org", "currency", "bizcurrency", "credittype", "billstatus"};
    /**
     * Return entry fields copied onto each copy's returnentry rows. The creditlimit and iscopy
     * fields are deliberately missing from both lists because the copy sets them itself.
     */
    private static final String[] RETURN_FIELDS = {"e_billtype", "e_returnid", "e_bizbillid", "e_creator", "e_amount",
            "e_bizamount", "e_bizreturnamt", "e_returntime", "e_operatetime"};

    /**
     * 额度单状态：未审核或已关闭时返回提示，否则为空
     */
    public static String checkStatus(DynamicObject limit) {
        // The status test comes first, so a limit that is both unaudited and closed reports the
        // not-audited message. The empty string at the end means the limit passed.
        if (!BillStatusEnum.isAudit(limit.getString("status"))) {
            return CreditmBusResourceEnum.CreditmApplySubmitValidator_11.loadKDString(limit.getString("number"));
        }
        if (limit.getBoolean("isclose")) {
            return CreditmBusResourceEnum.CreditmApplySubmitValidator_12.loadKDString(limit.getString("number"));
        }
        return "";
    }

    /**
     * 额度单状态校验，不通过时抛出异常
     *
     * @param limitNo       传入的额度单编号
     * @param limit         额度单（合并时为合并后的额度单）
     * @param isMergeTarget 是否合并后的额度单
     */
    public static void checkCreditLimitStatus(String limitNo, DynamicObject limit, boolean isMergeTarget) {
        // For a merge target the message names the target's own number; otherwise it names the
        // number the caller passed in.
        String number = isMergeTarget ? limit.getString("number") : limitNo;
        if (!BillStatusEnum.isAudit(limit.getString("status"))) {
            throw new KDBizException(CreditmBusResourceEnum.CreditmApplySubmitValidator_11.loadKDString(number));
        }
        if (limit.getBoolean("isclose")) {
            throw new KDBizException(CreditmBusResourceEnum.CreditmApplySubmitValidator_12.loadKDString(number));
        }
    }

    /**
     * 必填参数校验，返回未赋值的参数名
     */
    public static String checkBean(CreditLimitUseBean useBean) {
        // Returns the unset parameter names joined by commas, e.g. "orgId,currencyId", or an empty
        // string when all are set. A credit type is not required, and bizAmt is only checked for
        // null.
        List<String> names = new ArrayList<>();
        if (EmptyUtil.isEmpty(useBean.getCreditLimitId())) {
            names.add("creditLimitId");
        }
        if (EmptyUtil.isEmpty(useBean.getOrgId())) {
            names.add("orgId");
        }
        if (EmptyUtil.isEmpty(useBean.getCurrencyId())) {
            names.add("currencyId");
        }
        if (useBean.getBizAmt() == null) {
            names.add("bizAmt");
        }
        return String.join(",", names);
    }

    /**
     * 校验额度单能否被当前业务使用：状态、组织、授信类别、期限
     */
    public static void checkCreditLimitLegal(CreditLimitUseBean useBean, DynamicObject limit) {
        String number = limit.getString("number");
        // Passing false makes any status message use this limit's own number.
        checkCreditLimitStatus(number, limit, false);

        // 组织：有组织共享分录时按分录判断，否则为授信主体或其下级（向下共享）
        Long orgId = useBean.getOrgId();
        String orgShareType = limit.getString("orgsharetype");
        DynamicObjectCollection orgEntries = limit.getDynamicObjectCollection("entry_org");
        boolean orgCovered;
        // With org entry rows, the orgs of all rows are pooled into one set and tested at once;
        // with none, only the limit's own org is tested.
        if (EmptyUtil.isNoEmpty(orgEntries)) {
            orgCovered = CreditlimitHelper.checkMultOrg(getMultiPorpIds(orgEntries, "o_org"), orgId, orgShareType);
        } else {
            orgCovered = isLimitOrgCovered(limit, orgId, orgShareType);
        }
        if (!orgCovered) {
            throw new KDBizException(ResManager.loadKDString("当前组织不在授信额度单[%s]的共享范围内。", "CreditLimitHelper_0", PROJECT,
                    new Object[]{number}));
        }

        // 授信类别
        DynamicObjectCollection typeEntries = limit.getDynamicObjectCollection("entry_type");
        Long typeId = useBean.getCreditTypeId();
        // The type test is skipped when the limit has no type rows or the bean has no type.
        if (EmptyUtil.isNoEmpty(typeEntries) && EmptyUtil.isNoEmpty(typeId)
                && !getMultiPorpIds(typeEntries, "t_credittype").contains(typeId)) {
            throw new KDBizException(ResManager.loadKDString("授信类别不在授信额度单[%s]的类别共享范围内。", "CreditLimitHelper_1", PROJECT,
                    new Object[]{number}));
        }

        // 期限
        Date startDate = limit.getDate("startdate");
        Date endDate = limit.getDate("enddate");
        // A bound is skipped when either side lacks a date. Example: a limit running 2026-01-01 to
        // 2027-12-31 rejects business ending 2028-03-31, because its end date is before the
        // business end date.
        if ((startDate != null && useBean.getStartDate() != null && startDate.compareTo(useBean.getStartDate()) > 0)
                || (endDate != null && useBean.getEndDate() != null && endDate.compareTo(useBean.getEndDate()) < 0)) {
            throw new KDBizException(ResManager.loadKDString("业务期限不在授信额度单[%s]的授信期限内。", "CreditLimitHelper_2", PROJECT,
                    new Object[]{number}));
        }
    }

    /**
     * 无组织共享分录时的共享范围：授信主体，向下共享时还有其下级组织
     */
    private static boolean isLimitOrgCovered(DynamicObject limit, Long orgId, String orgShareType) {
        // A null org is never covered. A limit without org rows therefore rejects a bean that
        // carries no org.
        return orgId != null && CreditlimitHelper.checkMultOrg(Collections.singleton(limit.getLong("org")), orgId, orgShareType);
    }

    /**
     * 获取单据的授信占用记录
     */
    public static DynamicObject getCreditUseBill(Long billId, String sourceType, Long entryId) {
        // An empty bill id gives null without a query. The entry and source type filters apply
        // only when given, and when several records match, the first one load returns is used.
        if (EmptyUtil.isEmpty(billId)) {
            return null;
        }
        QFilter filter = new QFilter("sourcebillid", "=", billId);
        if (EmptyUtil.isNoEmpty(entryId)) {
            filter.and("sourcebillentryid", "=", entryId);
        }
        if (EmptyUtil.isNoEmpty(sourceType)) {
            filter.and("sourcetype", "=", sourceType);
        }
        DynamicObject[] creditUses = BusinessDataServiceHelper.load("cfm_credituse", "", new QFilter[]{filter});
        return creditUses.length > 0 ? creditUses[0] : null;
    }

    /**
     * 组织 + 授信类别的可用额度：单头与覆盖该组织、类别的各分录可用额度取小，再加上amtMap中的金额
     *
     * @param amtMap key：组织id + 额度id + 类别id
     */
    public static BigDecimal getCreditLimitAvarAmt(DynamicObject limit, Long creditTypeId, Long orgId, Map<String, BigDecimal> amtMap) {
        // Starts from the head's available amount and can only shrink through min. Example: head
        // 7000, a covering org row at 5000 and a covering type row at 6000 give 5000.
        BigDecimal avarAmt = limit.getBigDecimal("avaramt");
        String orgShareType = limit.getString("orgsharetype");
        boolean hasType = EmptyUtil.isNoEmpty(creditTypeId);

        // 组织共享分录，不在分录范围内的组织可用为0；无分录时按授信主体及共享方式判断
        DynamicObjectCollection orgEntries = limit.getDynamicObjectCollection("entry_org");
        // Coverage starts true only when there are no org rows and the limit's own org covers the
        // org; otherwise any covering row sets it.
        boolean orgCovered = orgEntries.isEmpty() && isLimitOrgCovered(limit, orgId, orgShareType);
        for (DynamicObject entry : orgEntries) {
            if (CreditlimitHelper.checkMultOrg(getCollIds(entry.getDynamicObjectCollection("o_org")), orgId, orgShareType)) {
                orgCovered = true;
                avarAmt = avarAmt.min(entry.getBigDecimal("o_avaramt"));
            }
        }
        // 类别共享分录，不在分录范围内的类别可用为0
        DynamicObjectCollection typeEntries = limit.getDynamicObjectCollection("entry_type");
        // The type counts as covered when the limit has no type rows or no type is given. Mixed
        // rows are consulted only when a type is given.
        boolean typeCovered = typeEntries.isEmpty() || !hasType;
        if (hasType) {
            for (DynamicObject entry : typeEntries) {
                if (getCollIds(entry.getDynamicObjectCollection("t_credittype")).contains(creditTypeId)) {
                    typeCovered = true;
                    avarAmt = avarAmt.min(entry.getBigDecimal("t_avaramt"));
                }
            }
            // 混合共享分录
            for (DynamicObject entry : limit.getDynamicObjectCollection("entry_mult")) {
                if (getCollIds(entry.getDynamicObjectCollection("m_credittype")).contains(creditTypeId)
                        && CreditlimitHelper.checkMultOrg(getCollIds(entry.getDynamicObjectCollection("m_org")), orgId, orgShareType)) {
                    avarAmt = avarAmt.min(entry.getBigDecimal("m_avaramt"));
                }
            }
        }
        // The zeroing happens before the map amount is added, so an uncovered org or type still
        // receives the released pre-occupation amount.
        if (!orgCovered || !typeCovered) {
            avarAmt = BigDecimal.ZERO;
        }

        if (amtMap != null) {
            // Ids are concatenated with no separator, the same way getPreAmountMap builds its
            // keys. Example: org 11, limit 22, type 33 gives "112233"; without a type the key is
            // "1122".
            String key = String.valueOf(orgId) + limit.getLong("id") + (hasType ? String.valueOf(creditTypeId) : "");
            BigDecimal amt = amtMap.get(key);
            if (amt != null) {
                avarAmt = avarAmt.add(amt);
            }
        }
        return avarAmt;
    }

    /**
     * 源单的预占金额（本次占用时释放）
     */
    public static Map<String, BigDecimal> getPreAmountByCreditType(CreditLimitUseBean useBean) {
        if (EmptyUtil.isEmpty(useBean.getSourceBillId())) {
            // A bean with no source bill releases nothing, so an empty mutable map is returned.
            return new HashMap<>();
        }
        QFilter filter = new QFilter("sourcebillid", "=", useBean.getSourceBillId());
        return getPreAmountMap(filter);
    }

    /**
     * 单据的预占金额（本次占用时释放）
     */
    public static Map<String, BigDecimal> getPreAmountByBill(Long orgId, Long billId, String entityName) {
        // Matches records by source type and bill id; a given org narrows the match to that org's
        // records.
        QFilter filter = getFilter(entityName, billId);
        if (EmptyUtil.isNoEmpty(orgId)) {
            filter.and("org", "=", orgId);
        }
        return getPreAmountMap(filter);
    }

    // 已审核、未释放的预占记录，按 组织id + 额度id + 类别id 汇总实际占用金额
    private static Map<String, BigDecimal> getPreAmountMap(QFilter filter) {
        // The conditions are appended to the caller's filter object, so that filter is changed by
        // this call.
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("isrelease", "=", "0")
                .and("preamount", ">", BigDecimal.ZERO);
        Map<String, BigDecimal> preAmountMap = new HashMap<>();
        DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "org,creditlimit,credittype,realamt",
                new QFilter[]{filter});
        for (DynamicObject creditUse : creditUses) {
            long typeId = creditUse.getLong("credittype");
            // A type id of 0 leaves the type out of the key, and merge sums realamt when several
            // records share a key; e.g. records of 300 and 200 give 500.
            String key = String.valueOf(creditUse.getLong("org")) + creditUse.getLong("creditlimit") + (typeId == 0L ? "" : String.valueOf(typeId));
            preAmountMap.merge(key, creditUse.getBigDecimal("realamt"), BigDecimal::add);
        }
        return preAmountMap;
    }

    /**
     * 可使用的额度 = 可用额度 + 将释放的预占额度
     */
    public static BigDecimal getCanUseCreditLimitAmt(CreditLimitUseBean useBean, DynamicObject limit, Map<String, BigDecimal> preAmountMap) {
        return getCreditLimitAvarAmt(limit, useBean.getCreditTypeId(), useBean.getOrgId(), preAmountMap);
    }

    public static int getAmtPrecision(DynamicObject currency) {
        return currency.getInt("amtprecision");
    }

    public static String getMsg(Boolean preOccupy) {
        // A null flag is treated as an occupation, not a pre-occupation.
        return Boolean.TRUE.equals(preOccupy) ? ResManager.loadKDString("预占", "CreditLimitHelper_4", PROJECT)
                : ResManager.loadKDString("占用", "CreditLimitHelper_5", PROJECT);
    }

    /**
     * 授信部分占用：按可用额度算出占比
     */
    public static void creditPartUse(CreditLimitUseBean useBean, BigDecimal avaAmt, BigDecimal rate, DynamicObject currency) {
        // ratio = avaAmt * 100 / (bizAmt * rate), kept to 6 places and rounded down. Example:
        // avaAmt 3000, bizAmt 10000 and rate 1 give 30.000000. A non-positive avaAmt gives 0
        // without dividing; a zero bizAmt * rate with a positive avaAmt throws
        // ArithmeticException.
        BigDecimal ratio = BigDecimal.ZERO;
        if (avaAmt.compareTo(BigDecimal.ZERO) > 0) {
            ratio = avaAmt.multiply(Constants.ONE_HUNDRED).divide(useBean.getBizAmt().multiply(rate), 6, RoundingMode.DOWN);
        }
        useBean.setCreditRatio(ratio);
    }

    /**
     * 校验额度单金额，超用时返回提示
     */
    public static String checkCreditLimitAmt(DynamicObject limit) {
        // Only the first failing test is reported, in this order: negative head available amount,
        // total below used plus pre-occupied, then org, type and mixed rows.
        if (limit.getBigDecimal("avaramt").compareTo(BigDecimal.ZERO) < 0) {
            return CreditmBusResourceEnum.CreditLimitSaveValidator_11.loadKDString();
        }
        if (limit.getBigDecimal("totalamt").compareTo(limit.getBigDecimal("useamt").add(limit.getBigDecimal("preamt"))) < 0) {
            return CreditmBusResourceEnum.CreditLimitSaveValidator_0.loadKDString();
        }
        int row = entryLessZero(limit.getDynamicObjectCollection("entry_org"), "o_avaramt");
        if (row > 0) {
            return CreditmBusResourceEnum.CreditLimitSaveValidator_1.loadKDString(row);
        }
        row = entryLessZero(limit.getDynamicObjectCollection("entry_type"), "t_avaramt");
        if (row > 0) {
            return CreditmBusResourceEnum.CreditLimitSaveValidator_2.loadKDString(row);
        }
        row = entryLessZero(limit.getDynamicObjectCollection("entry_mult"), "m_avaramt");
        if (row > 0) {
            return CreditmBusResourceEnum.CreditLimitSaveValidator_3.loadKDString(row);
        }
        return "";
    }

    // 第一个可用额度小于0的行号，无则为0
    private static int entryLessZero(DynamicObjectCollection entries, String avarField) {
        // Row numbers are 1-based so that 0 can mean no negative row.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getBigDecimal(avarField).compareTo(BigDecimal.ZERO) < 0) {
                return i + 1;
            }
        }
        return 0;
    }

    public static QFilter getFilter(String entityName, Long billId) {
        return new QFilter("sourcetype", "=", entityName).and("sourcebillid", "=", billId);
    }

    /**
     * 取消占用时，删除同一源单分录的其他暂存占用记录
     */
    public static void delOldCreditUse(List<DynamicObject> creditUses) {
        for (DynamicObject creditUse : creditUses) {
            // For each record, deletes the saved-status records of the same source bill entry
            // other than the record itself; audited records are left alone. Each record causes one
            // delete.
            QFilter filter = getFilter(creditUse.getString("sourcetype"), creditUse.getLong("sourcebillid"))
                    .and("sourcebillentryid", "=", creditUse.getLong("sourcebillentryid"))
                    .and("billstatus", "=", BillStatusEnum.SAVE.getValue())
                    .and("id", "!=", creditUse.getPkValue());
            DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{filter});
        }
    }

    /**
     * 校验额度单的占用、预占金额与已审核占用记录的汇总是否一致，不一致时返回提示
     */
    public static String checkCreditUseTotal(List<Long> limitIds) {
        List<String> numbers = new ArrayList<>();
        for (Long limitId : limitIds) {
            DynamicObject limit = TmcDataServiceHelper.loadSingle(limitId, "cfm_creditlimit");
            // Limits are loaded and queried one at a time. Records split into pre-occupied and
            // used by the same preamount rule that CreditUseAmtUpdateService uses.
            DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "preamount,realamt",
                    new QFilter[]{new QFilter("creditlimit", "=", limitId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
            BigDecimal useAmt = BigDecimal.ZERO;
            BigDecimal preAmt = BigDecimal.ZERO;
            for (DynamicObject creditUse : creditUses) {
                if (creditUse.getBigDecimal("preamount").compareTo(BigDecimal.ZERO) > 0) {
                    preAmt = preAmt.add(creditUse.getBigDecimal("realamt"));
                } else {
                    useAmt = useAmt.add(creditUse.getBigDecimal("realamt"));
                }
            }
            // compareTo ignores scale, so 3000 and 3000.00 do not count as a mismatch. Every
            // mismatched number is collected and joined with "、" in one message.
            if (useAmt.compareTo(limit.getBigDecimal("useamt")) != 0 || preAmt.compareTo(limit.getBigDecimal("preamt")) != 0) {
                numbers.add(limit.getString("number"));
            }
        }
        if (numbers.isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("授信额度单[%s]的占用明细汇总与额度单不一致。", "CreditLimitHelper_6", PROJECT,
                new Object[]{String.join("、", numbers)});
    }

    /**
     * 判断是否重复返还：占用记录中已存在相同返还id和业务单id的返还分录时，返回业务单id
     */
    public static Long checkBillHasReturn(Map<Long, ReturnCreditLimitInfo> returnInfoMap, Long limitId, Set<Object> creditUseIds) {
        DynamicObject[] creditUses = BusinessDataServiceHelper.load("cfm_credituse", "returnentry",
                new QFilter[]{new QFilter("id", "in", creditUseIds)});
        for (ReturnCreditLimitInfo info : returnInfoMap.values()) {
            // Either id may stand in for the other, so a return that has only a bill id or only a
            // business id can still be matched; only when both are missing is the info skipped.
            Long returnId = EmptyUtil.isNoEmpty(info.getReturnBillId()) ? info.getReturnBillId() : info.getBizBillId();
            Long bizId = EmptyUtil.isNoEmpty(info.getBizBillId()) ? info.getBizBillId() : info.getReturnBillId();
            if (returnId == null) {
                continue;
            }
            for (DynamicObject creditUse : creditUses) {
                for (DynamicObject entry : creditUse.getDynamicObjectCollection("returnentry")) {
                    // The first entry matching both ids ends the search and returns the business
                    // id; null means no repeat was found.
                    if (entry.getLong("e_returnid") == returnId && entry.getLong("e_bizbillid") == bizId) {
                        return bizId;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 按查询结果（id, creditlimit）加载完整的占用记录，每条记录只保留一次，去掉空的分组
     */
    public static List<Pair<DynamicObject, List<DynamicObject>>> checkRepeatCreditUses(List<Pair<DynamicObject, List<DynamicObject>>> creditPairs) {
        // The ids from all groups are gathered first so the full records load in one query.
        Set<Long> ids = new HashSet<>();
        for (Pair<DynamicObject, List<DynamicObject>> pair : creditPairs) {
            for (DynamicObject row : pair.getRight()) {
                ids.add(row.getLong("id"));
            }
        }
        Map<Long, DynamicObject> creditUseMap = new HashMap<>();
        if (!ids.isEmpty()) {
            for (DynamicObject creditUse : BusinessDataServiceHelper.load("cfm_credituse", "", new QFilter[]{new QFilter("id", "in", ids)})) {
                creditUseMap.put(creditUse.getLong("id"), creditUse);
            }
        }

        Set<Long> usedIds = new HashSet<>();
        List<Pair<DynamicObject, List<DynamicObject>>> result = new ArrayList<>(creditPairs.size());
        for (Pair<DynamicObject, List<DynamicObject>> pair : creditPairs) {
            List<DynamicObject> creditUses = new ArrayList<>();
            for (DynamicObject row : pair.getRight()) {
                long id = row.getLong("id");
                DynamicObject creditUse = creditUseMap.get(id);
                // The add fails for an id already placed, so a record listed under several groups
                // stays only in the first. Ids that did not load are dropped.
                if (creditUse != null && usedIds.add(id)) {
                    creditUses.add(creditUse);
                }
            }
            // Groups left with no records are dropped, so the result can be shorter than the
            // input.
            if (!creditUses.isEmpty()) {
                result.add(Pair.of(pair.getLeft(), creditUses));
            }
        }
        return result;
    }

    /**
     * 按占用记录的组织、类别处理额度单的分录和单头金额
     */
    public static void handleCreditLimtByType(DynamicObject limit, DynamicObject creditUse, BigDecimal amt, Boolean preOccupy) {
        // A null flag posts as used. The record's org and type choose the rows, and every chosen
        // row and the head move by the same signed amount, so a negative amt releases.
        boolean isPre = Boolean.TRUE.equals(preOccupy);
        long orgId = creditUse.getLong("org");
        long creditTypeId = creditUse.getLong("credittype");
        CreditLimitAmtHelper.dealOrgEntryAmt(limit, orgId, isPre, amt);
        CreditLimitAmtHelper.dealTypeEntryAmt(limit, creditTypeId, isPre, amt);
        CreditLimitAmtHelper.dealMultEntryAmt(limit, creditTypeId, orgId, isPre, amt);
        CreditLimitAmtHelper.dealHeadAmt(limit, isPre, amt);
    }

    /**
     * 合并后的额度单：sourcebillids 包含该额度单的合并新增额度单
     */
    public static DynamicObject getMergeTargetCredit(DynamicObject limit) {
        // Loads every merge-created limit and scans its source ids. The first one containing this
        // limit's id is returned; null means the limit was not merged.
        DynamicObject[] mergeLimits = BusinessDataServiceHelper.load("cfm_creditlimit", "",
                new QFilter[]{new QFilter("ismergenew", "=", true)});
        for (DynamicObject mergeLimit : mergeLimits) {
            if (getCollIds(mergeLimit.getDynamicObjectCollection("sourcebillids")).contains(limit.getLong("id"))) {
                return mergeLimit;
            }
        }
        return null;
    }

    /**
     * 合并前的源额度单
     */
    public static DynamicObject[] getMergeSrcCredit(DynamicObject limit) {
        Set<Long> srcIds = getCollIds(limit.getDynamicObjectCollection("sourcebillids"));
        // No source ids gives an empty array without querying.
        if (srcIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("cfm_creditlimit", "", new QFilter[]{new QFilter("id", "in", srcIds)});
    }

    /**
     * 合并授信提交：把源额度单已审核的占用记录复制到合并后的额度单
     */
    public static void mergedCreditSubmit(DynamicObject limit) {
        // Earlier copies on the target are deleted first, so a repeated submit does not duplicate
        // them.
        DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{
                new QFilter("creditlimit", "=", limit.getLong("id")).and("iscopy", "=", "1")});
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject srcLimit : getMergeSrcCredit(limit)) {
            DynamicObject[] creditUses = BusinessDataServiceHelper.load("cfm_credituse", "", new QFilter[]{
                    new QFilter("creditlimit", "=", srcLimit.getLong("id"))
                            .and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("iscopy", "=", "0")});
            for (DynamicObject creditUse : creditUses) {
                DynamicObject copy = TmcDataServiceHelper.newDynamicObject("cfm_credituse");
                for (String field : USE_FIELDS) {
                    copy.set(field, creditUse.get(field));
                }
                DynamicObjectCollection copyEntries = copy.getDynamicObjectCollection("returnentry");
                for (DynamicObject entry : creditUse.getDynamicObjectCollection("returnentry")) {
                    DynamicObject copyEntry = copyEntries.addNew();
                    for (String field : RETURN_FIELDS) {
                        copyEntry.set(field, entry.get(field));
                    }
                }
                // The copy is repointed at the merge target and flagged, which is what the delete
                // at the start of the next submit matches.
                copy.set("creditlimit", limit.getPkValue());
                copy.set("iscopy", true);
                copies.add(copy);
            }
        }
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 保存担保占用
     */
    public static void saveGuaranteeUse(DynamicObject[] limits) {
        for (DynamicObject limit : limits) {
            // Each limit's entry_surety rows are handed to GuaranteeUseHelper together with the
            // limit.
            GuaranteeUseHelper.saveGuaranteeUse(limit, limit.getDynamicObjectCollection("entry_surety"));
        }
    }

    /**
     * 分录中多选基础资料的id
     */
    public static Set<Long> getMultiPorpIds(DynamicObjectCollection entries, String mulField) {
        // Pools the ids of every row, so an id chosen on several rows appears once.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject entry : entries) {
            ids.addAll(getCollIds(entry.getDynamicObjectCollection(mulField)));
        }
        return ids;
    }

    /**
     * 多选基础资料的id
     */
    public static Set<Long> getCollIds(DynamicObjectCollection mul) {
        // Reads fbasedataid_id from each multi-select row; duplicate ids collapse in the set.
        return mul.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toSet());
    }
}
