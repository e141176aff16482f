/*
 * Blocks un-auditing a credit limit when other data still depends on it. Each entity is checked in
 * order: records pointing to it as their framework, saved non-copy credit uses whose source bill
 * can be loaded, and a linked apply bill. For a merged record, the audited copied uses of the
 * merged limit are compared with the audited uses of its first source limit, and any bill with a
 * different realamt is reported. Failures are attached to the entity through addErrorMessage
 * rather than thrown.
 */
package kd.tmc.creditm.business.validate.creditlimit;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.tmc.creditm.business.helper.CreditlimitApplyHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

//授信反审核校验
public class CreditLimitUnAuditValidator extends AbstractTmcBizOppValidator {
    private static Log logger = LogFactory.getLog(CreditLimitUnAuditValidator.class);

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            //框架协议反审核校验
            if (data.getBoolean("isframework")) {
                // Finds credit limits whose framework field holds this record's key, then splits
                // their numbers into framework and ordinary lists joined with "、", each raising
                // its own error; no continue follows, so the later checks still run.
                DynamicObjectCollection query = QueryServiceHelper.query("cfm_creditlimit", "number,isframework", new QFilter[]{new QFilter("framework", "in", data.getPkValue())});
                String frameStr = query.stream().filter(o -> o.getBoolean("isframework")).map(o -> o.getString("number")).collect(Collectors.joining("、"));
                String limitStr = query.stream().filter(o -> !o.getBoolean("isframework")).map(o -> o.getString("number")).collect(Collectors.joining("、"));
                if (EmptyUtil.isNoEmpty(frameStr)) {
                    addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitUnAuditValidator_3.loadKDString(frameStr));
                }
                if (EmptyUtil.isNoEmpty(limitStr)) {
                    addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitUnAuditValidator_4.loadKDString(limitStr));
                }
            }

            // 检查授信引用
            String checkMsg = checkCreditSelected(data.getLong("id"));
            // A non-empty message means a referencing bill was found, or its entity failed to
            // load; the apply-bill and merge checks are then skipped for this entity.
            if (EmptyUtil.isNoEmpty(checkMsg)){
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitUnAuditValidator_2.loadKDString(checkMsg) );
                continue;
            }
            // 检查是否存在关联的授信申请
            DynamicObject applyBill = CreditlimitApplyHelper.getCreditLimitApplyBill(data.getLong("id"), 0L);
            // When an apply bill is returned, its billno goes into the message and the merge
            // comparison is skipped.
            if (EmptyUtil.isNoEmpty(applyBill)){
                addErrorMessage(entity,  CreditmBusResourceEnum.CreditLimitUnAuditValidator_5.loadKDString(applyBill.getString("billno")));
                continue;
            }
            if (data.getBoolean("ismergenew")) {
                // Only the first returned source limit, index 0, is compared, even if several are
                // returned.
                DynamicObject[] srcCreditLimit = CreditLimitHelper.getMergeSrcCredit(data);
                if (EmptyUtil.isNoEmpty(srcCreditLimit)) {
                    // 合并授信与源授信的占用金额不一致的记录
                    String notEqualDataSetSql = "realamt!=srcrealamt";
                    // The four data sets are closed when the comparison ends.
                    try (DataSet creditUseDs = getCreditUseDs(data.getLong("id"), true);
                         DataSet srcCreditUseDs = getCreditUseDs(srcCreditLimit[0].getLong("id"), false);
                         // A full join keeps uses that exist on only one side, matched by both source
                         // bill id and source entry id, so a bill occupied by just one of the two
                         // limits still appears in the result.
                         DataSet resultDs = creditUseDs.fullJoin(srcCreditUseDs).on("sourcebillentryid", "sourcebillentryid")
                                 .on("sourcebillid", "sourcebillid")
                                 .select(new String[]{"realamt", "sourcebillno"}, new String[]{"realamt srcrealamt", "sourcebillno srcbillno"})
                                 .finish();
                         // For a row present only on the source side, sourcebillno is null, so the
                         // number is taken from srcbillno instead.
                         DataSet notEqualDs = resultDs.filter(notEqualDataSetSql).select("case when sourcebillno=null then srcbillno else sourcebillno end sourcebillno")) {
                        if (!notEqualDs.isEmpty()) {
                            StringBuilder sourceBillNo = new StringBuilder(128);
                            for (Row notEqualRow : notEqualDs) {
                                sourceBillNo.append(notEqualRow.getString("sourcebillno")).append("、");
                            }
                            String billNos = "";
                            // Drops the trailing separator: rows B1 and B2 build "B1、B2、", which
                            // becomes "B1、B2".
                            if (sourceBillNo.length() > 0) {
                                billNos = sourceBillNo.substring(0, sourceBillNo.length() - 1);
                            }
                            addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitUnAuditValidator_1.loadKDString(billNos));
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查授信是否已经被其他单子引用
     */
    private String checkCreditSelected(long creditLimitId){
        // Stays empty, meaning no blocking reference, when no saved non-copy uses exist or no bill
        // is found.
        String entityName = "";
        // 查询使用情况
        DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "sourcebillid,sourcetype",
                new QFilter[]{new QFilter("creditlimit", "=", creditLimitId)
                        .and("billstatus", "=", BillStatusEnum.SAVE.getValue())
                        .and("iscopy", "=", "0")});
        if (EmptyUtil.isNoEmpty(creditUses)){
            // Groups source bill ids by source entity, for example {typeA:[1,2], typeB:[3]}, so
            // each entity is loaded with one query.
            Map<String, List<Long>> creditMap = creditUses.stream().collect(Collectors.groupingBy(o -> o.getString("sourcetype"),
                    Collectors.mapping(o -> o.getLong("sourcebillid"), Collectors.toList())));

            List<String> checkRefEntityIds = creditUses.stream().map(item -> item.getString("sourcetype")).collect(Collectors.toList());
            // The entries are only walked when this result map is non-empty; its contents are not
            // inspected further.
            Map<Object, BaseDataCheckRefrenceResult>  checkReferenceResult = BaseDataRefrenceHelper.checkRefrenced("cfm_creditlimit",
                    new Object[]{creditLimitId}, null, checkRefEntityIds, null);
            if (EmptyUtil.isNoEmpty(checkReferenceResult)){
                for (Map.Entry<String, List<Long>> credit : creditMap.entrySet()) {
                    QFilter filter = new QFilter("id", "in", credit.getValue());
                    // Bills of this entity are matched on bindid against the ids as strings rather
                    // than on id.
                    if ("cfm_use_credit".equals(credit.getKey())){
                        filter = new QFilter("bindid", "in", credit.getValue().stream().map(String::valueOf).collect(Collectors.toSet()));
                    }
                    try {
                        // The first bill found returns at once as "display name/billno", or just
                        // the display name if the entity has no billno property.
                        DynamicObject bizBill = TmcDataServiceHelper.loadSingle(credit.getKey(), "id,billno", new QFilter[]{filter});
                        if (EmptyUtil.isNoEmpty(bizBill)){
                            entityName = bizBill.getDataEntityType().getDisplayName().getLocaleValue();
                            if (bizBill.getDataEntityType().getProperties().containsKey("billno")) {
                                entityName = String.join("", entityName, "/", bizBill.getString("billno"));
                            }
                            return entityName;
                        }
                    } catch (Exception e){
                        // On a load failure the entity key is kept as the message and the loop
                        // moves on; if no later entity yields a bill, the key is returned and
                        // un-audit is still blocked.
                        entityName = credit.getKey();
                        logger.error(e);
                    }
                }
            }
        }
        return entityName;

    }

    /**
     * Returns audited uses of one limit; with isMerge only copied uses (iscopy "1") are kept,
     * which is how the merged limit's side of the comparison is built.
     */
    private DataSet getCreditUseDs(Long creditlimitId, boolean isMerge) {
        QFilter filter = new QFilter("creditlimit", "=", creditlimitId)
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        if (isMerge) {
            filter.and(new QFilter("iscopy", "=", "1"));
        }

        // The columns match the join keys and the realamt and sourcebillno fields selected in
        // validate.
        return QueryServiceHelper.queryDataSet("getCreditUseDs",
                "cfm_credituse",
                "sourcebillno,sourcebillentryid,sourcebillid,realamt",
                new QFilter[]{filter},
                null);
    }
}
