/*
 * Tests CreditLimitService against a single audited limit of 10000 built fresh in setUp: updating
 * a confirmed occupation, deleting draft occupations by entry, and adding and removing a bill on a
 * credit type's list. Occupations go through autoUseCreditLimit and usually confirmCreditLimit.
 * The check method reads back both the occupation record and the limit, so each step's effect on
 * used and available amounts is visible.
 */
package kd.tmc.creditm;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/** Changing an occupied amount, deleting draft occupations, credit type listing. */
class CreditLimitUseChangeTest {
    CreditFixture f;
    CreditLimitService s = new CreditLimitService();
    /**
     * Every test occupies this one limit, so amounts from earlier steps in a test carry into later
     * ones.
     */
    DynamicObject limit;

    @BeforeEach
    void setUp() {
        f = new CreditFixture();
        limit = f.auditedLimit("CL1", "10000");
    }

    /**
     * Creates a bill on the limit, occupies amt and confirms it, then returns the bill so later
     * calls can address the same record.
     */
    DynamicObject occupy(String no, String amt) {
        DynamicObject bill = CreditFixture.bill(no, limit);
        s.autoUseCreditLimit(f.useBean(limit, bill, amt));
        s.confirmCreditLimit(CreditFixture.info(bill));
        return bill;
    }

    /**
     * Passes the bill's new total rather than a difference; the returned bean carries the outcome,
     * such as the ratio granted.
     */
    CreditLimitUseBean change(DynamicObject bill, String amt) {
        return s.updateCreditLimitUse(f.useBean(limit, bill, amt));
    }

    static void eq(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /** Checks the record's amount and realamt and the limit's useamt and avaramt. */
    void check(DynamicObject bill, String amount, String real, String used, String available) {
        // Finds the record by source bill id alone, so it expects one record per bill.
        DynamicObject u = TmcDataServiceHelper.loadSingle("cfm_credituse", "",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
        eq(amount, u.getBigDecimal("amount"));
        eq(real, u.getBigDecimal("realamt"));
        DynamicObject l = CreditFixture.load(limit);
        eq(used, l.getBigDecimal("useamt"));
        eq(available, l.getBigDecimal("avaramt"));
    }

    @Test
    void updateThroughService() {
        DynamicObject bill = occupy("B1", "3000");
        change(bill, "4000");
        // Raising 3000 to 4000 leaves 10000 − 4000 = 6000 available.
        check(bill, "4000", "4000", "4000", "6000");
    }

    @Test
    void increaseBeyondAvailableTakesWhatIsLeftAndRecomputesRatio() {
        // After A takes 3000 and B takes 6000, only 1000 is free, so raising A to 5000 grants 4000
        // in all; the ratio is 4000 / 5000 = 80.
        DynamicObject a = occupy("A", "3000");
        occupy("B", "6000");
        CreditLimitUseBean bean = change(a, "5000");
        eq("80", bean.getCreditRatio());
        check(a, "4000", "4000", "10000", "0");
    }

    @Test
    void decreaseGivesBackOnlyWhatIsNotReturned() {
        DynamicObject a = occupy("A", "3000");
        // Returning 1000 of A's 3000 lowers realamt and the limit's use to 2000, while amount
        // stays 3000.
        ReturnCreditLimitInfo r = new ReturnCreditLimitInfo();
        r.setId((Long) a.getPkValue());
        r.setEntityName(CreditFixture.BILL);
        r.setReturnBillId(9L);
        r.setReturnAmt(new BigDecimal(1000));
        s.returnCreditLimit(r);
        check(a, "3000", "2000", "2000", "8000");

        // 800 is below the 1000 already returned, so the change is refused and no amount moves.
        KDBizException e = assertThrows(KDBizException.class, () -> change(a, "800"));
        assertTrue(e.getMessage().contains("小于授信已返还金额"), e.getMessage());
        check(a, "3000", "2000", "2000", "8000");

        // 1000 equals the returned amount, so realamt drops to 0 and all 10000 is free again.
        change(a, "1000");
        check(a, "1000", "0", "0", "10000");
    }

    /**
     * Drafts 100 without confirming; a null entry id makes a header-level record.
     */
    void draft(DynamicObject bill, Long entryId) {
        CreditLimitUseBean bean = f.useBean(limit, bill, "100");
        bean.setSourceBillEntryId(entryId);
        s.autoUseCreditLimit(bean);
    }

    /**
     * The header-level record shows up with the bill's own id as its entry id.
     */
    static Set<Long> entryIds(DynamicObject bill) {
        return QueryServiceHelper.query("cfm_credituse", "sourcebillentryid",
                new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())})
                .stream().map(o -> o.getLong("sourcebillentryid")).collect(Collectors.toSet());
    }

