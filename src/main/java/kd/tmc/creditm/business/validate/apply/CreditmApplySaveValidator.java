/*
 * Checks credit limit apply bills on save, adding an error message for each broken rule rather
 * than stopping at the first one. Each bill is checked for a credit limit reference that fits its
 * apply type, for an org share type allowed for non-group limits, and for entry rows that fill the
 * total or the single amount but not both. Only when a credit limit is referenced does it go on to
 * require that limit to be audited and open, and to have no apply bill reported by
 * CreditlimitApplyHelper.
 */
package kd.tmc.creditm.business.validate.apply;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.business.helper.CreditlimitApplyHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditmApplySaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the referenced limit, the apply type, the group flag, the share type and both entry
        // collections with their amount fields, so validate can read them.
        List<String> sel = super.getSelector();
        sel.add("creditlimit");
        sel.add("applytype");
        sel.add("isgrouplimit");
        sel.add("orgsharetype");
        sel.add("org");
        sel.add("entry_org");
        sel.add("entry_org.o_totalamt");
        sel.add("entry_org.o_singleamt");
        sel.add("entry_type");
        sel.add("entry_type.t_totalamt");
        sel.add("entry_type.t_singleamt");
        return sel;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();

            DynamicObject limit = data.getDynamicObject("creditlimit");
            String applyType = data.getString("applytype");
            // An ADD application must not point at an existing limit, while every other apply type
            // must; for example, an ADD bill with a limit selected fails the first check.
            if(CreditmApplyTypeEnum.ADD.getValue().equals(applyType) && EmptyUtil.isNoEmpty(limit)){
                addErrorMessage(dataEntity,CreditmBusResourceEnum.CreditmApplySaveValidator_0.loadKDString());
            }else if (!CreditmApplyTypeEnum.ADD.getValue().equals(applyType) && EmptyUtil.isEmpty(limit)){
                addErrorMessage(dataEntity,CreditmBusResourceEnum.CreditmApplySaveValidator_1.loadKDString());
            }

            boolean isGroup = data.getBoolean("isgrouplimit");
            String orgShareType = data.getString("orgsharetype");
            // Only group limits may use a share type other than APPOINTSHARE.
            if(!isGroup && !OrgShareTypeEnum.APPOINTSHARE.getValue().equals(orgShareType)){
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplySaveValidator_2.loadKDString());
            }

            // 类型分录的总额度与单笔额度不可同时填写
            DynamicObjectCollection typeEntries = data.getDynamicObjectCollection("entry_type");
            for (DynamicObject typeEntry : typeEntries) {
                BigDecimal tTotalAmt = typeEntry.getBigDecimal("t_totalamt");
                BigDecimal tSingleAmt = typeEntry.getBigDecimal("t_singleamt");
                // The message is added once per offending row, so a bill with two such rows gets
                // it twice.
                if(EmptyUtil.isNoEmpty(tTotalAmt) && EmptyUtil.isNoEmpty(tSingleAmt)){
                    addErrorMessage(dataEntity,CreditmBusResourceEnum.CreditmApplySaveValidator_3.loadKDString());
                }
            }

            // 组织分录的总额度与单笔额度不可同时填写
            DynamicObjectCollection orgEntries = data.getDynamicObjectCollection("entry_org");
            for (DynamicObject orgEntry : orgEntries) {
                BigDecimal oTotalAmt = orgEntry.getBigDecimal("o_totalamt");
                BigDecimal oSingleAmt = orgEntry.getBigDecimal("o_singleamt");
                if(EmptyUtil.isNoEmpty(oTotalAmt) && EmptyUtil.isNoEmpty(oSingleAmt)){
                    addErrorMessage(dataEntity,CreditmBusResourceEnum.CreditmApplySaveValidator_4.loadKDString());
                }
            }

            // Without a limit the remaining checks are skipped; a missing limit on a non-ADD bill
            // was already reported above.
            if(EmptyUtil.isEmpty(limit)){
                continue;
            }

            // The limit must be audited and not closed, and either failure gives the same message.
            if(!BillStatusEnum.isAudit(limit.getString("status"))
                    || limit.getBoolean("isclose")){
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplySubmitValidator_29.loadKDString());
            }

            // A non-empty result holds apply bill numbers, which the message shows together with
            // the limit number.
            String applyBillnos = CreditlimitApplyHelper.validateExistApplyBill(data);
            if (EmptyUtil.isNoEmpty(applyBillnos)){
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplySubmitValidator_30.loadKDString(limit.getString("number"), applyBillnos));
            }
        }
    }

}
