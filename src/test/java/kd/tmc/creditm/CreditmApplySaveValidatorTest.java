/*
 * Runs creditm_apply bills through the save operation and checks the exact list of validator
 * messages it returns, in order. Each test starts from an audited limit CL1 of 1000 built by
 * CreditFixture. apply builds an unsaved draft whose defaults save with no message. stored writes
 * existing applications straight to the store with a chosen status, to set up clashes. save runs
 * the engine and also checks that success goes with no messages, and that a refused bill not
 * stored before stays unstored.
 */
package kd.tmc.creditm;

import static kd.tmc.creditm.business.resources.CreditmBusResourceEnum.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

class CreditmApplySaveValidatorTest {

    private CreditFixture fx;
    private DynamicObject limit;

    @BeforeEach
    void setUp() {
        fx = new CreditFixture();
        // Its number, CL1, is the one the clash message names in clash.
        limit = fx.auditedLimit("CL1", "1000");
    }

    /**
     * A group limit under downshare in draft status A; a change bill built this way against CL1
     * saves with no message, so each test alters only what it checks.
     */
    private static DynamicObject apply(String billno, String type, DynamicObject limit, DynamicObject org) {
        DynamicObject bill = TmcDataServiceHelper.newDynamicObject("creditm_apply");
        bill.set("billno", billno);
        bill.set("applytype", type);
        bill.set("creditlimit", limit);
        bill.set("org", org);
        bill.set("isgrouplimit", true);
        bill.set("orgsharetype", "downshare");
        bill.set("billstatus", "A");
        return bill;
    }

    /**
     * Stored directly with SaveServiceHelper, not through the save operation that save uses, so
     * any status can be set up.
     */
    private static DynamicObject stored(String billno, String type, DynamicObject limit, DynamicObject org, String status) {
        DynamicObject bill = apply(billno, type, limit, org);
        bill.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** Saves through the engine; a refused bill must leave nothing stored. */
    private static List<String> save(DynamicObject bill) {
        // Records whether the bill was stored before, so a refused re-save of a stored bill may
        // still find it in the store.
        boolean before = CreditFixture.load(bill) != null;
        OperationResult result = CreditFixture.operate("save", "creditm_apply", bill);
        // Success must go with an empty message list, and failure with at least one message.
        assertEquals(result.getMessages().isEmpty(), result.isSuccess());
        // After the call, the bill is stored only if the save succeeded or it was there before; a
        // refused new bill must not be stored.
        assertEquals(result.isSuccess() || before, CreditFixture.load(bill) != null);
        return result.getMessages();
    }

    /**
     * p is the entry's prefix, t_ or o_, naming its totalamt and singleamt fields; the amounts are
     * passed as text.
     */
    private static void row(DynamicObject bill, String entry, String p, String total, String single) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        row.set(p + "totalamt", total);
        row.set(p + "singleamt", single);
    }

    @Test
    void cleanChangeApplicationIsStored() {
        assertEquals(List.of(), save(apply("AP1", "change", limit, fx.company)));
    }

    @Test
    void applyTypeMustFitTheLimit() {
        // add against an existing limit gets message 0, renewal without a limit gets message 1,
        // and add without a limit passes.
        assertEquals(List.of(CreditmApplySaveValidator_0.loadKDString()), save(apply("AP1", "add", limit, fx.company)));
        assertEquals(List.of(CreditmApplySaveValidator_1.loadKDString()), save(apply("AP2", "renewal", null, fx.company)));
        assertEquals(List.of(), save(apply("AP3", "add", null, fx.company)));
    }

    @Test
    void shareTypeAndRowAmountsGiveAllTheirMessages() {
        // A non-group limit under the default downshare share type, with three type rows and two
        // org rows.
        DynamicObject bill = apply("AP1", "add", null, fx.company);
        bill.set("isgrouplimit", false);
        row(bill, "entry_type", "t_", "100", "50");
        row(bill, "entry_type", "t_", "100", "0");
        row(bill, "entry_type", "t_", "200", "50");
        row(bill, "entry_org", "o_", "100", "50");
        row(bill, "entry_org", "o_", "0", "50");
        // Every fault is expected, in this order: message 2 once, message 3 twice and message 4
        // once, so validation reports all rows and does not stop at the first.
        assertEquals(List.of(CreditmApplySaveValidator_2.loadKDString(), CreditmApplySaveValidator_3.loadKDString(),
                CreditmApplySaveValidator_3.loadKDString(), CreditmApplySaveValidator_4.loadKDString()), save(bill));

        DynamicObject single = apply("AP2", "add", null, fx.company);
        single.set("isgrouplimit", false);
        single.set("orgsharetype", "appointshare");
        // With no rows and with appointshare, the same kind of non-group bill passes.
        assertEquals(List.of(), save(single));
    }

    @Test
    void limitMustBeAuditedAndOpen() {
        // CL2 is saved but not audited, and CL3 is audited and then closed; both give message 29.
        DynamicObject draft = fx.newLimit("CL2", "1000");
        CreditFixture.operate("save", "cfm_creditlimit", draft);
        DynamicObject closed = fx.auditedLimit("CL3", "1000");
        closed.set("isclose", true);
        SaveServiceHelper.save(new DynamicObject[]{closed});
        List<String> refused = List.of(CreditmApplySubmitValidator_29.loadKDString());
        assertEquals(refused, save(apply("AP1", "change", draft, fx.company)));
        assertEquals(refused, save(apply("AP2", "change", closed, fx.company)));
    }

    @Test
    void applicationsInProcessClashByType() {
        // Existing applications: A1 adjust and R1 renewal in status A, J1 join in status B, and R0
        // renewal in status C, which is never named below.
        DynamicObject adjust = stored("A1", "adjust", limit, fx.company, "A");
        stored("J1", "join", limit, fx.outsider, "B");
        stored("R1", "renewal", limit, fx.group, "A");
        stored("R0", "renewal", limit, fx.company, "C");
        // Each new bill names only the applications in process that clash with its type. N3 on the
        // outsider still clashes with R1 on the group. A change names A1, J1 and R1 together,
        // comma-joined.
        assertEquals(List.of(clash("A1")), save(apply("N1", "adjust", limit, fx.company)));
        assertEquals(List.of(clash("J1")), save(apply("N2", "join", limit, fx.outsider)));
        assertEquals(List.of(clash("R1")), save(apply("N3", "renewal", limit, fx.outsider)));
        assertEquals(List.of(clash("A1,J1,R1")), save(apply("N4", "change", limit, fx.company)));
        // Re-saving A1 itself, reloaded, gives no message, so it does not clash with itself.
        assertEquals(List.of(), save(CreditFixture.load(adjust)));

        // With a change in process, a new join on the company names C1 and not J1, whose org is
        // the outsider.
        stored("C1", "change", limit, fx.group, "B");
        assertEquals(List.of(clash("C1")), save(apply("N5", "join", limit, fx.company)));
    }

    /**
     * Message 30, filled with the limit number CL1 and the comma-joined numbers of the clashing
     * bills.
     */
    private static String clash(String billnos) {
        return CreditmApplySubmitValidator_30.loadKDString("CL1", billnos);
    }
}
