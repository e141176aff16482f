/*
 * Returns of confirmed credit and cancelled returns, run through CreditLimitService against a
 * fresh audited circle limit of 10000 in each test. occupy drafts and confirms a bill's
 * occupation, ret builds the return request, and check reads the bill's occupation record and the
 * reloaded limit. Each test is therefore a sequence of service calls followed by expected
 * balances. The cases show amounts converted through ratio and rate, capped at what remains,
 * merged per return bill and business bill, and put back on cancel.
 */
package kd.tmc.creditm;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/** Returns and cancelled returns on confirmed occupations. */
class CreditLimitReturnTest {
    CreditFixture f;
    CreditLimitService s = new CreditLimitService();
    /**
     * The limit that occupy charges and check reads; one test swaps it for a fixed limit.
     */
    DynamicObject limit;

    @BeforeEach
    void setUp() {
        f = new CreditFixture();
        limit = f.auditedLimit("CL1", "10000");
    }

    /**
     * Draft first, then confirm; the pre flag goes on both the request and the confirm, so a
     * pre-occupation lands in preamt rather than useamt.
     */
    DynamicObject occupy(String no, String amt, int ratio, boolean pre) {
        DynamicObject bill = CreditFixture.bill(no, limit);
        CreditLimitUseBean bean = f.useBean(limit, bill, amt);
        bean.setCreditRatio(new BigDecimal(ratio));
        bean.setPreOccupy(pre);
        s.autoUseCreditLimit(bean);
        CreditLimitInfo info = CreditFixture.info(bill);
        info.setPreOccupy(pre);
        s.confirmCreditLimit(info);
        return bill;
    }

    /** A return of the bill by return bill returnId, all sent from business bill 50. */
    static ReturnCreditLimitInfo ret(DynamicObject bill, long returnId, String amt) {
        ReturnCreditLimitInfo r = new ReturnCreditLimitInfo();
        r.setId((Long) bill.getPkValue());
        r.setEntityName(CreditFixture.BILL);
        r.setReturnBillId(returnId);
        r.setBizBillId(50L);
        // A null amount stays null; the cancel calls pass null because they name a return only by
        // its ids.
        r.setReturnAmt(amt == null ? null : new BigDecimal(amt));
        return r;
    }

    /**
     * A distinct business bill id lets one return bill carry several entries, as return bill 723
     * does with 831 and 832.
     */
    static ReturnCreditLimitInfo ret(DynamicObject bill, long returnId, long bizId, String amt) {
        ReturnCreditLimitInfo r = ret(bill, returnId, amt);
        r.setBizBillId(bizId);
        return r;
    }

