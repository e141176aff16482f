/*
 * Checking and occupying credit for a business bill through CreditLimitService.
 */
package kd.tmc.creditm;

import static kd.tmc.creditm.CreditFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * Covers checking, reading and occupying available credit through CreditLimitService; its static
 * helpers are also used by the confirm tests.
 */
class CreditLimitOccupyTest {

    private final CreditLimitService s = new CreditLimitService();
    private CreditFixture f;

    @BeforeEach
    void setUp() {
        f = new CreditFixture();
    }

    /**
     * Every occupation record whose source bill id is the bill's key, whatever its status.
     */
    static List<DynamicObject> uses(DynamicObject bill) {
        return DataStore.load("cfm_credituse", new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
    }

    static String n(Object x) {
        // BigDecimals lose trailing zeros and print without an exponent, so 3000.00 gives "3000";
        // anything else, null included, goes through String.valueOf.
        return x instanceof BigDecimal d ? d.stripTrailingZeros().toPlainString() : String.valueOf(x);
    }

    static String v(DynamicObject o, String fields) {
        String r = "";
        // Each value is followed by a slash, the last one too, so "billstatus,amount" reads like
        // "A/3000/".
        for (String k : fields.split(",")) r += n(o.get(k)) + "/";
        return r;
    }

    private String ava(DynamicObject limit, Consumer<CreditLimitUseBean> edit) {
        // Every query makes a new bill X with an amount of 1, and the edit changes only the bean
        // fields that the case is about.
        CreditLimitUseBean bean = f.useBean(limit, bill("X", limit), "1");
        edit.accept(bean);
        return n(s.getCreditLimitAvaAmt(bean));
    }

    private String refused(Runnable call) {
        return assertThrows(RuntimeException.class, call::run).getMessage();
    }

    /** Audited, 10000, an org row (the group, 4000), a type row (LOAN, 6000). */
    static DynamicObject rowLimit(CreditFixture f) {
        // Not yet saved: the rows are added first, then save and audit run through the operation
        // engine and the stored limit is reloaded.
        DynamicObject limit = f.newLimit("CL", "10000");
        DynamicObject org = limit.getDynamicObjectCollection("entry_org").addNew();
        // Each row's coverage collection gets one element that holds only the group's or the
        // type's id.
        org.getDynamicObjectCollection("o_org").addNew().set("fbasedataid_id", f.group.getPkValue());
        org.set("o_totalamt", "4000");
        DynamicObject type = limit.getDynamicObjectCollection("entry_type").addNew();
        type.getDynamicObjectCollection("t_credittype").addNew().set("fbasedataid_id", f.type.getPkValue());
        type.set("t_totalamt", "6000");
        operate("save", "cfm_creditlimit", limit);
        operate("audit", "cfm_creditlimit", limit);
        return load(limit);
    }

    @Test
    void autoUseWritesADraftOccupation() {
        DynamicObject limit = f.auditedLimit("CL", "10000");
        DynamicObject bill = bill("B1", limit);
        assertTrue(s.autoUseCreditLimit(f.useBean(limit, bill, "3000")).isSuccess());
        assertEquals(1, uses(bill).size());
        assertEquals("A/3000/", v(uses(bill).get(0), "billstatus,amount"));
    }

    @Test
    void availableAmountFollowsStatusPeriodAndRows() {
        DynamicObject limit = rowLimit(f);
        // Inside the limit's period the company, which is under the group, gets 4000: of the total
        // 10000, the type row's 6000 and the org row's 4000, the org row is the tightest.
        assertEquals("4000", ava(limit, b -> {
            b.setStartDate(date(2026, 1, 1));
            b.setEndDate(date(2027, 12, 31));
        }));
        // Any single mismatch leaves nothing available: an org outside the group, a type that the
        // type row lacks, an end after the limit's end, or a start before its start.
        assertEquals("0", ava(limit, b -> b.setOrgId((Long) f.outsider.getPkValue())));
        Long bond = (Long) saved("cfm_credittype", "number", "BOND").getPkValue();
        assertEquals("0", ava(limit, b -> b.setCreditTypeId(bond)));
        assertEquals("0", ava(limit, b -> b.setEndDate(date(2028, 1, 1))));
        assertEquals("0", ava(limit, b -> b.setStartDate(date(2025, 12, 31))));

        // A closed limit shows 0 with no other change to the request, and so does a limit that was
        // saved but never audited.
        limit.set("isclose", true);
        operate("save", "cfm_creditlimit", limit);
        assertEquals("0", ava(limit, b -> {}));
        DynamicObject draft = f.newLimit("CLD", "10000");
        operate("save", "cfm_creditlimit", draft);
        assertEquals("0", ava(draft, b -> {}));
    }

    @Test
    void limitWithoutOrgRowsShowsCreditOnlyToTheOrgsItCovers() {
        // Without the group-limit flag and without org rows, the credit is shown to the limit's
        // own org, the group, and not to the company below it; the group limit in the last
        // assertion does share its 8000 down to the company.
        DynamicObject limit = f.newLimit("OCC-B", "8000");
        limit.set("isgrouplimit", false);
        operate("save", "cfm_creditlimit", limit);
        operate("audit", "cfm_creditlimit", limit);
        limit = load(limit);
        assertEquals("8000", ava(limit, b -> b.setOrgId((Long) f.group.getPkValue())));
        assertEquals("0", ava(limit, b -> {}));
        assertEquals("8000", ava(f.auditedLimit("CL-D", "8000"), b -> {}));
    }

    @Test
    void checkReportsShortageAndBadInput() {
        DynamicObject limit = f.auditedLimit("CL", "5000");
        DynamicObject bill = bill("B1", limit);
        DynamicObject usd = saved("bd_currency", "number", "USD", "amtprecision", 2);
        CreditLimitUseBean bean = f.useBean(limit, bill, "1000");
        bean.setCurrencyId((Long) usd.getPkValue());
        // No USD to CNY rate exists yet, so the check is refused with a message that names both
        // currencies.
        assertTrue(refused(() -> s.checkCreditLimitAmt(bean)).contains("[USD]折授信币种[CNY]"));

        saved("bd_exrate", "orgcur", usd, "cur", f.currency, "excval", "7", "effdate", date(2020, 1, 1));
        bean.setCreditRatio(new BigDecimal(50));
        // 1000 USD at a rate of 7 and a ratio of 50% needs 3500 of the 5000, so the check passes;
        // "true" plus the message requires that the message is the empty string.
        CreditLimitF7ResBean res = s.checkCreditLimitAmt(bean);
        assertEquals("true", res.isSuccess() + res.getMsg());
        bean.setCreditRatio(new BigDecimal(80));
        // At 80% it needs 1000 × 7 × 0.8 = 5600 > 5000, so the check fails; the message quotes the
        // ratio, the rate and the remainder with the currency sign and two decimals.
        res = s.checkCreditLimitAmt(bean);
        assertFalse(res.isSuccess());
        assertTrue(res.getMsg().matches(".*“80%”.*“7”.*剩余额度为“¥5000.00”.*"), res.getMsg());

        bean.setOrgId(null);
        bean.setCurrencyId(null);
        // With org and currency both missing the call throws, naming the two fields.
        assertTrue(refused(() -> s.checkCreditLimitAmt(bean)).contains("[orgId,currencyId]"));
    }

    @Test
    void autoUseRecordsConvertedAmountAndReplacesDraft() {
        DynamicObject table = saved("bd_exratetable", "number", "T1");
        DynamicObject limit = f.newLimit("CL", "10000");
        limit.set("forexquote", table);
        operate("save", "cfm_creditlimit", limit);
        operate("audit", "cfm_creditlimit", limit);
        DynamicObject bill = bill("B1", limit);
        DynamicObject usd = saved("bd_currency", "number", "USD", "amtprecision", 2);
        // A rate of 9 in another table, T2, stands beside 6.54321 in the limit's own quote table,
        // T1; the result of 6.54321 shows that the conversion uses the limit's table.
        saved("bd_exrate", "exctable", saved("bd_exratetable", "number", "T2"), "orgcur", usd, "cur", f.currency,
                "excval", "9", "effdate", date(2020, 1, 1));
        saved("bd_exrate", "exctable", table, "orgcur", usd, "cur", f.currency, "excval", "6.54321", "effdate", date(2020, 1, 1));
        CreditLimitUseBean bean = f.useBean(limit, bill, "1000");
        bean.setCurrencyId((Long) usd.getPkValue());
        bean.setCreditRatio(new BigDecimal(30));
        bean.setMaxAmt(new BigDecimal(1000));
        assertEquals("6.54321", n(s.autoUseCreditLimit(bean).getTransScale()));
        assertEquals(1, uses(bill).size());
        // 1000 × 6.54321 × 30% = 1962.963, stored as 1962.96; bizcreditamount is 1000 × 30% = 300
        // in the bill's currency, and the record carries the limit's total and available amounts
        // of 10000.
        assertEquals("A/1962.96/1962.96/30/6.54321/300/1000/10000/10000/", v(uses(bill).get(0),
                "billstatus,amount,realamt,creditratio,creditrate,bizcreditamount,bizamount,totalamt,avaramt"));

        bean.setBizAmt(new BigDecimal(2000));
        // A new amount for the same bill replaces the draft instead of adding another: 2000 ×
        // 6.54321 × 30% = 3925.926, stored as 3925.93.
        s.autoUseCreditLimit(bean);
        assertEquals(1, uses(bill).size());
        assertEquals("3925.93/", v(uses(bill).get(0), "amount"));

        bean.setBizAmt(null);
        // A null amount still succeeds and leaves the stored draft as it was.
        assertTrue(s.autoUseCreditLimit(bean).isSuccess());
        assertEquals("3925.93/", v(uses(bill).get(0), "amount"));
    }

    @Test
    void autoUseRefusesUnknownEmptyAndShortLimitsButPartFits() {
        DynamicObject limit = f.auditedLimit("CL", "5000");
        DynamicObject bill = bill("B1", limit);
        CreditLimitUseBean bean = f.useBean(limit, bill, "6000");
        bean.setCreditLimitNo("NONE");
        // An unknown limit number is refused by name; with the real number, 6000 exceeds the 5000
        // available; neither refusal writes a record.
        assertTrue(refused(() -> s.autoUseCreditLimit(bean)).contains("“NONE”不存在"));
        bean.setCreditLimitNo("CL");
        assertTrue(refused(() -> s.autoUseCreditLimit(bean)).contains("可用额度[¥5000.00]不足"));
        assertTrue(uses(bill).isEmpty());

        bean.setPart(true);
        // With part set, the occupation shrinks to the 5000 available and the ratio is recomputed
        // as 5000 / 6000 × 100 = 83.333333, to six decimals.
        s.autoUseCreditLimit(bean);
        assertEquals("5000/83.333333/", v(uses(bill).get(0), "amount,creditratio"));
        s.confirmCreditLimit(info(bill));
        assertEquals("C/", v(uses(bill).get(0), "billstatus"));
        assertEquals("0/", v(load(limit), "avaramt"));

        DynamicObject second = bill("B2", limit);
        // After B1's confirmed 5000 nothing is left, so even 1 for another bill is refused.
        assertTrue(refused(() -> s.autoUseCreditLimit(f.useBean(limit, second, "1"))).contains("可用额度为0"));
    }

    @Test
    void useCreditLimitReplacesDraftsKeepsAuditedAndChecksCover() {
        DynamicObject limit = rowLimit(f);
        DynamicObject bill = bill("B1", limit);
        s.autoUseCreditLimit(f.useBean(limit, bill, "1000"));
        s.confirmCreditLimit(info(bill));
        s.autoUseCreditLimit(f.useBean(limit, bill, "500"));
        List<Map<String, Object>> details = List.of(
                Map.of("et_credittype", f.type.getPkValue(), "et_useamt", new BigDecimal(200), "amount", new BigDecimal(200)),
                Map.of("et_credittype", f.type.getPkValue(), "et_useamt", new BigDecimal(300), "amount", new BigDecimal(300)));
        CreditLimitUseBean bean = f.useBean(limit, bill, "500");
        // B1 holds a confirmed 1000 and a 500 draft; the detail rows of 200 and 300 take the
        // draft's place as two new drafts, while the confirmed record stays.
        s.useCreditLimit(bean, load(limit), details);
        String all = "";
        for (DynamicObject u : uses(bill)) all += v(u, "billstatus,amount");
        assertEquals("C/1000/A/200/A/300/", all);

        bean.setOrgId((Long) f.outsider.getPkValue());
        // The same details are refused on the sharing scope for an org outside the group, and on
        // the type sharing scope for a type missing from the type row.
        assertTrue(refused(() -> s.useCreditLimit(bean, load(limit), details)).contains("共享范围"));
        CreditLimitUseBean other = f.useBean(limit, bill, "500");
        other.setCreditTypeId((Long) saved("cfm_credittype", "number", "BOND").getPkValue());
        assertTrue(refused(() -> s.useCreditLimit(other, load(limit), details)).contains("类别共享范围"));
        // Both refusals leave the three records as they were.
        assertEquals(3, uses(bill).size());
    }
}
