/*
 * Test data made afresh for each test: an empty store, a currency, a group org with one company
 * below it and one outside, a credit type, and helpers to make limits, business bills and the
 * requests other modules send.
 */
package kd.tmc.creditm;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditFixture {

    public static final String BILL = "cfm_loanbill";

    public final DynamicObject currency;
    public final DynamicObject group;
    public final DynamicObject company;
    public final DynamicObject outsider;
    public final DynamicObject type;

    public CreditFixture() {
        DataStore.clear();
        currency = saved("bd_currency", "number", "CNY", "sign", "¥", "amtprecision", 2);
        group = saved("bos_org", "number", "G01", "name", "集团");
        company = saved("bos_org", "number", "C01", "name", "子公司", "parent", group);
        outsider = saved("bos_org", "number", "X01", "name", "外部公司");
        type = saved("cfm_credittype", "number", "LOAN", "name", "贷款");
    }

    /** Makes an object of the entity with the given field values and stores it. */
    public static DynamicObject saved(String entity, Object... fieldValues) {
        DynamicObject object = TmcDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static OperationResult operate(String operation, String entity, DynamicObject bill) {
        return OperationServiceHelper.executeOperate(operation, entity, new Object[]{bill}, OperateOption.create());
    }

    public static DynamicObject load(DynamicObject bill) {
        return TmcDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /** A circle group limit of the group org, down-shared, 2026-2027, not yet saved. */
    public DynamicObject newLimit(String number, String total) {
        DynamicObject limit = TmcDataServiceHelper.newDynamicObject("cfm_creditlimit");
        limit.set("number", number);
        limit.set("org", group);
        limit.set("currency", currency);
        limit.set("credittype", type);
        limit.set("totalamt", total);
        limit.set("isgrouplimit", true);
        limit.set("orgsharetype", "downshare");
        limit.set("creditprop", "circle");
        limit.set("startdate", date(2026, 1, 1));
        limit.set("enddate", date(2027, 12, 31));
        return limit;
    }

    /** The limit saved and audited through the operation engine. */
    public DynamicObject auditedLimit(String number, String total) {
        DynamicObject limit = newLimit(number, total);
        operate("save", "cfm_creditlimit", limit);
        operate("audit", "cfm_creditlimit", limit);
        return load(limit);
    }

    /** A stored business bill of another module that refers to the limit. */
    public static DynamicObject bill(String billno, DynamicObject limit) {
        return saved(BILL, "billno", billno, "creditlimit", limit);
    }

    /** A request of the company to occupy the amount at ratio 100 for the bill on the limit. */
    public CreditLimitUseBean useBean(DynamicObject limit, DynamicObject bill, String amount) {
        CreditLimitUseBean bean = new CreditLimitUseBean();
        bean.setCreditLimitId((Long) limit.getPkValue());
        bean.setCreditLimitNo(limit.getString("number"));
        bean.setOrgId((Long) company.getPkValue());
        bean.setCurrencyId((Long) currency.getPkValue());
        bean.setCreditTypeId((Long) type.getPkValue());
        bean.setBizAmt(new BigDecimal(amount));
        bean.setCreditRatio(new BigDecimal(100));
        bean.setPkId((Long) bill.getPkValue());
        bean.setEntityName(BILL);
        bean.setPreOccupy(false);
        return bean;
    }

    public static CreditLimitInfo info(DynamicObject bill) {
        CreditLimitInfo info = new CreditLimitInfo();
        info.setId((Long) bill.getPkValue());
        info.setEntityName(BILL);
        info.setBillno(bill.getString("billno"));
        return info;
    }
}
