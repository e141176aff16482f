/*
 * Prepares credit limit bills during save: each bill may run the merged-credit submit, then has
 * its amounts recalculated, its surety flag and guarantee use recorded, and its org share type and
 * framework flag set. getSelector lists the fields the operation loads, and process then updates
 * each bill in place. When the operation carries the op_from_isc variable, audited bills also have
 * their guarantee use confirmed after the loop.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.helper.CreditLimitBusinessHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditLimitSaveService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("name");
		selector.add("number");
		selector.add("avaramt");
		selector.add("totalamt");
		selector.add("useamt");
		selector.add("ismergesrcclose");
		selector.add("creditltmsh_entry");
		selector.add("creditlmttype_entry");
		selector.add("e_avaramt");
		selector.add("e_totalamt");
		selector.add("et_avaramt");
		selector.add("et_totalamt");
		selector.add("sourcebillids");
		selector.add("issurety");
		selector.add("orgsharetype");
		selector.add("isframework");
		return selector;
	}

	public void process(DynamicObject[] dataEntitys) throws KDException {
		// The form id is read from the first bill only, so every bill in the batch is treated as
		// that form when isframework is set below.
		String billFormId = dataEntitys[0].getDataEntityType().getName();
		for (DynamicObject dataEntity : dataEntitys) {
			boolean isMergeNew = dataEntity.getBoolean("ismergenew");
			if(isMergeNew) {
				// 执行合并授信提交逻辑(合并提交、合并新增)
				CreditLimitHelper.mergedCreditSubmit(dataEntity);
			}
			CreditLimitBusinessHelper.updateAmount(dataEntity);
			setIsSurety(dataEntity);
			CreditLimitHelper.saveGuaranteeUse(dataEntitys);
			// A bill that is not a group limit always gets orgsharetype appointshare, overwriting
			// any value entered.
			if(!(boolean)dataEntity.get("isgrouplimit")) {
				dataEntity.set("orgsharetype", "appointshare");
			}
			// Any other form id leaves isframework unchanged.
			if("creditm_limit_framework".equals(billFormId)) {
				dataEntity.set("isframework", true);
			} else if("cfm_creditlimit".equals(billFormId)) {
				dataEntity.set("isframework", false);
			}
		}

		if (getOperationVariable().containsKey("op_from_isc")) {
			handleFromIsc(dataEntitys);
		}
	}

	/**
	 * issurety follows whether entry_surety has any rows, so it is recomputed on every save and
	 * cleared once the rows are removed.
	 */
	private static void setIsSurety(DynamicObject dataEntity) {
		if(EmptyUtil.isNoEmpty(dataEntity.getDynamicObjectCollection("entry_surety"))) {
			dataEntity.set("issurety", true);
		} else {
			dataEntity.set("issurety", false);
		}
	}

	/**
	 * 由ISC发起的操作：对已审核的单据确认担保占用
	 * 
	 * @param dataEntitys
	 */
	private void handleFromIsc(DynamicObject[] dataEntitys) {
		// Only bills already in audit status are confirmed, and the helper is not called at all
		// when none are.
		List<DynamicObject> datas = new ArrayList<>();
		for (DynamicObject dynamicObject : dataEntitys) {
			if (BillStatusEnum.AUDIT.getValue().equals(dynamicObject.getString("status"))) {
				datas.add(dynamicObject);
			}
		}
		if (EmptyUtil.isNoEmpty(datas)) {
			GuaranteeUseHelper.confirmGuaranteeUse(datas.toArray(new DynamicObject[0]));
		}
	}
}