    static DynamicObject use(DynamicObject bill) {
        return TmcDataServiceHelper.loadSingle("cfm_credituse", "",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
    }

    static void eq(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 2000 and 2000.00 count as equal.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /** Checks the record's realamt, returnamt and return entry amounts (any order), and a limit field. */
    void check(DynamicObject bill, String real, String returned, String limitField, String limitAmt, String... entries) {
        DynamicObject u = use(bill);
        eq(real, u.getBigDecimal("realamt"));
        eq(returned, u.getBigDecimal("returnamt"));
        // Entry amounts are compared as sorted plain strings, so their order does not matter, and
        // passing none requires the record to have no return entries.
        assertEquals(Arrays.stream(entries).sorted().toList(), u.getDynamicObjectCollection("returnentry").stream()
                .map(o -> o.getBigDecimal("e_amount").stripTrailingZeros().toPlainString()).sorted().toList());
        eq(limitAmt, CreditFixture.load(limit).getBigDecimal(limitField));
    }

    @Test
    void returnThroughService() {
        DynamicObject bill = occupy("B1", "3000", 100, false);
        s.returnCreditLimit(ret(bill, 901, "1000"));
        // 3000 at 100% with 1000 returned leaves 2000 real and 1000 returned; available is 10000 −
        // 2000 = 8000.
        check(bill, "2000", "1000", "useamt", "2000", "1000");
        assertEquals(901L, use(bill).getDynamicObjectCollection("returnentry").get(0).getLong("e_returnid"));
        eq("8000", CreditFixture.load(limit).getBigDecimal("avaramt"));
    }

    @Test
    void circleReturnConvertsCapsReleasesLastAndRefusesRepeat() {
        // At 50% the record holds 1500; returning 1000 frees 500, which leaves 1000.
        DynamicObject a = occupy("A", "3000", 50, false);
        s.returnCreditLimit(ret(a, 901, "1000"));
        check(a, "1000", "500", "useamt", "1000", "500");
        // Returning 5000 would free 2500, but only 1000 remains, so the entry is capped at 1000
        // and the record reaches 0.
        s.returnCreditLimit(ret(a, 902, "5000"));
        check(a, "0", "1500", "useamt", "0", "500", "1000");
        // Return bill 901 was already applied, so repeating it is refused and no amount changes.
        KDBizException e = assertThrows(KDBizException.class, () -> s.returnCreditLimit(ret(a, 901, "1000")));
        assertTrue(e.getMessage().contains("已经返还成功"), e.getMessage());
        check(a, "0", "1500", "useamt", "0", "500", "1000");

        DynamicObject b = occupy("B", "2000", 100, false);
        s.returnCreditLimit(ret(b, 903, "500"));
        ReturnCreditLimitInfo last = ret(b, 904, "1");
        last.setLast(true);
        // The last flag releases all that remains, 2000 − 500 = 1500, not the 1 that was sent.
        s.returnCreditLimit(last);
        check(b, "0", "2000", "useamt", "0", "500", "1500");
    }

    @Test
    void nonCircleWritesOnlyTheEntryButPreReturnLowersPreAmounts() {
        // A fixed limit replaces the field, so occupy and check use it from here on.
        DynamicObject other = f.newLimit("CL2", "10000");
        other.set("creditprop", "fixed");
        CreditFixture.operate("save", "cfm_creditlimit", other);
        CreditFixture.operate("audit", "cfm_creditlimit", other);
        limit = CreditFixture.load(other);

        DynamicObject a = occupy("A", "3000", 100, false);
        s.returnCreditLimit(ret(a, 901, "1000"));
        // On a non-circle limit the return only writes its entry; realamt and used stay at 3000
        // and returnamt stays at 0.
        check(a, "3000", "0", "useamt", "3000", "1000");
        ReturnCreditLimitInfo last = ret(a, 902, "1");
        last.setLast(true);
        s.returnCreditLimit(last);
        // Here too the last flag records the remainder, 3000 − 1000 = 2000, as an entry.
        check(a, "3000", "0", "useamt", "3000", "1000", "2000");

        DynamicObject b = occupy("B", "2000", 100, true);
        eq("2000", CreditFixture.load(limit).getBigDecimal("preamt"));
        ReturnCreditLimitInfo pre = ret(b, 903, "500");
        pre.setPreOccupy(true);
        // A pre-occupation return lowers both the record and preamt: 2000 − 500 = 1500.
        s.returnCreditLimit(pre);
        check(b, "1500", "500", "preamt", "1500", "500");
        // Used still holds only A's 3000, so the pre-occupation return left it alone.
        eq("3000", CreditFixture.load(limit).getBigDecimal("useamt"));
    }

    @Test
    void batchReturnAppliesEveryRequestMergingSameReturn() {
        DynamicObject a = occupy("A", "3000", 100, false);
        DynamicObject b = occupy("B", "3000", 100, false);
        // Return bill 3 appears twice for B with the same business bill, so its 300 and 400 merge
        // into one 700 entry, while A's two return bills stay separate; used is 6000 − 300 − 700 =
        // 5000.
        s.batchReturnCreditLimit(List.of(ret(a, 1, "100"), ret(a, 2, "200"), ret(b, 3, "300"), ret(b, 3, "400")));
        check(a, "2700", "300", "useamt", "5000", "100", "200");
        check(b, "2300", "700", "useamt", "5000", "700");
    }

    @Test
    void batchReturnConvertsEachRecordAtItsOwnRate() {
        DynamicObject usd = CreditFixture.saved("bd_currency", "number", "USD", "amtprecision", 2);
        CreditFixture.saved("bd_exrate", "orgcur", usd, "cur", f.currency, "excval", "6.9", "effdate", CreditFixture.date(2020, 1, 1));
        // A1 holds 2000 CNY; A2's 500 USD at 6.9 holds 3450, so 5450 is used.
        DynamicObject a1 = occupy("A1", "2000", 100, false);
        DynamicObject a2 = CreditFixture.bill("A2", limit);
        CreditLimitUseBean bean = f.useBean(limit, a2, "500");
        bean.setCurrencyId((Long) usd.getPkValue());
        s.autoUseCreditLimit(bean);
        s.confirmCreditLimit(CreditFixture.info(a2));
        // A1's 300 frees 300 and A2's 50 USD frees 50 × 6.9 = 345, so A2 keeps 3450 − 345 = 3105
        // and used falls to 5450 − 645 = 4805; each entry keeps the business amount it was sent.
        s.batchReturnCreditLimit(List.of(ret(a1, 1, "300"), ret(a2, 2, "50")));
        check(a2, "3105", "345", "useamt", "4805", "345");
        eq("300", use(a1).getDynamicObjectCollection("returnentry").get(0).getBigDecimal("e_bizamount"));
        eq("50", use(a2).getDynamicObjectCollection("returnentry").get(0).getBigDecimal("e_bizamount"));
    }

    @Test
    void batchCancelUndoesEveryReturnBillOfABill() {
        DynamicObject a1 = occupy("A1", "2000", 100, false);
        DynamicObject a2 = occupy("A2", "1000", 100, false);
        List<ReturnCreditLimitInfo> returns = List.of(ret(a1, 721, 821, "500"), ret(a1, 722, 822, "750"),
                ret(a1, 723, 831, "100"), ret(a1, 723, 832, "200"), ret(a2, 725, 825, "300"));
        returns.forEach(s::returnCreditLimit);
        // A1 returns 500 + 750 + 100 + 200 = 1550 of its 2000, which leaves 450; used is 3000 −
        // 1550 − 300 = 1150.
        check(a1, "450", "1550", "useamt", "1150", "500", "750", "100", "200");
        // Cancelling each pair of return bill and business bill removes every entry, which
        // restores 2000 and 1000 and leaves 7000 available.
        s.batchCancelReturnCreditLimit(List.of(ret(a1, 721, 821, null), ret(a1, 722, 822, null),
                ret(a1, 723, 831, null), ret(a1, 723, 832, null), ret(a2, 725, 825, null)));
        check(a1, "2000", "0", "useamt", "3000");
        check(a2, "1000", "0", "useamt", "3000");
        eq("7000", CreditFixture.load(limit).getBigDecimal("avaramt"));
    }

    @Test
    void cancelReturnsRemoveOnlyTheirEntriesAndPutAmountsBack() {
        DynamicObject a = occupy("A", "3000", 100, false);
        DynamicObject b = occupy("B", "2000", 100, false);
        s.returnCreditLimit(ret(a, 1, "1000"));
        s.returnCreditLimit(ret(a, 2, "500"));
        s.returnCreditLimit(ret(b, 3, "700"));
        // Only A's return bill 1 is undone: A goes back to 2500 and keeps its 500 entry, B is
        // untouched, and used is 5000 − 500 − 700 = 3800.
        s.cancelReturnCreditLimit(ret(a, 1, null));
        check(a, "2500", "500", "useamt", "3800", "500");
        check(b, "1300", "700", "useamt", "3800", "700");

        // Undoing the rest returns both records to their full amounts and the limit to 5000 used
        // and 5000 available.
        s.batchCancelReturnCreditLimit(List.of(ret(a, 2, null), ret(b, 3, null)));
        check(a, "3000", "0", "useamt", "5000");
        check(b, "2000", "0", "useamt", "5000");
        eq("5000", CreditFixture.load(limit).getBigDecimal("avaramt"));
    }
}
