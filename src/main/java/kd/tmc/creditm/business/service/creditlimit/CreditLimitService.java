/*
 * Keeps credit-limit bills (cfm_creditlimit) and their occupation records (cfm_credituse) in step
 * as business bills check, occupy, confirm, return and edit credit. Occupation starts in
 * autoUseCreditLimit or useCreditLimit, which write SAVE-status records. confirmCreditLimit moves
 * those records to AUDIT and posts their amounts to the limit, and cancelCreditLimit reverses
 * that. Returns, cancelled returns and amount edits act only on AUDIT records. Every posting path
 * runs through handleCreditLimit, which groups records by the merge-resolved limit and runs a
 * callback in one transaction; the callbacks save limits and records, then queue a background
 * total check.
 */
package kd.tmc.creditm.business.service.creditlimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.helper.CreditLimitAmtHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.RateHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state besides the static logger. Every method works from its arguments and the
 * stored bills, so a fresh instance per call behaves the same as a shared one.
 */
@SuppressWarnings({"all"})
public class CreditLimitService {
    private static final Log logger = LogFactory.getLog(CreditLimitService.class);

    // Read-only query that resolves the limit through any merge chain. It returns zero instead of
    // throwing when CreditLimitHelper.checkStatus reports a message or when the requested period
    // falls outside the limit's start and end dates. Otherwise it returns the helper's figure for
    // the credit type and org, with no adjustment map passed.
    public BigDecimal getCreditLimitAvaAmt(CreditLimitUseBean useBean) {
        Date endDate = useBean.getEndDate();
        Date startDate = useBean.getStartDate();
        DynamicObject creditLimit = getRealCreditLimitById(useBean.getCreditLimitId());
        String msg = CreditLimitHelper.checkStatus(creditLimit);
        if (EmptyUtil.isNoEmpty(msg)) return BigDecimal.ZERO;
        // A limit that ends before the requested end date gives zero, as does, just below, a limit
        // that starts after the requested start date. A null bound skips its check.
        if (EmptyUtil.isNoEmpty(endDate) && creditLimit.getDate("enddate").compareTo(endDate) < 0) return BigDecimal.ZERO;
        if (EmptyUtil.isNoEmpty(startDate) && creditLimit.getDate("startdate").compareTo(startDate) > 0) return BigDecimal.ZERO;
        return CreditLimitHelper.getCreditLimitAvarAmt(creditLimit, useBean.getCreditTypeId(), useBean.getOrgId(), null);
    }


    // Dry run of an occupation: it validates the bean, computes the converted amount and compares
    // it with what the limit can still give, but persists nothing. A shortage is reported through
    // the success flag and message, not an exception; only bad parameters or a missing rate throw
    // here, and checkCreditLimitLegal runs before any amount work.
    public CreditLimitF7ResBean checkCreditLimitAmt(CreditLimitUseBean useBean) {
        String msg = CreditLimitHelper.checkBean(useBean);
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(ResManager.loadKDString("参数异常，请赋值[%s]", "CreditLimitService_23", "tmc-creditm-business",
                    new Object[]{msg}));
        }
        Long billId = useBean.getPkId();
        DynamicObject creditLimit = getRealCreditLimitById(useBean.getCreditLimitId());
        CreditLimitHelper.checkCreditLimitLegal(useBean, creditLimit);

        BigDecimal creditRatio = useBean.getCreditRatio();
        // The ratio comes from the bean first. If that is empty and the bill has an id, the bill's
        // own occupation record supplies it; failing that, the source bill's record below does.
        if (EmptyUtil.isEmpty(creditRatio) && EmptyUtil.isNoEmpty(billId)) {
            DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(billId, useBean.getSourceType(), billId);
            if (EmptyUtil.isNoEmpty(creditUseBill)) {
                creditRatio = creditUseBill.getBigDecimal("creditratio");
            }
        }

        // amtMap hands the source bill's current occupation to getCreditLimitAvarAmt. Its key is
        // the org id, limit id and credit type id joined as plain strings: org 10, limit 20 and
        // type 30 give "102030". A record without a credit type leaves the last part empty.
        Map<String, BigDecimal> amtMap = new HashMap<>();
        DynamicObject creditUseSourceBill = CreditLimitHelper.getCreditUseBill(useBean.getSourceBillId(), null, useBean.getSourceBillEntryId());
        if (EmptyUtil.isNoEmpty(creditUseSourceBill)) {
            if (EmptyUtil.isEmpty(creditRatio)) {
                creditRatio = creditUseSourceBill.getBigDecimal("creditratio");
            }
            DynamicObject creditBill = creditUseSourceBill.getDynamicObject("creditlimit");
            long creditLimitUseId = creditBill.getLong("id");
            DynamicObject org = creditUseSourceBill.getDynamicObject("org");
            DynamicObject creditType = creditUseSourceBill.getDynamicObject("credittype");
            String typeIds = creditType != null ? creditType.getString("id") : "";
            amtMap.put(org.getString("id") + creditLimitUseId + typeIds, creditUseSourceBill.getBigDecimal("realamt"));
        }

