/*
 * Confirming and cancelling a bill's occupation through CreditLimitService.
 */
package kd.tmc.creditm;

import static kd.tmc.creditm.CreditFixture.*;
import static kd.tmc.creditm.CreditLimitOccupyTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * Drives confirm and cancel on CreditLimitService and checks what they store; the shared helpers
 * uses, v and rowLimit come by static import from CreditLimitOccupyTest.
 */
class CreditLimitConfirmTest {

    private final CreditLimitService s = new CreditLimitService();
    private CreditFixture f;

    @BeforeEach
    void setUp() {
        f = new CreditFixture();
    }

    /** Used, pre-occupied and available amounts of the stored limit; its records add up to them. */
    private static String amounts(DynamicObject limit) {
        // The helper must return the empty string for this limit, or the assertion fails showing
        // its text; the head amounts are then read from the stored limit as "used/pre/available/",
        // for example "3000/0/7000/".
        assertEquals("", CreditLimitHelper.checkCreditUseTotal(List.of((Long) limit.getPkValue())));
        return v(load(limit), "useamt,preamt,avaramt");
    }

    private static String row(DynamicObject limit, String entry, String fields) {
        return v(load(limit).getDynamicObjectCollection(entry).get(0), fields);
    }

    private static String status(DynamicObject bill) {
        // Joins the status letter of every record of the bill, so one confirmed record gives "C"
        // and no record gives "".
        return uses(bill).stream().map(u -> u.getString("billstatus")).reduce("", String::concat);
    }

    private static String store() {
        // A text snapshot of all occupation records and limits; comparing it before and after a
        // refused call shows that the call stored nothing.
        return DataStore.find("cfm_credituse", null) + "" + DataStore.find("cfm_creditlimit", null);
    }

    private void occupy(DynamicObject limit, DynamicObject bill, String amt) {
        s.autoUseCreditLimit(f.useBean(limit, bill, amt));
    }

    private static CreditLimitInfo pre(CreditLimitInfo info) {
        info.setPreOccupy(true);
        return info;
    }

    private static void refused(String part, Runnable call) {
        String before = store();
        // Any RuntimeException subclass counts, and its message must contain the given part.
        String msg = assertThrows(RuntimeException.class, call::run).getMessage();
        assertTrue(msg.contains(part), msg);
        assertEquals(before, store());
    }

    @Test
    void confirmAuditsTheBillsOccupation() {
        DynamicObject limit = f.auditedLimit("CL", "10000");
        DynamicObject bill = bill("B1", limit);
        occupy(limit, bill, "3000");
        s.confirmCreditLimit(info(bill));
        assertEquals("C", status(bill));
        assertEquals("3000/0/7000/", amounts(limit));
    }

    @Test
    void preOccupationConfirmAndCancelMoveHeadAndCoveringRows() {
        DynamicObject limit = rowLimit(f);
        DynamicObject bill = bill("B1", limit);
        CreditLimitUseBean bean = f.useBean(limit, bill, "1000");
        bean.setPreOccupy(true);
        s.autoUseCreditLimit(bean);
        // A second, released row of the same bill, with entry id 7 and 500. After confirm the
        // bill's statuses join to just "C" and 1000 is pre-occupied, not 1500, so this row neither
        // keeps an A nor adds its 500.
        saved("cfm_credituse", "sourcetype", BILL, "sourcebillid", bill.getPkValue(), "sourcebillentryid", 7L, "billstatus", "A",
                "isrelease", true, "creditlimit", limit, "org", f.company, "amount", "500", "realamt", "500");
        s.confirmCreditLimit(pre(info(bill)));
        assertEquals("C", status(bill));
        assertEquals("0/1000/9000/", amounts(limit));
        // The company sits under the group and the type is LOAN, so both rows cover the bill: 4000
        // − 1000 = 3000 and 6000 − 1000 = 5000.
        assertEquals("1000/3000/", row(limit, "entry_org", "o_preamt,o_avaramt"));
        assertEquals("1000/5000/", row(limit, "entry_type", "t_preamt,t_avaramt"));

        // Cancelling the pre-occupation sets the status back to A and returns the head and both
        // rows to their starting amounts.
        s.cancelCreditLimit(pre(info(bill)));
        assertEquals("A", status(bill));
        assertEquals("0/0/10000/", amounts(limit));
        assertEquals("0/4000/", row(limit, "entry_org", "o_preamt,o_avaramt"));
        assertEquals("0/6000/", row(limit, "entry_type", "t_preamt,t_avaramt"));
    }

    @Test
    void closedShortAndRepeatedConfirmsAreRefused() {
        // Both 3000 drafts are accepted on the 5000 limit; the shortage appears only when B2 is
        // confirmed against the 2000 left.
        DynamicObject limit = f.auditedLimit("CL", "5000");
        DynamicObject b1 = bill("B1", limit);
        DynamicObject b2 = bill("B2", limit);
        occupy(limit, b1, "3000");
        occupy(limit, b2, "3000");
        s.confirmCreditLimit(info(b1));
        refused("业务单据[B2]占用失败，授信额度[CL]可用额度[2000.00]不足", () -> s.confirmCreditLimit(info(b2)));
        // A new draft for B1 does not allow a second confirm, because the bill already holds a
        // confirmed occupation.
        occupy(limit, b1, "1000");
        refused("业务单据B1已发生授信占用", () -> s.confirmCreditLimit(info(b1)));
        DynamicObject l = load(limit);
        // Closing is saved directly, outside the operation engine.
        l.set("isclose", true);
        SaveServiceHelper.save(new DynamicObject[]{l});
        refused("已关闭", () -> s.confirmCreditLimit(info(b2)));
        assertEquals("3000/0/2000/", amounts(limit));
    }

    @Test
    void successorTakesThePredecessorsPreOccupationAndGivesItBack() {
        DynamicObject limit = f.auditedLimit("CL", "3000");
        DynamicObject a = bill("A1", limit);
        CreditLimitUseBean bean = f.useBean(limit, a, "3000");
        bean.setPreOccupy(true);
        s.autoUseCreditLimit(bean);
        s.confirmCreditLimit(pre(info(a)));
        assertEquals("0/3000/0/", amounts(limit));

        DynamicObject b = bill("B1", limit);
        bean = f.useBean(limit, b, "3000");
        // B names A as its source bill and the info names A as predecessor; confirming B moves A's
        // 3000 from pre-occupied to used, so available stays 0.
        bean.setSourceBillId((Long) a.getPkValue());
        s.autoUseCreditLimit(bean);
        CreditLimitInfo info = info(b);
        info.setPreId((Long) a.getPkValue());
        info.setPreEntityName(BILL);
        s.confirmCreditLimit(info);
        assertEquals("C", status(b));
        assertEquals("3000/0/0/", amounts(limit));

        // A's pre-occupation has been taken over by B, so cancelling it directly is refused.
        refused("已发生返还", () -> s.cancelCreditLimit(pre(info(a))));
        // Cancelling B sets B back to A and gives the 3000 back to A's pre-occupation, while A's
        // record stays confirmed.
        s.cancelCreditLimit(info);
        assertEquals("A", status(b));
        assertEquals("C", status(a));
        assertEquals("0/3000/0/", amounts(limit));
    }
}
