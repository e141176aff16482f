/*
 * Does the platform's part in one short run: makes base data, saves and audits a credit limit
 * through the operation engine, occupies and confirms credit for a business bill through
 * CreditLimitService, then leaves a second bill's occupation unconfirmed and tries to un-audit
 * the limit.
 */
package kd.tmc.creditm.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * Runs one occupy, confirm and un-audit cycle against a single group credit limit and prints the
 * stored limit after each step, so the effect of every call can be read from the console. Base
 * records and bills are built and saved by newSaved. The limit itself goes through the save and
 * audit operations. Each occupation goes to CreditLimitService as a CreditLimitUseBean built by
 * useBean. printLimit reloads the limit by its pk each time, so the printed amounts are what
 * storage holds rather than the local object. The limit is audited before any occupation, and each
 * bill is saved before its pk is read into a bean.
 */
public class CreditExample {

    private static final String BILL_ENTITY = "cfm_loanbill";

    public static void main(String[] args) {
        DynamicObject currency = newSaved("bd_currency", "number", "CNY", "sign", "¥", "amtprecision", 2);
        DynamicObject group = newSaved("bos_org", "number", "G01", "name", "集团");
        // The company is saved with the group as its parent. The limit belongs to the group and is
        // shared downward, and the occupations below are made for the company.
        DynamicObject company = newSaved("bos_org", "number", "C01", "name", "子公司", "parent", group);
        DynamicObject creditType = newSaved("cfm_credittype", "number", "LOAN", "name", "流动资金贷款");

        DynamicObject limit = TmcDataServiceHelper.newDynamicObject("cfm_creditlimit");
        limit.set("number", "CL-001");
        limit.set("org", group);
        limit.set("currency", currency);
        limit.set("credittype", creditType);
        limit.set("totalamt", "10000");
        limit.set("isgrouplimit", true);
        limit.set("orgsharetype", "downshare");
        limit.set("creditprop", "circle");
        limit.set("startdate", date(2026, 1, 1));
        limit.set("enddate", date(2027, 12, 31));
        // Save is given the object itself, while audit and later unaudit are given only the pk
        // that the save left on it.
        print("save", OperationServiceHelper.executeOperate("save", "cfm_creditlimit", new Object[]{limit}, OperateOption.create()));
        print("audit", OperationServiceHelper.executeOperate("audit", "cfm_creditlimit", new Object[]{limit.getPkValue()}, OperateOption.create()));
        printLimit(limit);

        CreditLimitService service = new CreditLimitService();
        DynamicObject bill = newSaved(BILL_ENTITY, "billno", "LOAN-001", "creditlimit", limit);
        // The bean names the limit only by its number CL-001 and carries the bill's pk and entity,
        // which are what the later confirm uses to find this occupation.
        service.autoUseCreditLimit(useBean(bill, company, currency, creditType, "3000"));
        System.out.println("occupied LOAN-001 for 3000 (not yet confirmed)");
        printLimit(limit);

        CreditLimitInfo info = new CreditLimitInfo();
        // Confirmation finds the occupation through the same bill pk and entity name that the
        // occupying bean carried, plus the bill number.
        info.setId((Long) bill.getPkValue());
        info.setEntityName(BILL_ENTITY);
        info.setBillno("LOAN-001");
        service.confirmCreditLimit(info);
        System.out.println("confirmed LOAN-001");
        printLimit(limit);

        DynamicObject second = newSaved(BILL_ENTITY, "billno", "LOAN-002", "creditlimit", limit);
        // A second bill takes 1000 against the same limit and is left unconfirmed, so the un-audit
        // below runs while an occupation is still open; print reports either success or the
        // refusal message.
        service.autoUseCreditLimit(useBean(second, company, currency, creditType, "1000"));
        System.out.println("occupied LOAN-002 for 1000, left unconfirmed");
        print("unaudit", OperationServiceHelper.executeOperate("unaudit", "cfm_creditlimit", new Object[]{limit.getPkValue()}, OperateOption.create()));
        printLimit(limit);
    }

    /**
     * Every bean points at limit CL-001 and at the same org, currency and credit type; only the
     * bill and amount vary. A credit ratio of 100 is on the same percent scale that creditPartUse
     * writes.
     */
    private static CreditLimitUseBean useBean(DynamicObject bill, DynamicObject org, DynamicObject currency, DynamicObject creditType, String amount) {
        CreditLimitUseBean bean = new CreditLimitUseBean();
        bean.setCreditLimitNo("CL-001");
        bean.setOrgId((Long) org.getPkValue());
        bean.setCurrencyId((Long) currency.getPkValue());
        bean.setCreditTypeId((Long) creditType.getPkValue());
        bean.setBizAmt(new BigDecimal(amount));
        bean.setCreditRatio(new BigDecimal(100));
        bean.setPkId((Long) bill.getPkValue());
        bean.setEntityName(BILL_ENTITY);
        return bean;
    }

    /**
     * fieldValues alternate field name and value, and names must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException at i + 1. The object is saved before it is returned, so
     * callers read its pk afterwards.
     */
    private static DynamicObject newSaved(String entity, Object... fieldValues) {
        DynamicObject object = TmcDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static Date date(int year, int month, int day) {
        // Midnight in the JVM's default zone, e.g. 2026-01-01 becomes that day's 00:00 local time.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void print(String operation, OperationResult result) {
        System.out.println(operation + ": " + (result.isSuccess() ? "success" : "refused: " + result.getMessage()));
    }

    private static void printLimit(DynamicObject limit) {
        // Reads the stored row by pk instead of printing the passed object, whose amounts the
        // service calls are not shown to change.
        DynamicObject stored = TmcDataServiceHelper.loadSingle(limit.getPkValue(), "cfm_creditlimit");
        System.out.printf("  limit %s status %s: total %s, used %s, pre-occupied %s, available %s%n", stored.getString("number"),
                stored.getString("status"), stored.getString("totalamt"), stored.getString("useamt"),
                stored.getString("preamt"), stored.getString("avaramt"));
    }
}