        DynamicObject currency = RateHelper.getCurrency(useBean.getCurrencyId());
        DynamicObject creditCurr = creditLimit.getDynamicObject("currency");
        // The rate converts the business currency into the limit's currency, using the limit's
        // forexquote, the bean's org and the current time. A null rate stops the check with a
        // message naming both currency numbers.
        BigDecimal rate = RateHelper.getMdTate(creditLimit.getDynamicObject("forexquote"), currency, creditCurr, useBean.getOrgId(), new Date());
        if (rate == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("业务币种[%1$s]折授信币种[%2$s]的汇率为空，请先维护汇率", "CreditLimitService_19", "tmc-creditm-business",
                            new Object[0]), currency.getString("number"), creditCurr.getString("number")));
        }

        BigDecimal creditLimitAvarAmt = CreditLimitHelper.getCreditLimitAvarAmt(creditLimit, useBean.getCreditTypeId(), useBean.getOrgId(), amtMap);
        // Converted use amount = business amount × ratio/100 × rate. Dividing by 100 always
        // terminates, so the unscaled divide cannot throw. Example: 1000 at ratio 80 and rate 7
        // gives 800 × 7 = 5600, which must not exceed the available amount.
        BigDecimal bizUseAmt = useBean.getBizAmt()
                .multiply(creditRatio.divide(Constants.ONE_HUNDRED))
                .multiply(rate);
        CreditLimitF7ResBean res = new CreditLimitF7ResBean();
        res.setCreditLimitId(creditLimit.getLong("id"));
        res.setTransScale(rate);
        // realAmt stays in the business currency, and the message prints it with the business
        // currency sign. Both printed amounts are rounded HALF_UP to the limit currency's
        // amtprecision.
        BigDecimal realAmt = useBean.getBizAmt().multiply(creditRatio.divide(Constants.ONE_HUNDRED));
        res.setRealBizAmt(realAmt);
        // An amount exactly equal to the available amount still counts as success.
        boolean isAmtOver = bizUseAmt.compareTo(creditLimitAvarAmt) > 0;
        res.setSuccess(!isAmtOver);
        int amtPrecision = creditCurr.getInt("amtprecision");
        res.setMsg(isAmtOver ? String.format(ResManager.loadKDString("授信占比“%1$s”，汇率为“%2$s”，实际占用额度“%3$s”，授信额度单“%4$s”可用额度不足，剩余额度为“%5$s”。",
                "CreditLimitHelper_3", "tmc-creditm-common", new Object[0]),
                        creditRatio + "%", rate,
                        currency.getString("sign") + realAmt.setScale(amtPrecision, RoundingMode.HALF_UP),
                        creditLimit.getString("number"),
                        creditCurr.getString("sign") + creditLimitAvarAmt.setScale(amtPrecision, RoundingMode.HALF_UP)) : "");
        return res;
    }

    /**
     * 授信占用
     *
     * @return 授信占用返回对象
     */
    public CreditLimitF7ResBean autoUseCreditLimit(CreditLimitUseBean useBean) {
        // Occupies credit for a business bill addressed by limit number. The result starts as
        // success, so an empty business amount returns success without loading or writing
        // anything.
        CreditLimitF7ResBean returnDataBean = new CreditLimitF7ResBean();
        returnDataBean.setSuccess(Boolean.TRUE);
        returnDataBean.setMsg(ResManager.loadKDString("操作成功", "CreditLimitService_3", "tmc-creditm-business", new Object[0]));
        // 占用金额为空，返回成功
        if (EmptyUtil.isEmpty(useBean.getBizAmt())) {
            logger.info("bizamt is null, bizid:{}", useBean.getPkId());
            return returnDataBean;
        }

        String creditLimitNo = useBean.getCreditLimitNo();
        QFilter creditLimitNoFilter = new QFilter("number", "=", creditLimitNo);
        // Only id and ismergesrc are loaded first. A merge source is replaced by its resolved
        // target and checked with the merged flag set to true; otherwise the full bill is reloaded
        // by id and checked with false. An unknown number throws at the end of the method.
        DynamicObject creditLimit = TmcDataServiceHelper.loadSingle("cfm_creditlimit", "id,ismergesrc", new QFilter[]{creditLimitNoFilter});
        if (creditLimit != null) {
            if (creditLimit.getBoolean("ismergesrc")) {
                creditLimit = getRealCreditLimitById(creditLimit.getPkValue());
                CreditLimitHelper.checkCreditLimitStatus(creditLimitNo, creditLimit, true);
            } else {
                creditLimit = TmcDataServiceHelper.loadSingle(creditLimit.getPkValue(), "cfm_creditlimit");
                CreditLimitHelper.checkCreditLimitStatus(creditLimitNo, creditLimit, false);
            }
            // 占用金额
            useBean.setPreOccupy(useBean.getPreOccupy() != null ? useBean.getPreOccupy() : false);
            Map<String, BigDecimal> preAmountMap = CreditLimitHelper.getPreAmountByCreditType(useBean);
            // 获取授信可用额度
            BigDecimal totalAvaAmt = CreditLimitHelper.getCanUseCreditLimitAmt(useBean, creditLimit, preAmountMap);
            if (totalAvaAmt.compareTo(BigDecimal.ZERO) <= 0)
                throw new KDBizException(ResManager.loadKDString("授信额度单[%s]的可用额度为0。", "CreditLimitService_1", "tmc-creditm-business", new Object[]{creditLimitNo}));

            // 金额转化
            DynamicObject currency = RateHelper.getCurrency(useBean.getCurrencyId());
            DynamicObject creditCurr = creditLimit.getDynamicObject("currency");
            // 授信币种折算币种的汇率
            BigDecimal rate = RateHelper.getMdTate(creditLimit.getDynamicObject("forexquote"), currency, creditCurr, useBean.getOrgId(), new Date());
            if (rate == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("业务币种[%1$s]折授信币种[%2$s]的汇率为空，请先维护汇率", "CreditLimitService_19", "tmc-creditm-business",
                                new Object[0]), currency.getString("number"), creditCurr.getString("number")));
            }
            //实际占用额度 = 业务金额 * 授信占比
            BigDecimal realAmt = useBean.getBizAmt();
            BigDecimal creditRatio = useBean.getCreditRatio();
            // With no ratio, the business amount is taken as already being the occupied share. The
            // ratio is then derived from the maximum amount at 6 decimals rounded down (300 of
            // 1000 gives 30.000000), or defaults to 100, and is written back to the bean. With a
            // given ratio, realAmt becomes bizAmt × ratio/100, so 1000 at 30 gives 300, and the
            // bean's ratio is left as passed.
            if (EmptyUtil.isEmpty(creditRatio)) {
                creditRatio = EmptyUtil.isEmpty(useBean.getMaxAmt()) ? Constants.ONE_HUNDRED : useBean.getBizAmt().multiply(Constants.ONE_HUNDRED).divide(useBean.getMaxAmt(), 6, RoundingMode.DOWN);
                useBean.setCreditRatio(creditRatio);
            } else {
                realAmt = useBean.getBizAmt().multiply(creditRatio.divide(Constants.ONE_HUNDRED));
            }
            int amtPrecision = CreditLimitHelper.getAmtPrecision(creditLimit.getDynamicObject("currency"));

            // The amount actually posted is rounded HALF_UP to the limit currency precision; 300
            // at rate 0.1386 with precision 2 gives 41.58.
            BigDecimal bizAmtTrans = realAmt.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP);

            // On a shortage, a bean without the part flag fails, showing the available amount
            // rounded HALF_DOWN. A part bean is handed to creditPartUse with the available amount,
            // rate and business currency, and it must come back with a non-empty ratio or the
            // occupation is refused.
            if (totalAvaAmt.compareTo(bizAmtTrans) < 0) {
                if (!useBean.isPart()) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("授信额度单[%1$s]可用额度[%2$s]不足, %3$s失败。", "CreditLimitService_2", "tmc-creditm-business", new Object[0]),
                            creditLimit.getString("number"), creditCurr.getString("sign") + totalAvaAmt.setScale(amtPrecision,
                                    RoundingMode.HALF_DOWN), CreditLimitHelper.getMsg(useBean.getPreOccupy())));
                }

                // 授信部分占用
                CreditLimitHelper.creditPartUse(useBean, totalAvaAmt, rate, currency);
                if (EmptyUtil.isEmpty(useBean.getCreditRatio()))
                    throw new KDBizException(ResManager.loadKDString("授信占比比例为0, %s失败。", "CreditLimitService_24", "tmc-creditm-business", new Object[]{
                            CreditLimitHelper.getMsg(useBean.getPreOccupy())
                    }));
                // 按部分占用后的占比重算实际占用额度
                realAmt = useBean.getBizAmt().multiply(useBean.getCreditRatio().divide(Constants.ONE_HUNDRED));
                bizAmtTrans = realAmt.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP);
            }

            // A single detail map is built with the keys useCreditLimit reads. et_useamt is the
            // converted limit-currency amount, amount becomes bizcreditamount and exchangerate
            // becomes creditrate. No et_ctrltype key is set, so the record's ctrltype is saved as
            // null.
            List<Map<String, Object>> useDetailList = new ArrayList<>();
            Map<String, Object> useMap = new HashMap<>();
            useMap.put("et_credittype", useBean.getCreditTypeId());
            useMap.put("et_useamt", bizAmtTrans);
            useMap.put("amount", realAmt);
            useMap.put("creditratio", useBean.getCreditRatio());
            useMap.put("exchangerate", rate);
            useMap.put("bizamount", useBean.getMaxAmt());
            useDetailList.add(useMap);

            useCreditLimit(useBean, creditLimit, useDetailList);
            returnDataBean.setCreditLimitId((Long) creditLimit.getPkValue());
            returnDataBean.setTransScale(rate);
            // The returned business amount is the bean's own, not realAmt, so a caller passing a
            // ratio gets the full business amount back.
            returnDataBean.setRealBizAmt(useBean.getBizAmt());
            return returnDataBean;
        } else {
            throw new KDBizException(ResManager.loadKDString("授信额度单“%s”不存在。", "CreditLimitService_0", "tmc-creditm-business", new Object[]{creditLimitNo}));
        }
    }

    /**
     * 业务单据占用授信额度
     *
     * @param useBean       使用分录对象
     * @param creditLimit   授信额度单
     * @param useDetailList 使用分录list对象
     */
    public void useCreditLimit(CreditLimitUseBean useBean, DynamicObject creditLimit, List<Map<String, Object>> useDetailList) {
        // Writes one SAVE-status occupation record per detail map and replaces the bill's
        // unaudited records. It posts nothing to the limit itself; that happens only when
        // confirmCreditLimit audits the records. An empty fin type defaults to FINORG before
        // checkCreditLimitLegal sees the bean.
        if (EmptyUtil.isEmpty(useBean.getCreditFinType())) {
            useBean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());
        }

        CreditLimitHelper.checkCreditLimitLegal(useBean, creditLimit);

        List<DynamicObject> useObjList = new ArrayList<>(useDetailList.size());
        Long sourceBillEntryId = useBean.getSourceBillEntryId();
        // Header-level occupations store the bill id as their entry id. getReturnAmtMap and
        // deleteCreditLimitUse rely on this when they match or keep records whose
        // sourcebillentryid equals the bill id.
        sourceBillEntryId = EmptyUtil.isEmpty(sourceBillEntryId) ? useBean.getPkId() : sourceBillEntryId;

        useBean.setPreOccupy(useBean.getPreOccupy() != null ? useBean.getPreOccupy() : false);
        for (Map<String, Object> useDetail : useDetailList) {
            Object creditTypeId = useDetail.get("et_credittype");
            String ctrlType = (String) useDetail.get("et_ctrltype");
            BigDecimal amt = (BigDecimal) useDetail.get("et_useamt");
            DynamicObject useObj = TmcDataServiceHelper.newDynamicObject("cfm_credituse");
            String entityName = useBean.getEntityName();
            // Entity metadata is read for each detail only to store the source bill's display name
            // in sourcename.
            MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(entityName);
            useObj.set("billstatus", BillStatusEnum.SAVE.getValue());
            useObj.set("currency", creditLimit.getDynamicObject("currency"));
            useObj.set("org", useBean.getOrgId());
            useObj.set("creditlimit", creditLimit.getPkValue());
            useObj.set("sourcetype", entityName);
            useObj.set("sourcename", sourceEntityType.getDisplayName().getLocaleValue());
            useObj.set("sourcebillid", useBean.getPkId());
            useObj.set("sourcebillentryid", sourceBillEntryId);
            useObj.set("creditvariety", useBean.getCreditVariety());
            useObj.set("startdate", useBean.getStartDate());
            useObj.set("enddate", useBean.getEndDate());
            // 预占时记入预占金额，否则记入占用金额
            useObj.set("amount", useBean.getPreOccupy() ? BigDecimal.ZERO : amt);
            useObj.set("realamt", amt);
            useObj.set("preamount", useBean.getPreOccupy() ? amt : BigDecimal.ZERO);
            useObj.set("returnamt", BigDecimal.ZERO);
            useObj.set("ctrltype", ctrlType);
            useObj.set("bizcurrency", useBean.getCurrencyId());

            // Per-detail bizamount and creditratio take priority. The bean's maximum amount and
            // ratio fill in when a detail leaves them empty.
            Object bizAmount = useDetail.get("bizamount");
            if (EmptyUtil.isEmpty(bizAmount)) {
                bizAmount = useBean.getMaxAmt();
            }
            Object ratio = useDetail.get("creditratio");
            if (EmptyUtil.isEmpty(ratio)) {
                ratio = useBean.getCreditRatio();
            }
            useObj.set("bizamount", bizAmount);
            useObj.set("creditratio", ratio);
            useObj.set("bizcreditamount", useDetail.get("amount"));
            useObj.set("creditrate", useDetail.get("exchangerate"));
            useObj.set("createtime", new Date());
            useObj.set("creator", RequestContext.get().getCurrUserId());
            // totalamt and avaramt are snapshots of the limit taken when the record is built; this
            // method does not refresh them.
            useObj.set("totalamt", creditLimit.getBigDecimal("totalamt"));
            useObj.set("avaramt", creditLimit.getBigDecimal("avaramt"));
            useObj.set("credittype", creditTypeId);

            useObjList.add(useObj);
        }

        //删除老的
        QFilter filter = new QFilter("sourcetype", "=", useBean.getEntityName())
                .and(new QFilter("sourcebillid", "=", useBean.getPkId()))
                .and(new QFilter("sourcebillentryid", "=", sourceBillEntryId))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        // Existing records with the same source type, bill and entry that are not yet audited are
        // deleted first. Saving a bill again therefore replaces its draft occupation instead of
        // adding a second one, and audited records are left untouched. The new records are saved
        // only after the delete.
        DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{filter});

        TmcDataServiceHelper.save(useObjList.toArray(new DynamicObject[0]));
    }

    /**
     * 额度占用
     */
    public CreditLimitInfo confirmCreditLimit(CreditLimitInfo param) {
        // Confirms (audits) a bill's occupation. When the bill was created from a predecessor
        // (preId), the predecessor's preoccupation is returned first through returnCreditLimit;
        // only then are this bill's SAVE records confirmed. Each step opens its own
        // handleCreditLimit call.
        logger.info("creditlimit授信占用开始：业务单据ID:{}", param.getId());

        // The return request points at the predecessor bill and names the current bill as the
        // returning one. It is marked as a preoccupation return, with the current entity as
        // preEntityName.
        if (EmptyUtil.isNoEmpty(param.getPreId())) {
            ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
            info.setId(param.getPreId());
            info.setEntityName(param.getPreEntityName());
            info.setReturnBillId(param.getId());
            info.setPreOccupy(true);
            info.setPreEntityName(param.getEntityName());
            info.setReturnTime(param.getCreatetime());

            DynamicObject creditUse = getCurrentCreditLimitUse(param.getId(), BillStatusEnum.SAVE.getValue());
            if (EmptyUtil.isNoEmpty(creditUse)) {
                DynamicObject bizCurrency = creditUse.getDynamicObject("bizcurrency");
                info.setBizCurreny(bizCurrency != null ? bizCurrency.getLong("id") : null);

                //根据业务单原币的占用金额、业务单与被引单的业务币不同时，需要进行转换
                DynamicObject creditPreUse = getCurrentCreditLimitUse(param.getPreId(), BillStatusEnum.AUDIT.getValue());
                if (creditPreUse != null) {
                    // The returned business amount reverses the ratio: bizcreditamount × 100 /
                    // creditratio at 12 decimals HALF_UP, so 300 at ratio 30 gives 1000. When the
                    // two bills use different business currencies, the amount is converted into
                    // the predecessor's currency at the bill's create time, or today. A missing
                    // rate counts as 1, and the result is rounded to that currency's precision.
                    BigDecimal returnAmt = creditUse.getBigDecimal("bizcreditamount").multiply(Constants.ONE_HUNDRED).divide(creditUse.getBigDecimal("creditratio"), 12, RoundingMode.HALF_UP);
                    DynamicObject preBizCurrency = creditPreUse.getDynamicObject("bizcurrency");
                    DynamicObject org = creditPreUse.getDynamicObject("org");
                    if (creditPreUse != null && bizCurrency != null && preBizCurrency != null && org != null && bizCurrency.getLong("id") != preBizCurrency.getLong("id")) {
                        BigDecimal rate = RateHelper.getMdTate(null, bizCurrency, preBizCurrency, org.getLong("id"), EmptyUtil.isNoEmpty(param.getCreatetime()) ? param.getCreatetime() : DateUtils.getCurrentDate());
                        returnAmt = returnAmt.multiply(EmptyUtil.isEmpty(rate) ? BigDecimal.ONE : rate).setScale(preBizCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
                    }
                    info.setReturnAmt(returnAmt);
                }
            } else {
                // Without a SAVE record on the current bill, the return is flagged as last. That
                // makes getReturnAmt release whatever remains on the predecessor's record instead
                // of using a return amount.
                info.setLast(true);
            }
            logger.info("creditlimit授信占用,先返还预占授信：业务单据ID:{}", info.getId());
            returnCreditLimit(info);
        }
        confirmCreditLimit(param, false);
        logger.info("creditlimit授信占用结束,业务单据ID:{}", param.getId());
        return param;
    }

    // Shared by confirm and cancel. Confirm picks SAVE records, turns them AUDIT and posts their
    // amounts to the limit's org, type and combined entries and to its head. Cancel picks AUDIT
    // records, turns them back to SAVE and posts the negated amounts. The caller's preOccupy flag
    // decides whether preamount or amount is posted.
    private void confirmCreditLimit(CreditLimitInfo param, boolean isCancel) {
        Long pkId = param.getId();
        boolean isPreOccupy = param.isPreOccupy();
        boolean returnCancel = param.isReturnCancel();
        QFilter[] filters = getCreditUseFilter(param.getEntityName(), pkId, param.getBillEntryId(), isCancel ? BillStatusEnum.AUDIT.getValue() : BillStatusEnum.SAVE.getValue());
        handleCreditLimit(filters, creditPairs -> {
            List<DynamicObject> creditUses = new ArrayList<>(creditPairs.size());
            List<DynamicObject> creditLimits = new ArrayList<>(creditPairs.size());
            List<Object[]> paramList = new ArrayList<>(creditPairs.size());

            for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
                DynamicObject creditLimit = creditPair.getLeft();
                List<DynamicObject> creditLimitUses = creditPair.getRight();
                logger.info("creditlimit额度占用单数：{}", creditLimitUses.size());
                // A closed limit blocks confirming but not cancelling, so occupations on a closed
                // limit can still be released.
                if (creditLimit.getBoolean("isclose") && !isCancel)
                    throw new KDBizException(ResManager.loadKDString("该授信额度单[%s]已关闭, 请重新选择", "CreditLimitService_12",
                            "tmc-creditm-business", new Object[]{creditLimit.getString("number")}));
                // The org of the first record is used to build preAmountMap for the whole limit;
                // an empty list leaves the org null.
                Long orgId = null;
                if (creditLimitUses.size() > 0) {
                    orgId = creditLimitUses.get(0).getDynamicObject("org").getLong("id");
                }
                Map<String, BigDecimal> preAmountMap = CreditLimitHelper.getPreAmountByBill(orgId, pkId, param.getEntityName());
                BigDecimal totalAmt = BigDecimal.ZERO;
                for (DynamicObject useRecord : creditLimitUses) {
                    // When confirming, released records are skipped. They stay SAVE and are
                    // deleted with the other leftover SAVE records after saving. When cancelling,
                    // they are processed but post zero.
                    if (!isCancel && useRecord.getBoolean("isrelease")) {
                        continue;
                    }
                    DynamicObjectCollection returnEntrys = useRecord.getDynamicObjectCollection("returnentry");
                    // Unless the caller flags a return cancel, a cancel is refused once any return
                    // entry carrying a return id came from a bill type other than cfm_credituse.
                    // Only those entries are summed for this check.
                    if (!returnCancel) {
                        BigDecimal hasReturnAmt = returnEntrys.parallelStream().filter(o -> EmptyUtil.isNoEmpty(o.getLong("e_returnid")) && !"cfm_credituse".equals(o.getString("e_billtype")))
                                .map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        if (isCancel && hasReturnAmt.compareTo(BigDecimal.ZERO) > 0)
                            throw new KDBizException(String.format(ResManager.loadKDString("单据%s占用额度已发生返还，不能取消占用。", "CreditLimitService_13", "tmc-creditm-business", new Object[0]), creditLimit.getString("number")));
                    }
                    useRecord.set("billstatus", isCancel ? BillStatusEnum.SAVE.getValue() : BillStatusEnum.AUDIT.getValue());
                    useRecord.set("operatetime", isCancel ? null : DateUtils.getCurrentTime());
                    // The old realamt is captured as the amount to post. realamt is then reset to
                    // amount + preamount and returnamt to zero.
                    BigDecimal useAmt = useRecord.getBigDecimal("realamt");
                    useRecord.set("realamt", useRecord.getBigDecimal("amount").add(useRecord.getBigDecimal("preamount")));
                    useRecord.set("returnamt", BigDecimal.ZERO);

                    // Return entries without a return id are summed before every return entry is
                    // cleared. That sum is taken off the amount to post further down.
                    BigDecimal notCancelReturnAmt = returnEntrys.parallelStream().filter(o -> EmptyUtil.isEmpty(o.getLong("e_returnid"))).map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    returnEntrys.clear();

                    // 当前需要处理的金额
                    BigDecimal amount = useRecord.getBigDecimal(isPreOccupy ? "preamount" : "amount");
                    // 切换占用金额
                    if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                        // If the field for the current mode is empty, the captured amount moves
                        // into it and the other field is zeroed. A record saved as a preoccupation
                        // (amount 0, preamount 500) and confirmed as a normal occupation ends with
                        // amount 500 and preamount 0.
                        useRecord.set(isPreOccupy ? "preamount" : "amount", useAmt);
                        useRecord.set(isPreOccupy ? "amount" : "preamount", BigDecimal.ZERO);
                    }

                    // 如果没被取消返还，则继续减去没被取消的返还金额
                    useAmt = useAmt.subtract(notCancelReturnAmt);
                    // When the uncancelled returns use up the captured amount (500 − 500 = 0), the
                    // amount to post becomes the other mode's field. It is moved into the current
                    // field, and the other field is zeroed.
                    if (useAmt.compareTo(BigDecimal.ZERO) <= 0) {
                        useAmt = useRecord.getBigDecimal(isPreOccupy ? "amount" : "preamount");
                        useRecord.set(isPreOccupy ? "preamount" : "amount", useAmt);
                        useRecord.set(isPreOccupy ? "amount" : "preamount", BigDecimal.ZERO);
                    }


                    DynamicObject creditType = useRecord.getDynamicObject("credittype");
                    long creditTypeId = creditType != null ? creditType.getLong("id") : 0L;
                    DynamicObject org = useRecord.getDynamicObject("org");
                    if (!isCancel) {
                        // Confirming checks the limit's available amount for this type and org,
                        // adjusted by preAmountMap, and prints it at the currency precision when
                        // short. It then refuses a second AUDIT record for the same limit, source
                        // bill and entry, so one entry can be confirmed only once.
                        BigDecimal creditLimitAvarAmt = CreditLimitHelper.getCreditLimitAvarAmt(creditLimit, creditTypeId, org.getLong("id"), preAmountMap);
                        if (creditLimitAvarAmt.compareTo(useAmt) < 0) {
                            int amtPrecision = CreditLimitHelper.getAmtPrecision(creditLimit.getDynamicObject("currency"));
                            throw new KDBizException(CreditmBusResourceEnum.CreditLimitService_13.loadKDString(param.getBillno(),
                                    creditLimit.getString("number"), creditLimitAvarAmt.setScale(amtPrecision, RoundingMode.HALF_UP)));
                        }
                        boolean isExistBillCredituse = CreditlimitHelper.isExistBillCredituse(creditLimit.getLong("id"), useRecord.getLong("sourcebillid"), useRecord.getLong("sourcebillentryid"), BillStatusEnum.AUDIT.getValue());
                        if (isExistBillCredituse) {
                            logger.info("billid:{},entryid:{}", useRecord.getLong("sourcebillid"), useRecord.getLong("sourcebillentryid"));
                            throw new KDBizException(CreditmBusResourceEnum.CreditLimitService_21.loadKDString(param.getBillno()));
                        }
                    }

                    // Cancelling posts the negated amount. A released record posts nothing and
                    // gets its amount back from realamt.
                    useAmt = isCancel ? useAmt.negate() : useAmt;
                    if (useRecord.getBoolean("isrelease")) {
                        useAmt = BigDecimal.ZERO;
                        useRecord.set("amount", useRecord.getBigDecimal("realamt"));
                    }
                    // 处理组织分录
                    CreditLimitAmtHelper.dealOrgEntryAmt(creditLimit, org.getLong("id"), isPreOccupy, useAmt);
                    // 处理分录
                    CreditLimitAmtHelper.dealTypeEntryAmt(creditLimit, creditTypeId, isPreOccupy, useAmt);
                    // The same signed amount goes to the org entry, the type entry and the
                    // combined type-and-org entry, so all three move by the same amount as the
                    // head total posted below.
                    CreditLimitAmtHelper.dealMultEntryAmt(creditLimit, creditTypeId, org.getLong("id"), isPreOccupy, useAmt);


                    useRecord.set("sourcebillno", param.getBillno());
                    useRecord.set("billno", param.getBillno());

                    logger.info("creditlimit更新额度占用分录，billno：{}, creditlimitid:{}", param.getBillno(),
                            creditLimit.getPkValue());
                    if (!isCancel) {
                        // The create time is set only on confirm, from the caller's time or today.
                        // Cancel instead clears isrelease and, above, the operate time.
                        useRecord.set("createtime", EmptyUtil.isEmpty(param.getCreatetime()) ? DateUtils.getCurrentDate() : param.getCreatetime());
                    }
                    if (isCancel) {
                        useRecord.set("isrelease", false);
                    }

                    creditUses.add(useRecord);
                    totalAmt = totalAmt.add(useAmt);
                }
                // When EmptyUtil treats the total as empty, this limit's head update, check and
                // save are skipped, though its records are still saved below.
                if (EmptyUtil.isEmpty(totalAmt)) {
                    continue;
                }
                //处理合计
                BigDecimal oldAvaamt = creditLimit.getBigDecimal("avaramt");
                CreditLimitAmtHelper.dealHeadAmt(creditLimit, isPreOccupy, totalAmt);
                paramList.add(new Object[]{creditLimit.getBigDecimal("avaramt"), creditLimit.getLong("id"), oldAvaamt});

                logger.info("creditlimit更新占用总额度：{}，creditlimitid:{}", totalAmt, creditLimit.getPkValue());
                // 校验总额度
                String checkMsg = CreditLimitHelper.checkCreditLimitAmt(creditLimit);
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    logger.error("creditlimit额度更新异常：{}", checkMsg);
                    throw new KDBizException(checkMsg);
                }
                creditLimits.add(creditLimit);
            }
            CreditLimitAmtHelper.batchUpdateHeadAmt(paramList, null);
            TmcDataServiceHelper.save(creditLimits.toArray(new DynamicObject[0]));
            TmcDataServiceHelper.save(creditUses.toArray(new DynamicObject[0]));
            // After confirming, any SAVE records left for the bill (and for the entry, if given)
            // are deleted, which removes the skipped released records. Records just turned AUDIT
            // no longer match the filter.
            if (!isCancel) {
                QFilter filter = CreditLimitHelper.getFilter(param.getEntityName(), pkId).and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
                if (EmptyUtil.isNoEmpty(param.getBillEntryId())) {
                    filter.and("sourcebillentryid", "=", param.getBillEntryId());
                }
                DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{filter});
            }

            if (isCancel) {
                //反审核时，删除旧的占用；
                CreditLimitHelper.delOldCreditUse(creditUses);
            }
            if (creditLimits.size() > 0) {
                // A background task that carries the request context compares record totals with
                // these limits. On a mismatch it logs and runs the credituseamtupdate operation on
                // the same limit ids.
                ThreadPools.executeOnceIncludeRequestContext("credit_confirm_check", () -> {
                    String checkMsg = CreditLimitHelper.checkCreditUseTotal(creditLimits.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
                    if (EmptyUtil.isNoEmpty(checkMsg)) {
                        logger.info("creditlimit额度明细汇总和额度单不一致，msg:{}", checkMsg);
                        TmcOperateServiceHelper.execOperate("credituseamtupdate", "cfm_creditlimit", creditLimits.stream().map(o -> o.getLong("id")).toArray(), OperateOption.create());
                    }
                });
            }
        });

    }

    /**
     * 反审核授信占用
     */
    public CreditLimitInfo cancelCreditLimit(CreditLimitInfo param) {
        // Reverses confirmCreditLimit in the opposite order: this bill's records go back to SAVE
        // first, then the predecessor's return is cancelled. The business amount is recovered from
        // the now-SAVE record as bizcreditamount × 100 / creditratio, with no currency conversion.
        // The cancel-return message is copied onto the result.
        logger.info("creditlimit授信取消占用开始,业务单据ID:{}", param.getId());


        confirmCreditLimit(param, true);

        if (EmptyUtil.isNoEmpty(param.getPreId())) {
            ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
            info.setId(param.getPreId());
            info.setEntityName(param.getPreEntityName());
            info.setReturnBillId(param.getId());
            info.setBizBillId(param.getId());
            info.setPreOccupy(true);
            DynamicObject creditUse = getCurrentCreditLimitUse(param.getId(), BillStatusEnum.SAVE.getValue());
            if (EmptyUtil.isNoEmpty(creditUse)) {
                info.setReturnAmt(creditUse.getBigDecimal("bizcreditamount").multiply(Constants.ONE_HUNDRED).divide(creditUse.getBigDecimal("creditratio"), 12, RoundingMode.HALF_UP));
            }

            ReturnCreditLimitInfo returnCreditLimitInfo = cancelReturnCreditLimit(info);
            param.setMessage(returnCreditLimitInfo.getMessage());
        }
        logger.info("creditlimit授信取消占用结束,业务单据ID:{}", param.getId());
        return param;
    }

    /**
     * 授信返还
     */
    public ReturnCreditLimitInfo batchReturnCreditLimit(List<ReturnCreditLimitInfo> paramList) {
        logger.info("creditlimit授信批量返还开始");
        // mergeParamList runs first; all grouping below uses the merged list.
        paramList = CreditlimitHelper.mergeParamList(paramList);

        List<Map<Long, ReturnCreditLimitInfo>> returnInfoMapList = new ArrayList<>();
        // Requests are spread over rounds so that each bill appears at most once per round. Round
        // i takes the i-th request of every bill, with requests flagged last sorted to the end
        // (false before true). Bill A with [a1, a2 last] and bill B with [b1] give rounds {A: a1,
        // B: b1} and {A: a2}. Each round runs as its own handleCreditLimit call.
        Map<Long, List<ReturnCreditLimitInfo>> groupList = paramList.stream().collect(Collectors.groupingBy(o -> o.getId(), Collectors.toList()));
        int maxGroupListSize = groupList.values().stream().map(o -> o.size()).max(Comparator.comparing((Integer o) -> o)).get();
        for (int i = 0; i < maxGroupListSize; i++) {
            Map<Long, ReturnCreditLimitInfo> returnInfoMap = new HashMap<>(paramList.size());
            for (Map.Entry<Long, List<ReturnCreditLimitInfo>> group : groupList.entrySet()) {
                List<ReturnCreditLimitInfo> infos = group.getValue();
                infos = infos.stream().sorted(Comparator.comparing(o -> o.isLast())).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(infos) && i < infos.size()) {
                    returnInfoMap.put(group.getKey(), infos.get(i));
                }
            }
            if (!EmptyUtil.isEmpty(returnInfoMap)) {
                returnInfoMapList.add(returnInfoMap);
            }
        }

        for (Map<Long, ReturnCreditLimitInfo> returnInfoMap : returnInfoMapList) {
            // Every round queries records for all ids and entity names in the list, not only the
            // round's. returnAmtByCreditUse skips records whose bill has no request in the round's
            // map.
            Set<String> entityNames = paramList.stream().map(o -> o.getEntityName()).collect(Collectors.toSet());
            Set<Long> pkIds = paramList.stream().map(o -> o.getId()).collect(Collectors.toSet());

            QFilter[] filters = getBatchCreditUseFilter(entityNames, pkIds, BillStatusEnum.AUDIT.getValue());
            handleCreditLimit(filters, creditPairs -> returnAmtByCreditUse(creditPairs, returnInfoMap));
        }
        logger.info("creditlimit授信批量返还结束");
        // Always returns null; the results exist only in the stored records.
        return null;
    }


    // Returns credit for one bill, or for one entry when billEntryId is set, acting on its AUDIT
    // records. The request map holds just this bill.
    public ReturnCreditLimitInfo returnCreditLimit(ReturnCreditLimitInfo param) {
        logger.info("creditlimit授信返还开始,业务单据ID:{}", param.getId());

        QFilter[] filters = getCreditUseFilter(param.getEntityName(), param.getId(), param.getBillEntryId(), BillStatusEnum.AUDIT.getValue());
        Map<Long, ReturnCreditLimitInfo> returnInfoMap = new HashMap<>();
        returnInfoMap.put(param.getId(), param);
        handleCreditLimit(filters, creditPairs -> returnAmtByCreditUse(creditPairs, returnInfoMap));
        logger.info("creditlimit授信返还结束,业务单据ID:{}", param.getId());
        return param;
    }

    /**
     * 授信取消返还
     */
    public ReturnCreditLimitInfo batchCancelReturnCreditLimit(List<ReturnCreditLimitInfo> paramList) {
        // Requests are grouped by return bill id and, within a group, keyed by the occupying bill
        // id, as cancelReturnAmtByCreditUse looks them up. A later request for the same bill and
        // return bill adds its bizBillId, with a zero amount, to the first request's
        // entryReturnAmtMap, so that business bill's return entries are removed too. Each group
        // runs as its own handleCreditLimit call on its own bills.
        logger.info("creditlimit授信批量取消返还开始");

        Map<Long, Map<Long, ReturnCreditLimitInfo>> returnGroupMap = new LinkedHashMap<>(paramList.size());
        for (ReturnCreditLimitInfo info : paramList) {
            Map<Long, ReturnCreditLimitInfo> returnInfoMap = returnGroupMap.computeIfAbsent(info.getReturnBillId(), k -> new HashMap<>());
            ReturnCreditLimitInfo returnInfo = returnInfoMap.get(info.getId());
            if (returnInfo != null) {
                Map<Long, BigDecimal> entryReturnAmtMap = returnInfo.getEntryReturnAmtMap() != null ? returnInfo.getEntryReturnAmtMap() : new HashMap<>();
                entryReturnAmtMap.put(info.getBizBillId(), BigDecimal.ZERO);
                returnInfo.setEntryReturnAmtMap(entryReturnAmtMap);
            } else {
                returnInfoMap.put(info.getId(), info);
            }
        }
        for (Map<Long, ReturnCreditLimitInfo> returnInfoMap : returnGroupMap.values()) {
            Set<String> entityNames = returnInfoMap.values().stream().map(o -> o.getEntityName()).collect(Collectors.toSet());

            QFilter[] filters = getBatchCreditUseFilter(entityNames, returnInfoMap.keySet(), BillStatusEnum.AUDIT.getValue());
            handleCreditLimit(filters, creditPairs -> cancelReturnAmtByCreditUse(creditPairs, returnInfoMap));
        }
        logger.info("creditlimit授信批量取消返还结束");
        return null;
    }

    // Single-bill form of the cancel return: it acts on the bill's AUDIT records, and the request
    // map is keyed by the bill id.
    public ReturnCreditLimitInfo cancelReturnCreditLimit(ReturnCreditLimitInfo param) {
        logger.info("creditlimit授信取消返还开始,业务单据ID:{}", param.getId());

        QFilter[] filters = getCreditUseFilter(param.getEntityName(), param.getId(), param.getBillEntryId(), BillStatusEnum.AUDIT.getValue());
        Map<Long, ReturnCreditLimitInfo> returnInfoMap = new HashMap<>();
        returnInfoMap.put(param.getId(), param);
        handleCreditLimit(filters, creditPairs -> cancelReturnAmtByCreditUse(creditPairs, returnInfoMap));
        logger.info("creditlimit授信取消返还结算,业务单据ID:{}", param.getId());
        return param;
    }

    // Adds the business bill to the credit type's entry list while holding the credit type mutex.
    // Nothing is added if an entry already holds that basedata id; its basetype is not compared.
    // The credit type is saved only when an entry was added.
    public void addCreditVariety(Long creditTypeId, Long bizBillId, String formId) {
        updateCreditVariety(creditTypeId, (creditType) -> {
            DynamicObjectCollection entrys = creditType.getDynamicObjectCollection("entryentity");
            Set<Object> entryIds = entrys.stream().filter(o -> o.getDynamicObject("basedata") != null).map(t -> t.getDynamicObject("basedata").getLong("id")).collect(Collectors.toSet());
            if (!entryIds.contains(bizBillId)) {
                DynamicObject entry = entrys.addNew();
                entry.set("basetype", formId);
                entry.set("basedata", bizBillId);
                SaveServiceHelper.save(new DynamicObject[]{creditType});
                return true;
            } else {
                return false;
            }
        });
    }

    // Removes the first entry whose basedata id and basetype both match and saves at once. When
    // nothing matches, nothing is saved.
    public void deleteCreditVariety(Long creditTypeId, Long bizBillId, String formId) {
        updateCreditVariety(creditTypeId, (creditType) -> {
            DynamicObjectCollection entrys = creditType.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = entrys.iterator();

            while (iterator.hasNext()) {
                DynamicObject ite = iterator.next();
                if (ite.getDynamicObject("basedata") != null && bizBillId.equals(ite.getDynamicObject("basedata").getLong("id")) && formId.equals(ite.getString("basetype"))) {
                    iterator.remove();
                    SaveServiceHelper.save(new DynamicObject[]{creditType});
                    return true;
                }
            }
            return false;
        });
    }

    // Matches on source bill id and status only, not on source type, and loads just the fields the
    // return calculations read.
    private DynamicObject getCurrentCreditLimitUse(Long id, String billStatus) {
        QFilter filter = new QFilter("sourcebillid", "=", id);
        filter.and(new QFilter("billstatus", "=", billStatus));
        return TmcDataServiceHelper.loadSingle("cfm_credituse", "realamt,bizcreditamount,bizcurrency,creditratio,org,createtime", filter.toArray());
    }


    /**
     * 返还金额
     */
    @SuppressWarnings("unchecked")
    private void returnAmtByCreditUse(List<Pair<DynamicObject, List<DynamicObject>>> creditPairs, Map<Long, ReturnCreditLimitInfo> returnInfoMap) {
        // Posts returns for the grouped records by writing a return entry on each matched record.
        // Only for circle limits or preoccupation returns does it also lower the record's realamt
        // and the limit's entries and head by the returned amount. For other limits the return
        // entry is the only change.
        List<DynamicObject> creditUses = new ArrayList<>(creditPairs.size());
        List<DynamicObject> creditLimits = new ArrayList<>(creditPairs.size());
        List<Object[]> paramList = new ArrayList<>();
        List<Object[]> paramListUse = new ArrayList<>();
        for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
            DynamicObject creditLimit = creditPair.getLeft();
            if (EmptyUtil.isEmpty(creditLimit)) {
                throw new KDBizException(ResManager.loadKDString("额度占用单数据异常，请通过授信额度单【查看使用情况】检查",
                        "CreditLimitService_8", "tmc-creditm-business", new Object[0]));
            }
            List<DynamicObject> creditUseArr = creditPair.getRight();
            boolean isPre = false;
            // 判断是否是重复返还
            Set<Object> creditUseIds = creditUseArr.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            Long bizBillId = CreditLimitHelper.checkBillHasReturn(returnInfoMap, creditLimit.getLong("id"), creditUseIds);
            if (EmptyUtil.isNoEmpty(bizBillId)) {
                logger.error("creditlimit已返还成功，bizbillid：{}", bizBillId);
                throw new KDBizException(String.format(ResManager.loadKDString("当前返还ID:[%s]已经返还成功, 请勿重复提交",
                        "CreditLimitService_5", "tmc-creditm-business", new Object[0]), String.valueOf(bizBillId)));
            }
            DynamicObject creditCurr = creditLimit.getDynamicObject("currency");
            // returnAmtMap is keyed by sourcebillentryid, and its amounts are already converted to
            // limit currency and capped by getReturnAmt. A record with no entry in the map has
            // nothing returned on it.
            Map<Long, BigDecimal> returnAmtMap = getReturnAmtMap(returnInfoMap, creditUseArr, creditCurr);
            // 本次不存在还款
            if (EmptyUtil.isEmpty(returnAmtMap)) {
                logger.info("creditlimit返还金额为空，creditlimitid：{}", creditLimit.getPkValue());
                continue;
            }


            // 判断是否是循环额度
            boolean isCircle = CreditPropEnum.CIRCLE.getValue().equals(creditLimit.get("creditprop"));
            BigDecimal totalReturnAmt = BigDecimal.ZERO;
            for (DynamicObject useRec : creditUseArr) {
                // 单据已经释放，不需要判断返还
                if (useRec.getBoolean("isrelease")) {
                    continue;
                }
                ReturnCreditLimitInfo param = returnInfoMap.get(useRec.getLong("sourcebillid"));
                if (EmptyUtil.isEmpty(param)) {
                    continue;
                }
                // isPre keeps the flag of the last matched request and decides below whether this
                // limit's head is updated.
                isPre = param.isPreOccupy();
                // 单据返还金额
                BigDecimal returnAmt = returnAmtMap.get(useRec.getLong("sourcebillentryid"));
                if (EmptyUtil.isEmpty(returnAmt)) {
                    logger.info("creditlimit返还金额为0，占用单源单ID：{}，creditlimitid:{}", useRec.getLong("sourcebillentryid"));
                    continue;
                }

                BigDecimal realAmt = useRec.getBigDecimal("realamt");
                //如果返还金额大于占用金额，则用占用金额
                BigDecimal useAmt = returnAmt.min(realAmt);
                if (useAmt.compareTo(BigDecimal.ZERO) == 0) {
                    logger.info("useAmt为0");
                    continue;
                }
                BigDecimal hasReturnAmt = useRec.getBigDecimal("returnamt");
                if (isCircle || isPre) {
                    // The old returnamt and realamt are captured before the record changes.
                    // batchUpdateHeadAmt receives them as rows of returnamt, id, returnamt,
                    // realamt.
                    paramListUse.add(new Object[]{hasReturnAmt, useRec.getLong("id"), hasReturnAmt, realAmt});
                }

                // 额度使用单状态处理
                if ("cfm_credituse".equals(param.getPreEntityName())) {
                    useRec.set("isrelease", "1");
                }
                useRec.set("modifytime", DateUtils.getCurrentTime());
                useRec.set("modifier", RequestContext.get().getCurrUserId());

                // 还款分录相关信息
                Long bizId = EmptyUtil.isNoEmpty(param.getBizBillId()) ? param.getBizBillId() : param.getReturnBillId();
                DynamicObjectCollection entrys = useRec.getDynamicObjectCollection("returnentry");

                // 合并returnid为空的同业务单返还分录
                List<DynamicObject> notCancelEntrys = entrys.stream().filter(o -> EmptyUtil.isEmpty(o.getLong("e_returnid")) && o.getLong("e_bizbillid") == bizId)
                        .collect(Collectors.toList());

                BigDecimal notCancelAmt = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(notCancelEntrys)) {
                    entrys.removeAll(notCancelEntrys);
                    notCancelAmt = notCancelEntrys.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }

                DynamicObject returnObj = entrys.addNew();
                // The return id prefers the return bill and the business id prefers the business
                // bill, each falling back to the other. cancelReturnAmtByCreditUse matches entries
                // by the same pair.
                Long returnId = EmptyUtil.isNoEmpty(param.getReturnBillId()) ? param.getReturnBillId() : param.getBizBillId();
                returnObj.set("e_returnid", returnId);
                BigDecimal returnEntryAmt = useAmt.add(notCancelAmt);
                returnObj.set("e_bizbillid", bizId);
                returnObj.set("e_amount", returnEntryAmt);
                // e_bizamount = e_amount / the record's creditrate at the precision of its business
                // currency; 700 at rate 7 gives 100.00.
                returnObj.set("e_bizamount", returnEntryAmt.divide(useRec.getBigDecimal("creditrate"), CreditLimitHelper.getAmtPrecision(useRec.getDynamicObject("bizcurrency")), RoundingMode.HALF_UP));
                returnObj.set("e_creator", RequestContext.get().getCurrUserId());
                returnObj.set("e_billtype", param.getPreEntityName());
                returnObj.set("e_returntime", EmptyUtil.isEmpty(param.getReturnTime()) ? DateUtils.getCurrentDate() : param.getReturnTime());
                returnObj.set("e_bizreturnamt", param.getReturnAmt());
                returnObj.set("e_operatetime", DateUtils.getCurrentTime());
                logger.info("creditlimit更新返还分录完成， bizId：{}, useAmt：{}", bizId, useAmt);
                // 额度单分录
                totalReturnAmt = totalReturnAmt.add(useAmt);
                if (isCircle || isPre) {
                    // The sum cannot be empty because an entry was just added. realamt becomes
                    // amount + preamount − all returns, so 1000 + 0 − 300 gives 700. The ratio is
                    // then recalculated by getCreditRatioBySuretyAppend.
                    BigDecimal returnAllAmt = entrys.parallelStream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal::add).get();
                    realAmt = useRec.getBigDecimal("amount").add(useRec.getBigDecimal("preamount").subtract(returnAllAmt));
                    useRec.set("returnamt", returnAllAmt);
                    useRec.set("realamt", realAmt);
                    useRec.set("creditratio", CreditlimitHelper.getCreditRatioBySuretyAppend(useRec, isPre, param.getPreEntityName()));

                    long orgId = useRec.getDynamicObject("org").getLong("id");
                    DynamicObject creditType = useRec.getDynamicObject("credittype");
                    long creditTypeId = creditType != null ? creditType.getLong("id") : 0L;

                    CreditLimitAmtHelper.dealOrgEntryAmt(creditLimit, orgId, isPre, useAmt.negate());
                    CreditLimitAmtHelper.dealTypeEntryAmt(creditLimit, creditTypeId, isPre, useAmt.negate());
                    CreditLimitAmtHelper.dealMultEntryAmt(creditLimit, creditTypeId, orgId, isPre, useAmt.negate());
                    logger.info("creditlimit更新额度单分录完成， bizId：{}, useAmt：{}", bizId, useAmt);
                }
                creditUses.add(useRec);
            }

            logger.info("creditlimit授信性质：{}", isCircle);
            // The head moves by the negated total, and the old avaramt is kept for
            // batchUpdateHeadAmt. A failed checkCreditLimitAmt rolls the whole call back.
            if (isCircle || isPre) {
                logger.info("creditlimit更新返还分录完成， creditLimitid:{}，totalReturnAmt：{}", creditLimit.getPkValue(), totalReturnAmt);
                BigDecimal oldAvaamt = creditLimit.getBigDecimal("avaramt");
                CreditLimitAmtHelper.dealHeadAmt(creditLimit, isPre, totalReturnAmt.negate());
                paramList.add(new Object[]{creditLimit.getBigDecimal("avaramt"), creditLimit.getLong("id"), oldAvaamt});
                String checkMsg = CreditLimitHelper.checkCreditLimitAmt(creditLimit);
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    logger.info("creditlimit更新异常，creditlimitid:{}", creditLimit.getPkValue());
                    throw new KDBizException(checkMsg);
                }
                creditLimits.add(creditLimit);
            }
        }
        // Head rows and record rows are applied in one batch before the limits and records are
        // saved. The background check then compares totals, as in confirmCreditLimit.
        CreditLimitAmtHelper.batchUpdateHeadAmt(paramList, paramListUse);
        TmcDataServiceHelper.save(creditLimits.toArray(new DynamicObject[0]));
        TmcDataServiceHelper.save(creditUses.toArray(new DynamicObject[0]));
        if (creditLimits.size() > 0) {
            ThreadPools.executeOnceIncludeRequestContext("credit_return_check", () -> {
                String checkMsg = CreditLimitHelper.checkCreditUseTotal(creditLimits.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    logger.info("creditlimit_return额度明细汇总和额度单不一致,msg:{}", checkMsg);
                    TmcOperateServiceHelper.execOperate("credituseamtupdate", "cfm_creditlimit", creditLimits.stream().map(o -> o.getLong("id")).toArray(), OperateOption.create());
                }
            });
        }
    }

    /**
     * 获取返还金额
     * 每条条占用记录的返还金额不同，因此需要返回map
     */
    private Map<Long, BigDecimal> getReturnAmtMap(Map<Long, ReturnCreditLimitInfo> returnInfoMap, List<DynamicObject> creditUseArr, DynamicObject creditCurr) {
        Map<Long, BigDecimal> returnAmtMap = new HashMap<>();
        for (Map.Entry<Long, ReturnCreditLimitInfo> infos : returnInfoMap.entrySet()) {
            ReturnCreditLimitInfo param = infos.getValue();
            int amtPrecision = CreditLimitHelper.getAmtPrecision(creditCurr);
            Map<Long, BigDecimal> entryReturnAmtMap = param.getEntryReturnAmtMap();
            if (EmptyUtil.isNoEmpty(entryReturnAmtMap)) {
                for (DynamicObject creditUse : creditUseArr) {
                    BigDecimal ratio = creditUse.getBigDecimal("creditratio");
                    BigDecimal creditRate = (BigDecimal) creditUse.get("creditrate");
                    long sourceBillEntryId = creditUse.getLong("sourcebillentryid");
                    BigDecimal amt = entryReturnAmtMap.get(sourceBillEntryId);
                    if (EmptyUtil.isEmpty(amt)) continue;
                    BigDecimal returnAmt = getReturnAmt(param, creditUse, amt, ratio, creditRate, amtPrecision);
                    returnAmtMap.put(sourceBillEntryId, returnAmt);
                }
            } else {
                // 按sourcebillentryid过滤
                Set<DynamicObject> creditUses = creditUseArr.stream().filter(o -> EmptyUtil.isNoEmpty(param.getId()) && param.getId().equals(o.getLong("sourcebillentryid"))).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(creditUses) && creditUses.size() > 0) {
                    // Several matching records are not told apart; the first one from the set's
                    // iteration supplies the ratio and rate.
                    DynamicObject creditUse = creditUses.iterator().next();
                    BigDecimal ratio = creditUse.getBigDecimal("creditratio");
                    BigDecimal creditRate = (BigDecimal) creditUse.get("creditrate");
                    BigDecimal returnAmt = getReturnAmt(param, creditUse, param.getReturnAmt(), ratio, creditRate, amtPrecision);
                    returnAmtMap.put(param.getId(), returnAmt);
                }
            }
        }
        return returnAmtMap;
    }


    // Converts a business-currency return into limit currency and caps it. A last request ignores
    // the amount and releases what remains. Otherwise an empty ratio counts as 100 and an empty
    // rate as 1. Example: 1000 at ratio 30 and rate 7 with precision 2 gives 2100.00.
    private BigDecimal getReturnAmt(ReturnCreditLimitInfo param, DynamicObject creditUse, BigDecimal returnAmt,
                                    BigDecimal ratio, BigDecimal creditRate, int amtPrecision) {
        if (param.isLast()) {
            return getLastReturnAmount(creditUse);
        }
        ratio = EmptyUtil.isEmpty(ratio) ? Constants.ONE_HUNDRED : ratio;
        creditRate = EmptyUtil.isEmpty(creditRate) ? Constants.ONE : creditRate;
        // Requests whose entity or pre-entity is fbd_surety_append keep their amount unconverted.
        if (!"fbd_surety_append".equals(param.getEntityName()) && !"fbd_surety_append".equals(param.getPreEntityName())) {
            returnAmt = returnAmt.multiply(ratio).divide(Constants.ONE_HUNDRED).multiply(creditRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        }
        // A record with zero realamt returns zero. A larger return is cut to realamt, and a null
        // amount passes through unchanged.
        BigDecimal totalAmt = creditUse.getBigDecimal("realamt");
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
            returnAmt = BigDecimal.ZERO;
        } else if (returnAmt != null && returnAmt.compareTo(totalAmt) > 0) {
            //返还金额大于占用授信金额，则占用金额等于占用授信金额
            returnAmt = totalAmt;
        }

        return returnAmt;
    }

    // For a record without a limit, or on a circle limit, the whole realamt is returned. Otherwise
    // earlier return entries are taken off: realamt 1000 with entries of 300 and 200 gives 500,
    // and a negative result becomes zero.
    private BigDecimal getLastReturnAmount(DynamicObject creditUse) {
        BigDecimal totalAmt = creditUse.getBigDecimal("realamt");
        DynamicObject limit = creditUse.getDynamicObject("creditlimit");
        if (EmptyUtil.isEmpty(limit)) return totalAmt;
        if (!CreditPropEnum.isCircle(limit.getString("creditprop"))) {
            DynamicObjectCollection returnEntrys = creditUse.getDynamicObjectCollection("returnentry");
            BigDecimal hasReturnAmount = returnEntrys.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal returnAmount = totalAmt.subtract(hasReturnAmount);
            return returnAmount.compareTo(BigDecimal.ZERO) > 0 ? returnAmount : BigDecimal.ZERO;
        }

        return totalAmt;
    }

    /**
     * 根据占用记录的返还信息取消占用金额
     */
    private void cancelReturnAmtByCreditUse(List<Pair<DynamicObject, List<DynamicObject>>> creditPairs, Map<Long, ReturnCreditLimitInfo> returnInfoMap) {
        // Undoes returns by removing the matching return entries. For circle limits or
        // preoccupation returns it also lowers returnamt, recomputes realamt and ratio, and adds
        // the removed amount back to the limit's entries and head.
        List<DynamicObject> creditUses = new ArrayList<>(creditPairs.size());
        List<DynamicObject> creditLimits = new ArrayList<>(creditPairs.size());
        List<Object[]> paramList = new ArrayList<>();
        List<Object[]> paramListUse = new ArrayList<>();
        for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
            // 授信额度
            DynamicObject creditLimit = creditPair.getLeft();
            // 占用额度记录
            List<DynamicObject> creditUseList = creditPair.getRight();
            Object creditProp = creditLimit.get("creditprop");
            boolean isCircle = CreditPropEnum.CIRCLE.getValue().equals(creditProp);
            BigDecimal totalReturnAmt = BigDecimal.ZERO;
            boolean isPre = false;
            for (DynamicObject useRec : creditUseList) {
                long sourceBillId = useRec.getLong("sourcebillid");
                // 对应返还传递过来的信息对象
                ReturnCreditLimitInfo param = returnInfoMap.get(sourceBillId);
                // The return and business ids use the same fallbacks as returnAmtByCreditUse.
                Long returnId = EmptyUtil.isEmpty(param.getReturnBillId()) ? param.getBizBillId() : param.getReturnBillId();
                Long bizId = EmptyUtil.isEmpty(param.getBizBillId()) ? param.getReturnBillId() : param.getBizBillId();
                isPre = param.isPreOccupy();
                // 返还分录
                DynamicObjectCollection returnEntrys = useRec.getDynamicObjectCollection("returnentry");
                // 取出返还记录， 因为存在多次返还并且取消部分返还的情况
                // 如果entryReturnAmtMap不为空，需要将所有单据的分录数据都处理了
                Set<Long> bizBillIds = new HashSet<>(param.getEntryReturnAmtMap() != null ? param.getEntryReturnAmtMap().keySet() : Collections.emptySet());
                bizBillIds.add(bizId);
                // Only entries with this return id and a business bill id in the set are removed,
                // so other returns on the same record survive. Example: with entryReturnAmtMap
                // keys {7, 8} plus bizId 9, only return r's entries for 7, 8 and 9 are removed.
                List<DynamicObject> returnObjs = returnEntrys.stream()
                        .filter(o -> o.getLong("e_returnid") == returnId && (bizBillIds.contains(o.getLong("e_bizbillid")))).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(returnObjs)) {
                    logger.info("不存在返还数据，returnid={}, billbizid={}", returnId, bizId);
                    continue;
                }
                // An empty preEntityName is taken from the first removed entry's bill type,
                // because getCreditRatioBySuretyAppend below reads it.
                if (EmptyUtil.isEmpty(param.getPreEntityName())) {
                    param.setPreEntityName(returnObjs.get(0).getString("e_billtype"));
                }
                // 取消返还分录
                returnEntrys.removeAll(returnObjs);

                // 分录总金额
                BigDecimal returnAmt = returnObjs.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal realAmtOld = useRec.getBigDecimal("realamt");
                BigDecimal hasReturnAmt = useRec.getBigDecimal("returnamt");
                if (isCircle || isPre) {
                    // 分录
                    long orgId = useRec.getDynamicObject("org").getLong("id");
                    DynamicObject creditType = useRec.getDynamicObject("credittype");
                    long creditTypeId = creditType != null ? creditType.getLong("id") : 0L;

                    // returnamt drops by the removed amount, passed through getAmountLessZero, and
                    // realamt becomes amount + preamount − returnamt.
                    useRec.set("returnamt", CreditLimitAmtHelper.getAmountLessZero(hasReturnAmt.add(returnAmt.negate())));
                    BigDecimal realAmt = useRec.getBigDecimal("amount").add(useRec.getBigDecimal("preamount").subtract(useRec.getBigDecimal("returnamt")));
                    useRec.set("realamt", CreditLimitAmtHelper.getAmountLessZero(realAmt));
                    //算回占比
                    useRec.set("creditratio", CreditlimitHelper.getCreditRatioBySuretyAppend(useRec, isPre, param.getPreEntityName()));
                    paramListUse.add(new Object[]{hasReturnAmt, useRec.getLong("id"), hasReturnAmt, realAmtOld});
                    logger.info("creditlimit额度单更新分录，returnId:{}, 返还额度：{}", returnId, returnAmt);

                    // 处理组织分录
                    CreditLimitAmtHelper.dealOrgEntryAmt(creditLimit, orgId, isPre, returnAmt);
                    // 处理分录
                    CreditLimitAmtHelper.dealTypeEntryAmt(creditLimit, creditTypeId, isPre, returnAmt);
                    CreditLimitAmtHelper.dealMultEntryAmt(creditLimit, creditTypeId, orgId, isPre, returnAmt);

                }
                // The total grows for every record but reaches the head only for circle limits or
                // preoccupation returns, where it is added back with a positive sign.
                totalReturnAmt = totalReturnAmt.add(returnAmt);
                creditUses.add(useRec);
            }
            logger.info("creditlimit额度单性质：{}", isCircle);
            if (isCircle || isPre) {
                logger.info("creditlimit更新额度单单头金额：id:{}，totalReturnAmt：{}", creditLimit.getPkValue(), totalReturnAmt);
                BigDecimal oldAvaamt = creditLimit.getBigDecimal("avaramt");
                CreditLimitAmtHelper.dealHeadAmt(creditLimit, isPre, totalReturnAmt);
                paramList.add(new Object[]{creditLimit.getBigDecimal("avaramt"), creditLimit.getLong("id"), oldAvaamt});
                String checkMsg = CreditLimitHelper.checkCreditLimitAmt(creditLimit);
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    logger.info("creditlimit额度单更新异常：id:{}, error:{}", creditLimit.getPkValue(), checkMsg);
                    throw new KDBizException(checkMsg);
                }
                creditLimits.add(creditLimit);
            }
        }
        CreditLimitAmtHelper.batchUpdateHeadAmt(paramList, paramListUse);
        TmcDataServiceHelper.save(creditLimits.toArray(new DynamicObject[0]));
        TmcDataServiceHelper.save(creditUses.toArray(new DynamicObject[0]));
        if (creditLimits.size() > 0) {
            ThreadPools.executeOnceIncludeRequestContext("credit_cancel_return_check", () -> {
                String checkMsg = CreditLimitHelper.checkCreditUseTotal(creditLimits.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    logger.info("creditlimit_cancelreturn额度明细汇总和额度单不一致, msg:{}", checkMsg);
                    TmcOperateServiceHelper.execOperate("credituseamtupdate", "cfm_creditlimit", creditLimits.stream().map(o -> o.getLong("id")).toArray(), OperateOption.create());
                }
            });
        }
        logger.info("creditlimit占用单、额度单更新成功");
    }

    /**
     * 删除授信占用
     *
     * @param map key：业务单据主键，Value:分录主键对象
     */

    public void deleteCreditLimitUse(Map<Long, Object> map) {
        // For each bill, deletes its SAVE records except the ones to keep. With entry ids given,
        // records whose entry id is among them survive; without, only the header-level record
        // whose entry id equals the bill id survives. The key passes through String.valueOf, so
        // any key whose text is a number is accepted.
        if (map == null || map.size() == 0) return;
        for (Map.Entry<Long, Object> entry : map.entrySet()) {
            Long billId = Long.parseLong(String.valueOf(entry.getKey()));
            Object entryIds = entry.getValue();
            QFilter filter = new QFilter("sourcebillid", "=", billId).and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
            if (EmptyUtil.isNoEmpty(entryIds)) {
                filter.and(new QFilter("sourcebillentryid", "not in", entryIds));
            } else {
                filter.and(new QFilter("sourcebillentryid", "!=", billId));
            }
            DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{filter});
        }
    }

    private void handleCreditLimit(QFilter[] filters, CreditLimitOperation operation) {
        // Only id and creditlimit are queried, and finding no records throws before any
        // transaction starts.
        DynamicObjectCollection creditUseArr = QueryServiceHelper.query("cfm_credituse", "id,creditlimit", filters);
        if (creditUseArr.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("单据未关联额度占用单，请重新选择授信额度单。", "CreditLimitService_14",
                    "tmc-creditm-business", new Object[0]));
        }
        Map<String, Pair<DynamicObject, List<DynamicObject>>> creditPairMap = new HashMap<>(creditUseArr.size());
        Map<String, String> creditIdsMap = new HashMap<>(creditUseArr.size());
        for (DynamicObject creditUse : creditUseArr) {
            long limitId = creditUse.getLong("creditlimit");
            DynamicObject creditLimit = null;
            // The cache lookup uses the record's own limit id, while pairs are stored under the
            // resolved id, so a merge-source limit is resolved again for each record.
            if (creditPairMap.containsKey(String.valueOf(limitId))) {
                creditLimit = creditPairMap.get(String.valueOf(limitId)).getLeft();
            } else {
                creditLimit = getRealCreditLimitById(limitId);
            }
            if (creditLimit == null) {
                throw new KDBizException(ResManager.loadKDString("未找到授信额度单", "CreditLimitService_15",
                        "tmc-creditm-business", new Object[0]));
            }
            // The resolved limit must carry AUDIT in its status field.
            if (!BillStatusEnum.AUDIT.getValue().equals(creditLimit.get("status"))) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("授信额度单[%s]非已审核状态",
                                "CreditLimitService_18", "tmc-creditm-business", new Object[0]), creditLimit.getString("number")));
            }

            boolean ismergeNew = creditLimit.getBoolean("ismergenew");
            // A record is left out of every pair when its original limit differs from a resolved
            // limit flagged ismergenew.
            if (ismergeNew && limitId != creditLimit.getLong("id")) {
                continue;
            }
            if (creditPairMap.containsKey(creditLimit.getString("id"))) {
                creditPairMap.get(creditLimit.getString("id")).getRight().add(creditUse);
            } else {
                List<DynamicObject> creditUseList = new ArrayList();
                creditUseList.add(creditUse);
                creditPairMap.put(creditLimit.getString("id"), Pair.of(creditLimit, creditUseList));
            }
            creditIdsMap.put(creditLimit.getString("id"), creditLimit.getString("number"));
        }

        List<Long> ids = creditIdsMap.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
        // Everything from updateCreditLimit to the callback's saves runs in the credit_limit
        // transaction. Any exception marks the transaction for rollback and is rethrown, so within
        // this call a failed check leaves neither limits nor records changed. The time spent in
        // updateCreditLimit is logged as updateLocktime.
        try (TXHandle tx = TX.required("credit_limit")) {
            try {
                long startTime = System.currentTimeMillis();
                CreditlimitHelper.updateCreditLimit(ids);
                long updatetime = System.currentTimeMillis();
                List<Pair<DynamicObject, List<DynamicObject>>> creditPair = new ArrayList<>(creditPairMap.values());
                // checkRepeatCreditUses may drop pairs, and an empty result throws just as an
                // empty query does.
                creditPair = CreditLimitHelper.checkRepeatCreditUses(creditPair);
                if (creditPair.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("单据未关联额度占用单，请重新选择授信额度单。", "CreditLimitService_14",
                            "tmc-creditm-business", new Object[0]));
                }
                //处理占用金额
                operation.doOperation(creditPair);
                logger.info("updateLocktime:{}, operTime:{}", updatetime - startTime, System.currentTimeMillis() - startTime);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }


    // Changes the occupation of an audited bill to a new business amount. The target is newAmount
    // × ratio/100 × rate at the limit precision: 2000 at ratio 30 and rate 7 gives 600 × 7 =
    // 4200.00. It is compared with the sum of the records' preamount or amount fields, as chosen
    // by the bean's preOccupy.
    public CreditLimitUseBean updateCreditLimitUse(CreditLimitUseBean useBean) {
        QFilter[] filters = getCreditUseFilter(useBean.getEntityName(), useBean.getPkId(), useBean.getSourceBillEntryId(), BillStatusEnum.AUDIT.getValue());
        handleCreditLimit(filters, creditPairs -> {
            for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
                DynamicObject creditLimit = creditPair.getLeft();
                List<DynamicObject> creditLimitUses = creditPair.getRight();
                // The rate comes from the first record. The ratio comes from the bean, else the
                // first record, else 100.
                BigDecimal rate = creditLimitUses.get(0).getBigDecimal("creditrate");
                BigDecimal newAmount = useBean.getBizAmt();
                BigDecimal creditRatio = useBean.getCreditRatio();
                if (EmptyUtil.isEmpty(creditRatio)) {
                    creditRatio = creditLimitUses.get(0).getBigDecimal("creditratio");
                    creditRatio = creditRatio == null ? Constants.ONE_HUNDRED : creditRatio;
                }

                BigDecimal bizUseAmount = newAmount.multiply(creditRatio.divide(Constants.ONE_HUNDRED, 11, BigDecimal.ROUND_HALF_UP));
                int amtPrecision = CreditLimitHelper.getAmtPrecision(creditLimit.getDynamicObject("currency"));
                BigDecimal useAmt = bizUseAmount.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP);
                BigDecimal allReturnAmt = creditLimitUses.stream().map(o -> o.getBigDecimal("returnamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal alluseAmt = creditLimitUses.stream().map(o -> o.getBigDecimal(useBean.getPreOccupy() ? "preamount" : "amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // An unchanged total returns from the whole callback, so later limits in the list
                // are not processed. A target below what has already been returned is refused.
                if (useAmt.compareTo(alluseAmt) == 0) {
                    return;
                } else if (allReturnAmt.compareTo(useAmt) > 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("授信占用金额[%1$s]小于授信已返还金额[%2$s]，修改占用额度失败", "CreditLimitService_20", "tmc-creditm-business",
                                    new Object[0]), useAmt, allReturnAmt));
                }
                //判断新占用金额是否大于原占用金额
                boolean isAdd = useAmt.compareTo(alluseAmt) > 0;
                String amField = useBean.getPreOccupy() ? "preamount" : "amount";
                boolean updateCreditLimit = false;
                List<DynamicObject> newUpdateCreditUse = new ArrayList<>(creditLimitUses.size());
                for (DynamicObject creditUse : creditLimitUses) {
                    BigDecimal creditUseAmt = BigDecimal.ZERO;
                    BigDecimal returnAmt = creditUse.getBigDecimal("returnamt");
                    creditUse.set("bizamount", newAmount);
                    creditUse.set("bizcreditamount", bizUseAmount);
                    // On an increase, the difference is added when this type and org can still
                    // give it (4200 against 3500 adds 700). Otherwise only the available amount is
                    // added and the ratio is recomputed at 8 decimals. Example: 3500 + 300 = 3800
                    // over 2000 × 7 = 14000 gives 27.14285714; with ratio/100 cut to precision 2,
                    // the field becomes 14000 × 0.27 = 3780.
                    if (isAdd) {
                        //判断金额是不是增加了，增加的话取增加的金额，可用金额是否大于明细，大于则全部增加，小于则按明细可用金额增加
                        useAmt = useAmt.subtract(alluseAmt);
                        DynamicObject creditType = creditUse.getDynamicObject("credittype");
                        BigDecimal creditLimitTypeAmt = CreditLimitHelper.getCreditLimitAvarAmt(creditLimit, creditType != null ? creditType.getLong("id") : 0L, creditUse.getDynamicObject("org").getLong("id"), null);
                        // Zero available leaves this record unchanged and unsaved.
                        if (creditLimitTypeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            logger.info("可改大额度为0");
                            continue;
                        }
                        if (creditLimitTypeAmt.compareTo(useAmt) >= 0) {
                            creditUse.set(amField, creditUse.getBigDecimal(amField).add(useAmt));
                            creditUseAmt = useAmt;
                        } else {
                            creditUse.set(amField, creditUse.getBigDecimal(amField).add(creditLimitTypeAmt));
                            BigDecimal ratio = creditUse.getBigDecimal(amField).multiply(Constants.ONE_HUNDRED).divide(newAmount.multiply(rate), 8, RoundingMode.DOWN);
                            creditUse.set("creditratio", ratio);
                            creditUse.set(amField, newAmount.multiply(rate).multiply(ratio.divide(Constants.ONE_HUNDRED, amtPrecision, RoundingMode.DOWN)));
                            creditUseAmt = creditLimitTypeAmt;
                            useBean.setCreditRatio(ratio);
                        }
                    } else {
                        //金额减少，判断增加的可用金额 - 返还金额大于可改小的额度，则用减少额度-返还额度小于可改小的额度，则把可改小的额度全部减少
                        useAmt = alluseAmt.subtract(useAmt);
                        // On a decrease, only the part not yet returned can be taken off: amount
                        // 3500 with 1000 returned allows 2500. A smaller decrease is subtracted
                        // whole. A larger one removes all 2500 and recomputes the ratio as on an
                        // increase, or sets it to zero when the new amount is empty.
                        BigDecimal minAmount = CreditLimitAmtHelper.getAmountLessZero(creditUse.getBigDecimal(amField).subtract(returnAmt));
                        if (minAmount.compareTo(BigDecimal.ZERO) == 0) {
                            logger.info("占用单已全部返还");
                            continue;
                        }

                        if (minAmount.compareTo(useAmt) >= 0) {
                            creditUse.set(amField, CreditLimitAmtHelper.getAmountLessZero(creditUse.getBigDecimal(amField).add(useAmt.negate())));
                            creditUseAmt = useAmt.negate();
                        } else {
                            creditUse.set(amField, CreditLimitAmtHelper.getAmountLessZero(creditUse.getBigDecimal(amField).subtract(minAmount)));
                            BigDecimal ratio = EmptyUtil.isEmpty(newAmount) ? BigDecimal.ZERO : creditUse.getBigDecimal(amField).multiply(Constants.ONE_HUNDRED).divide(newAmount.multiply(rate), 8, RoundingMode.DOWN);
                            creditUse.set("creditratio", ratio);
                            creditUse.set(amField, newAmount.multiply(rate).multiply(ratio.divide(Constants.ONE_HUNDRED, amtPrecision, RoundingMode.DOWN)));
                            creditUseAmt = minAmount.negate();
                            useBean.setCreditRatio(ratio);
                        }
                    }

                    // realamt is rebuilt as amount + preamount − returnamt. Only records with a
                    // non-zero change are posted to the limit through handleCreditLimtByType, and
                    // the limit is saved only if at least one was.
                    BigDecimal realAmount = creditUse.getBigDecimal("amount").add(creditUse.getBigDecimal("preamount")).subtract(creditUse.getBigDecimal("returnamt"));
                    creditUse.set("realamt", CreditLimitAmtHelper.getAmountLessZero(realAmount));
                    newUpdateCreditUse.add(creditUse);
                    if (BigDecimal.ZERO.compareTo(creditUseAmt) != 0) {
                        updateCreditLimit = true;
                        // 根据金额类型处理金额
                        CreditLimitHelper.handleCreditLimtByType(creditLimit, creditUse, creditUseAmt, useBean.getPreOccupy());
                    }
                }
                if (updateCreditLimit) {
                    SaveServiceHelper.save(new DynamicObject[]{creditLimit}); // 更新额度单
                }
                if (newUpdateCreditUse.size() > 0) {
                    SaveServiceHelper.save(newUpdateCreditUse.toArray(new DynamicObject[0])); //更新占用单
                }
            }
        });
        return useBean;
    }

    private QFilter[] getCreditUseFilter(String entityName, Long pkId, Long billEntryId, String billStatus) {
        // Selects records of one source bill in one status. An entry id narrows the match to that
        // entry; otherwise all the bill's records match, header-level included.
        QFilter filter = new QFilter("sourcetype", "=", entityName).and("sourcebillid", "=", pkId).and("billstatus", "=", billStatus);
        // 传入分录ID时按分录过滤
        if (EmptyUtil.isNoEmpty(billEntryId)) {
            filter.and("sourcebillentryid", "=", billEntryId);
        }
        return new QFilter[]{filter};
    }

    /**
     * 批量返还、批量取消返还的占用单过滤条件
     */
    private QFilter[] getBatchCreditUseFilter(Set<String> entityNames, Set<Long> pkIds, String billStatus) {
        // Entity names and bill ids are separate in-lists, so any listed id matches under any
        // listed entity name.
        QFilter sourceTypeFilter = new QFilter("sourcetype", "in", entityNames);
        QFilter sourceIdFilter = new QFilter("sourcebillid", "in", pkIds);
        QFilter billStatusFilter = new QFilter("billstatus", "=", billStatus);
        return new QFilter[]{sourceTypeFilter, sourceIdFilter, billStatusFilter};
    }


    private DynamicObject getCreditLimit(Object creditLimitId) {
        return TmcDataServiceHelper.loadSingle(creditLimitId, "cfm_creditlimit");
    }

    private DynamicObject getRealCreditLimitById(Object creditLimitId) {
        DynamicObject creditLimit = getCreditLimit(creditLimitId);
        return getRealCreditLimit(creditLimit);
    }

    private DynamicObject getRealCreditLimit(DynamicObject creditLimit) {
        // Follows ismergesrc links recursively until it reaches a limit that is not a merge
        // source; amounts are posted to that limit.
        if (creditLimit.getBoolean("ismergesrc")) {
            DynamicObject targetCredit = CreditLimitHelper.getMergeTargetCredit(creditLimit);
            return getRealCreditLimit(targetCredit);
        }
        return creditLimit;
    }

    @FunctionalInterface
    interface CreditLimitOperation {
        /**
         * Runs inside handleCreditLimit's transaction with pairs of a resolved limit and its
         * records. An exception it throws rolls back the whole call.
         */
        void doOperation(List<Pair<DynamicObject, List<DynamicObject>>> creditPairs);
    }

    @FunctionalInterface
    interface CreditVarietyOperation {
        /**
         * The returned flag says whether the credit type changed; updateCreditVariety does not
         * read it.
         */
        boolean doOperation(DynamicObject creditType);
    }

    /**
     * 更新授信类别
     */
    private static void updateCreditVariety(Long creditTypeId, CreditVarietyOperation operation) {
        // Loads the credit type, then requests a mutex on its id for the save operation. If the
        // mutex is held elsewhere, the call throws with the type's number. The mutex is released
        // in finally whether the operation saves, skips or throws.
        String opKey = "save";
        DynamicObject creditType = TmcDataServiceHelper.loadSingle(creditTypeId, "cfm_credittype");
        boolean isGetLock = MutexServiceHelper.request(creditTypeId.toString(), "cfm_credittype", opKey);
        if (!isGetLock) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                            "%1$s授信类别失败, 授信类别%2$s正在被更新, 请稍后重试。",
                            "CreditLimitService_17", "tmc-creditm-business", new Object[0]), opKey, creditType.getString("number")));
        } else {

            try {
                operation.doOperation(creditType);
            } finally {
                if (isGetLock) {
                    MutexServiceHelper.release(creditTypeId.toString(), "cfm_credittype", opKey);
                }
            }
        }
    }


}
