/*
 * Validation and calculation helpers for credit limits and their usage records. They decide
 * whether a source bill row still holds an unreturned usage on a limit, and check that the orgs
 * and credit types of audited, unreleased usages stay covered by a limit's entries. They also
 * detect repeated org/type combinations across multi entries, copy multi-select base data between
 * entries, recompute a usage's credit ratio after a surety append, and merge duplicate return
 * records. checkMultOrg is the shared org coverage rule: an org is covered when listed, or, under
 * down-share, when it sits below a listed org.
 */
package kd.tmc.creditm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 融资额度帮助类
 */
public class CreditlimitHelper {

    /**
     * 判断关联单据是否已完成授信使用过
     * @param creditLimitId 授信额度id
     * @param sourceBillId 源单id
     * @param sourceBillEntryId 源单分录id
     * @return true or false
     */
    public static boolean isExistBillCredituse(long creditLimitId, long sourceBillId, long sourceBillEntryId, String billStatus) {
        // Only an unreleased usage (isrelease "0") with the given status, source bill, source
        // entry and limit is considered.
        DynamicObject creditUse = TmcDataServiceHelper.loadSingle("cfm_credituse", "creditlimit,realamt,returnentry.e_amount", new QFilter[] {
                new QFilter("sourcebillid", "=", sourceBillId).and("creditlimit", "=", creditLimitId)
                        .and("sourcebillentryid", "=", sourceBillEntryId).and("billstatus", "=", billStatus)
                        .and("isrelease", "=", "0")});
        if (EmptyUtil.isEmpty(creditUse)) {
            return false;
        }

        BigDecimal realAmt = creditUse.getBigDecimal("realamt");
        // A usage without a real amount is treated as not used.
        if (EmptyUtil.isEmpty(realAmt)) {
            return false;
        }

        DynamicObject creditLimit = creditUse.getDynamicObject("creditlimit");
        // For non-circular limits a usage is finished once returns reach the real amount, e.g.
        // realamt 500 with returns 300 and 200 gives false; circular limits skip this and report
        // true.
        if (creditLimit != null && !CreditPropEnum.isCircle(creditLimit.getString("creditprop"))) {
            DynamicObjectCollection entrys = creditUse.getDynamicObjectCollection("returnentry");
            BigDecimal returnAmount = entrys.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (returnAmount.compareTo(realAmt) >= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获取额度
     *
     * @param limitId
     * @param entity
     * @param fields
     * @return
     */
    public static DynamicObject getCreditLimitBill(long limitId, String entity, String fields) {
        // Empty fields loads the whole entity instead of a field subset.
        if (EmptyUtil.isNoEmpty(fields)) {
            return TmcDataServiceHelper.loadSingle(limitId, entity, fields);
        }
        return TmcDataServiceHelper.loadSingle(limitId, entity);
    }

    /**
     * 保存时候校验一次是否存在融资占用，
     * 如果存在，则组织和融资类型只能是合并后的组织和类型
     * @param data entity
     */
    public static String checkExistOrgAndType(DynamicObject data, Set<Long> limitIds) {
        // 先校验 组织 融资类型都合理
        // The data sets are closed on every return.
        try (DataSet limitDs = QueryServiceHelper.queryDataSet("checkMergeEntry", "cfm_credituse", "org,credittype",
                new QFilter[]{new QFilter("creditlimit", "in", limitIds)
                        .and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).and("isrelease", "=", "0")}, null)) {
            // With no audited, unreleased usage there is nothing the entries must cover.
            if (limitDs.isEmpty()) {
                return "";
            }
            // The copy feeds the org grouping so the original DataSet is still available for the
            // credit type grouping below.
            try (DataSet orgDs = limitDs.copy().groupBy(new String[]{"org"}).finish();
                 // Usages with credit type 0 are left out of the type check.
                 DataSet creditTypeDs = limitDs.filter("credittype!=0").groupBy(new String[]{"credittype"}).finish()) {
                DynamicObjectCollection orgEntrys = data.getDynamicObjectCollection("entry_org");
                Set<Long> collOrgIds = CreditLimitHelper.getMultiPorpIds(orgEntrys, "o_org");
                Set<Long> valIds = new HashSet<>();

                // Every distinct org used must be in entry_org or, under down-share, below one of its
                // orgs; uncovered ones are collected.
                for (Row orglimit : orgDs) {
                    Long orgId = orglimit.getLong("org");
                    boolean isCon = checkMultOrg(collOrgIds, orgId, data.getString("orgsharetype"));
                    if (!isCon) {
                        valIds.add(orglimit.getLong("org"));
                    }
                }
                // Uncovered org names are loaded from cache and joined with 、 into the message.
                if (valIds.size() > 0) {
                    Map<Object, DynamicObject> orgMap = TmcDataServiceHelper.loadFromCache("bos_org", "name",
                            new QFilter[]{new QFilter("id", "in", valIds)});
                    String orgName = orgMap.values().stream().map(o -> o.getString("name")).collect(Collectors.joining("、"));

                    return CreditmBusResourceEnum.CreditLimitSubmitValidator_29.loadKDString(orgName);
                }

                DynamicObjectCollection typeEntrys = data.getDynamicObjectCollection("entry_type");
                Set<Long> collTypes = CreditLimitHelper.getMultiPorpIds(typeEntrys, "t_credittype");
                // The type check runs only when the org check passed and entry_type has rows; an empty
                // type table restricts no type.
                if (EmptyUtil.isNoEmpty(typeEntrys)) {
                    valIds.clear();
                    for (Row creditTypelimit : creditTypeDs) {
                        if (!collTypes.contains(creditTypelimit.getLong("credittype"))) {
                            valIds.add(creditTypelimit.getLong("credittype"));
                        }
                    }
                    if (valIds.size() > 0) {
                        // Comprehensive credit types are filtered out here, so an uncovered comprehensive
                        // type is never reported.
                        Map<Object, DynamicObject> creditTypeIds = TmcDataServiceHelper.loadFromCache("cfm_credittype", "id,name", new QFilter[]{new QFilter("id", "in", valIds), new QFilter("iscomprehensive", "=", false)});
                        // If every uncovered type is comprehensive the query finds nothing and the check
                        // passes.
                        if (EmptyUtil.isEmpty(creditTypeIds) || creditTypeIds.size() == 0) { //值若为null，则直接跳过
                            return "";
                        }
                        String typeNames = creditTypeIds.values().stream().filter(o -> valIds.contains(o.getLong("id"))).map(o -> o.getString("name")).collect(Collectors.joining(","));
                        return CreditmBusResourceEnum.CreditLimitSubmitValidator_30.loadKDString(typeNames);
                    }
                }

                return "";
            }
        }
    }

    /**
     * 判断组织，融资类型
     *
     * @param orgTypeIds  组织 融资类型
     * @param collOrgIds  已经存在的组织Id
     * @param collTypeIds 已经存在的融资类型Id
     * @param entry
     */
    public static String checkOrgType(Set<String> orgTypeIds, Set<Long> collOrgIds, Set<Long> collTypeIds, DynamicObject entry,String orgShareType) {
        // Messages are appended to this builder; an empty result means the entry passed.
        StringBuilder str = new StringBuilder(128);
        // 多企业
        DynamicObjectCollection mOrgs = entry.getDynamicObjectCollection("m_org");
        Set<Long> collMorgIds = CreditLimitHelper.getCollIds(mOrgs);
        // 融资类型
        DynamicObjectCollection mTypes = entry.getDynamicObjectCollection("m_credittype");
        Set<Long> collMtypeIds = CreditLimitHelper.getCollIds(mTypes);


        // Ids are sorted so the key does not depend on selection order, e.g. orgs {3,1} and type
        // {7} give "137".
        List<Long> orgLists = new ArrayList<>(collMorgIds);
        List<Long> typeLists = new ArrayList<>(collMtypeIds);
        Collections.sort(orgLists);
        Collections.sort(typeLists);
        List<String> orgs = orgLists.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        List<String> types = typeLists.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        String key = String.join("", orgs) + String.join("", types);

        // orgTypeIds is shared by the caller across entries, so a second entry with the same org
        // and type sets adds message 10 while the first registers the key.
        if (orgTypeIds.contains(key)) {
            str.append(CreditmBusResourceEnum.CreditLimitSubmitValidator_10.loadKDString());
        } else {
            orgTypeIds.add(key);
        }

        // Each selected org must be covered by the limit's org list according to checkMultOrg.
        for (DynamicObject mOrg : mOrgs) {
            String orgId = mOrg.getDynamicObject("fbasedataid").getString("id");
            String orgName = mOrg.getDynamicObject("fbasedataid").getString("name");

            if (!checkMultOrg(collOrgIds, Long.parseLong(orgId),orgShareType)) {
                str.append(CreditmBusResourceEnum.CreditLimitSubmitValidator_8.loadKDString(orgName));
            }
        }

        for (DynamicObject mType : mTypes) {
            String typeId = mType.getDynamicObject("fbasedataid").getString("id");
            String name = mType.getDynamicObject("fbasedataid").getString("name");
            // An empty collTypeIds places no restriction on the entry's credit types.
            if (collTypeIds.size() > 0 && !collTypeIds.contains(Long.parseLong(typeId))) {
                str.append(CreditmBusResourceEnum.CreditLimitSubmitValidator_9.loadKDString(name));
            }
        }
        return str.toString();
    }


    /**
     * 判断多企业 orgId是否已经添加过了， orgId机构是否在之前选择的多企业下
     * @param collOrgIds orgIds
     * @param orgId  是否已经存在与collOrgIds中 或者是collOrgIds的子公司
     * @return
     */
    public static boolean checkMultOrg(Set<Long> collOrgIds, Long orgId,String orgShareType) {
        // Direct membership covers the org without any hierarchy lookup.
        if (collOrgIds.contains(orgId)) {
            return true;
        }

        // Only down-share consults the org hierarchy; the first listed org found to be a parent
        // returns true.
        boolean downShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType);
        if (downShare) {
            for (Long collOrgId : collOrgIds) {
                boolean isParentOrg = OrgUnitServiceHelper.isParentOrg("08", collOrgId, orgId);
                if (isParentOrg) {
                    return isParentOrg;
                }
            }
        }
        return false;
    }

    /**
     * 多企业多主体设置基础资料
     * @param applyEntry 源数据
     * @param entry      目标数据
     * @param multField  属性字段
     */
    public static void setMultEntryVal(DynamicObject applyEntry, DynamicObject entry,String multField){
        // Rows are appended to the target collection without clearing it, and only fbasedataid_id
        // is copied, so callers pass a freshly added row.
        DynamicObjectCollection orgs = entry.getDynamicObjectCollection(multField);
        DynamicObjectCollection applyOrgs = applyEntry.getDynamicObjectCollection(multField);
        for (DynamicObject applyOrg : applyOrgs) {
            DynamicObject row = orgs.addNew();
            row.set("fbasedataid_id", applyOrg.get("fbasedataid_id"));
        }
    }


    /**
     * 计算保证金追加后的授信比例
     * @param useRec 使用记录
     * @param isPre 是否为特殊描述
     * @param returnBizType 使用记录业务类型
     * @return 授信比例
     */
    public static BigDecimal getCreditRatioBySuretyAppend(DynamicObject useRec, boolean isPre, String returnBizType) {
        BigDecimal creditRatio = useRec.getBigDecimal("creditratio");
        // For pre records or return types other than fbd_surety_append the stored ratio is
        // returned unchanged.
        if (isPre || !"fbd_surety_append".equals(returnBizType)) {
            return creditRatio;
        }
        if (EmptyUtil.isEmpty(creditRatio)) {
            // An empty ratio is treated as 100 percent.
            creditRatio = Constants.ONE_HUNDRED;
        }

        BigDecimal bizAmount = useRec.getBigDecimal("bizamount");
        DynamicObject bizCurrency = useRec.getDynamicObject("bizcurrency");
        if (EmptyUtil.isEmpty(bizAmount)) {
            // A missing business amount is derived as credit amount times 100 over ratio, e.g. 800
            // at ratio 80 gives 1000; the stored value is rounded to currency precision while the
            // local one keeps scale 12.
            bizAmount = useRec.getBigDecimal("bizcreditamount").multiply(Constants.ONE_HUNDRED).divide(creditRatio, 12, RoundingMode.HALF_UP);
            useRec.set("bizamount", bizAmount.setScale(CreditLimitHelper.getAmtPrecision(bizCurrency), RoundingMode.HALF_UP));
        }

        DynamicObjectCollection entrys = useRec.getDynamicObjectCollection("returnentry");
        for (DynamicObject entry : entrys) {
            // Return rows that already carry a business return amount keep it; missing ones are
            // derived from e_bizamount the same way.
            if (EmptyUtil.isNoEmpty(entry.getBigDecimal("e_bizreturnamt"))) {
                continue;
            }
            entry.set("e_bizreturnamt", entry.getBigDecimal("e_bizamount").multiply(Constants.ONE_HUNDRED).divide(creditRatio, CreditLimitHelper.getAmtPrecision(bizCurrency), RoundingMode.HALF_UP));
        }

        // Surety append rows are excluded from the returned sum; if returns equal the business
        // amount the usage is fully returned and an exception is thrown before the division below.
        BigDecimal returnTotalAmt = entrys.stream().filter(o -> !"fbd_surety_append".equals(o.getString("e_billtype"))).map(o -> o.getBigDecimal("e_bizreturnamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        if (bizAmount.compareTo(returnTotalAmt) == 0) {
            throw new KDBizException(CreditmBusResourceEnum.CreditlimitHelper_0.loadKDString());
        }

        BigDecimal realAmt = useRec.getBigDecimal("realamt");
        BigDecimal bizNotReturnAmt = bizAmount.subtract(returnTotalAmt);
        BigDecimal rate = useRec.getBigDecimal("creditrate");
        if (EmptyUtil.isEmpty(rate)) {
            rate = BigDecimal.ONE;
        }

        // Ratio is real amount times 100 over the unreturned business amount times rate, scale 8
        // rounded down, e.g. realamt 300, bizamount 1000, returned 400, rate 1 gives 50.
        return realAmt.multiply(Constants.ONE_HUNDRED).divide(bizNotReturnAmt.multiply(rate), 8, RoundingMode.DOWN);
    }

    /**
     * 更新额度
     * @param ids 额度id
     */
    public static void updateCreditLimit(List<Long> ids) {
        // The ids are joined into the IN clause and both placeholders receive the audit status
        // value, executed as one batch on the TMC route.
        String sql = "UPDATE T_CFM_CREDITLIMIT SET FSTATUS =? WHERE FID IN (" + TmcBusinessBaseHelper.idListToString(ids) + ") AND FSTATUS=?";
        DB.executeBatch(DBRouteConst.TMC, sql,
                Collections.singletonList(new String[] {BillStatusEnum.AUDIT.getValue(), BillStatusEnum.AUDIT.getValue()}));
    }

    /**
     * 累加回写相同数据的返还信息
     * 相同数据  entityName id bizBillId returnBillId
     * @param paramList 返还信息，可存在相同信息
     */
    public static List<ReturnCreditLimitInfo> mergeParamList(List<ReturnCreditLimitInfo> paramList) {
        List<ReturnCreditLimitInfo> returnList = new ArrayList<>(paramList.size());
        // Records sharing entity name, id, business bill id and return bill id fall into one
        // group, keyed by those four values concatenated.
        Map<String, List<ReturnCreditLimitInfo>> paramListGroups = paramList.stream().collect(Collectors.groupingBy(o -> o.getEntityName() + o.getId() + o.getBizBillId() + o.getReturnBillId(), Collectors.toList()));
        for (Map.Entry<String, List<ReturnCreditLimitInfo>> paramListGroup : paramListGroups.entrySet()) {
            List<ReturnCreditLimitInfo> params = paramListGroup.getValue();
            if (EmptyUtil.isEmpty(params)) {
                continue;
            }
            // The first record of each group becomes the result and is removed from its group so
            // it is not added to itself; the rest are folded into it, mutating it in place.
            ReturnCreditLimitInfo firstParam = params.get(0);
            returnList.add(firstParam);
            params.remove(firstParam);

            params.forEach(param -> {
                // A non-null total return amount on the first record is summed across the group;
                // otherwise per-entry amounts are merged, adding values for the same entry id.
                if (firstParam.getReturnAmt() != null) {
                    firstParam.setReturnAmt(firstParam.getReturnAmt().add(param.getReturnAmt()));
                } else {
                    Map<Long, BigDecimal> entryReturnAmtMap = firstParam.getEntryReturnAmtMap();
                    Map<Long, BigDecimal> entryReturnAmtMapNew = param.getEntryReturnAmtMap();
                    entryReturnAmtMapNew.forEach((k, v) -> {
                        entryReturnAmtMap.merge(k, v, BigDecimal::add);
                    });
                }
                // The merged record is marked last when any record in its group was.
                firstParam.setLast(param.isLast() || firstParam.isLast());
            });

        }

        // Output order follows the grouping map's iteration, not the input order.
        return returnList;
    }
}