    @Test
    void deleteKeepsNamedEntriesOrHeaderRecordAndAuditedOnes() {
        DynamicObject bill = CreditFixture.bill("B1", limit);
        Long id = (Long) bill.getPkValue();
        draft(bill, 13L);
        CreditLimitInfo info = CreditFixture.info(bill);
        info.setBillEntryId(13L);
        // Entry 13 is confirmed; the header record and entries 11 and 12 stay drafts.
        s.confirmCreditLimit(info);
        draft(bill, null);
        draft(bill, 11L);
        draft(bill, 12L);
        assertEquals(Set.of(id, 11L, 12L, 13L), entryIds(bill));

        // Listing entry 11 keeps it and drops the other drafts, the header record and 12;
        // confirmed 13 stays.
        s.deleteCreditLimitUse(Map.of(id, List.of(11L)));
        assertEquals(Set.of(11L, 13L), entryIds(bill));

        draft(bill, null);
        draft(bill, 12L);
        // An empty list keeps the header record and drops entry 12.
        s.deleteCreditLimitUse(Map.of(id, List.of()));
        assertEquals(Set.of(id, 13L), entryIds(bill));
    }

    List<DynamicObject> rows() {
        return CreditFixture.load(f.type).getDynamicObjectCollection("entryentity");
    }

    @Test
    void creditVarietyListsOnceRemovesAndRespectsTheMutex() {
        Long type = (Long) f.type.getPkValue();
        Long bill = (Long) CreditFixture.bill("B1", limit).getPkValue();
        Long bill2 = (Long) CreditFixture.bill("B2", limit).getPkValue();
        // Adding the same bill twice leaves one row.
        s.addCreditVariety(type, bill, CreditFixture.BILL);
        s.addCreditVariety(type, bill, CreditFixture.BILL);
        assertEquals(1, rows().size());
        assertEquals(bill, rows().get(0).getDynamicObject("basedata").getLong("id"));
        assertEquals(CreditFixture.BILL, rows().get(0).getString("basetype"));

        // Holding the save lock on the type makes both delete and add fail with a busy message;
        // the lock is released in finally so later steps and tests can take it.
        assertTrue(MutexServiceHelper.request(type.toString(), "cfm_credittype", "save"));
        try {
            for (Runnable call : List.<Runnable>of(() -> s.deleteCreditVariety(type, bill, CreditFixture.BILL),
                    () -> s.addCreditVariety(type, bill2, CreditFixture.BILL))) {
                KDBizException e = assertThrows(KDBizException.class, call::run);
                assertTrue(e.getMessage().contains("正在被更新"), e.getMessage());
            }
        } finally {
            MutexServiceHelper.release(type.toString(), "cfm_credittype", "save");
        }
        assertEquals(1, rows().size());

        // Removal needs the base type to match as well, so other_bill leaves the row in place.
        s.deleteCreditVariety(type, bill, "other_bill");
        assertEquals(1, rows().size());
        s.deleteCreditVariety(type, bill, CreditFixture.BILL);
        assertEquals(0, rows().size());
    }
}
