/*
 * Tests the checks that refuse or allow unauditing an audited credit limit: framework limits still
 * referenced by other limits, unconfirmed occupations from bills that refer to the limit,
 * applications still in process, and merged limits whose copied occupations differ from their
 * first source. Records are built through CreditFixture and CreditLimitService or stored directly,
 * and then unaudit runs through the operation service. A refusal is checked by its exact message
 * list and an unchanged status C, a success by status A.
 */
package kd.tmc.creditm;

import static kd.tmc.creditm.business.resources.CreditmBusResourceEnum.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;

class CreditLimitUnAuditValidatorTest {

    private CreditFixture fx;
    /**
     * One service instance serves all tests; it only creates and confirms occupations.
     */
    private final CreditLimitService service = new CreditLimitService();

    @BeforeEach
    void setUp() {
        fx = new CreditFixture();
    }

    /**
     * Unaudits by primary key with default options under whichever entity the caller names, so the
     * framework form can be exercised too.
     */
    private static OperationResult unaudit(String entity, DynamicObject limit) {
        return OperationServiceHelper.executeOperate("unaudit", entity, new Object[]{limit.getPkValue()}, OperateOption.create());
    }

    private static void assertRefused(DynamicObject limit, String entity, String... messages) {
        OperationResult result = unaudit(entity, limit);
        assertFalse(result.isSuccess());
        // Messages must match exactly and in order, so the separators and the order of numbers
        // inside each message matter.
        assertEquals(List.of(messages), result.getMessages());
        assertEquals("C", CreditFixture.load(limit).getString("status"));
    }

    private static void assertUnaudited(DynamicObject limit) {
        OperationResult result = unaudit("cfm_creditlimit", limit);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("A", CreditFixture.load(limit).getString("status"));
    }

    /**
     * Persists without running the save operation, so the fields the test sets are stored as they
     * are.
     */
    private static void store(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Occupies a fixed 100; when confirm is true it also confirms through the bill's info.
     */
    private void occupy(DynamicObject limit, DynamicObject bill, boolean confirm) {
        service.autoUseCreditLimit(fx.useBean(limit, bill, "100"));
        if (confirm) {
            service.confirmCreditLimit(CreditFixture.info(bill));
        }
    }

    @Test
    void unusedLimitIsUnaudited() {
        assertUnaudited(fx.auditedLimit("CL1", "1000"));
    }

    @Test
    void frameworkHeldByOtherLimits() {
        DynamicObject frame = fx.auditedLimit("F0", "9000");
        frame.set("isframework", true);
        store(frame);
        // Limits whose number starts with F are themselves frameworks; the refusal lists those in
        // one message and the ordinary limits L1 and L2 in another, each list joined by 、.
        for (String number : List.of("F1", "L1", "F2", "L2")) {
            DynamicObject held = fx.newLimit(number, "100");
            held.set("framework", frame);
            held.set("isframework", number.startsWith("F"));
            store(held);
        }
        assertRefused(frame, "creditm_limit_framework",
                CreditLimitUnAuditValidator_3.loadKDString("F1、F2"), CreditLimitUnAuditValidator_4.loadKDString("L1、L2"));
    }

    @Test
    void onlySavedOwnOccupationOfAReferringBillBlocks() {
        DynamicObject held = fx.auditedLimit("CL1", "1000");
        // An unconfirmed occupation by a bill that refers to this limit blocks, and the message
        // names the bill entity and number.
        occupy(held, CreditFixture.bill("B1", held), false);
        assertRefused(held, "cfm_creditlimit", CreditLimitUnAuditValidator_2.loadKDString(CreditFixture.BILL + "/B1"));

        // Each case below changes one condition and must not block: the occupation is confirmed,
        // the bill was saved without a reference to the limit, or the record is a copy even though
        // its status is A.
        DynamicObject confirmed = fx.auditedLimit("CL2", "1000");
        occupy(confirmed, CreditFixture.bill("B2", confirmed), true);
        assertUnaudited(confirmed);

        DynamicObject unreferenced = fx.auditedLimit("CL3", "1000");
        occupy(unreferenced, CreditFixture.saved(CreditFixture.BILL, "billno", "B3"), false);
        assertUnaudited(unreferenced);

        DynamicObject copied = fx.auditedLimit("CL4", "1000");
        CreditFixture.saved("cfm_credituse", "creditlimit", copied, "billstatus", "A", "iscopy", true,
                "sourcetype", CreditFixture.BILL, "sourcebillid", CreditFixture.bill("B4", copied).getPkValue());
        assertUnaudited(copied);
    }

    @Test
    void applicationInProcessBlocks() {
        DynamicObject limit = fx.auditedLimit("CL1", "1000");
        // AP0 is finished (C) and ignored; AP1 in status B blocks until it too is set to C.
        CreditFixture.saved("creditm_apply", "billno", "AP0", "creditlimit", limit, "billstatus", "C");
        DynamicObject open = CreditFixture.saved("creditm_apply", "billno", "AP1", "creditlimit", limit, "billstatus", "B");
        assertRefused(limit, "cfm_creditlimit", CreditLimitUnAuditValidator_5.loadKDString("AP1"));
        open.set("billstatus", "C");
        store(open);
        assertUnaudited(limit);
    }

    @Test
    void mergedLimitMustMatchItsFirstSource() {
        DynamicObject s1 = fx.auditedLimit("S1", "1000");
        DynamicObject s2 = fx.auditedLimit("S2", "1000");
        occupy(s1, CreditFixture.bill("B1", s1), true);
        // M1's save copies S1's confirmed B1 occupation. After that, S1 and M1 differ: bill 2 is
        // 200 against 250, bill 3 exists only on S1 and bill 4 only on M1. S2's bill 5 is not
        // reported, so only the first source is compared.
        DynamicObject merged = merged("M1", s1, s2);
        use(s1, 2, "200", false);
        use(merged, 2, "250", true);
        use(s1, 3, "100", false);
        use(merged, 4, "50", true);
        use(s2, 5, "80", false);
        assertRefused(merged, "cfm_creditlimit", CreditLimitUnAuditValidator_1.loadKDString("B2、B4、B3"));

        // M2 is merged from S1 alone after those records exist, and it is unaudited without
        // refusal.
        assertUnaudited(merged("M2", s1));
    }

    /** A merged limit saved through the engine (which copies the sources' records) and audited. */
    private DynamicObject merged(String number, DynamicObject... sources) {
        DynamicObject limit = fx.newLimit(number, "5000");
        limit.set("ismergenew", true);
        for (DynamicObject source : sources) {
            limit.getDynamicObjectCollection("sourcebillids").addNew().set("fbasedataid_id", source.getPkValue());
        }
        CreditFixture.operate("save", "cfm_creditlimit", limit);
        CreditFixture.operate("audit", "cfm_creditlimit", limit);
        return limit;
    }

    /**
     * The bill id doubles as source bill id and entry id and gives the bill number, e.g. 2 → B2;
     * every record is confirmed (C).
     */
    private static void use(DynamicObject limit, long billId, String realamt, boolean copy) {
        CreditFixture.saved("cfm_credituse", "creditlimit", limit, "billstatus", "C", "iscopy", copy,
                "sourcebillno", "B" + billId, "sourcebillid", billId, "sourcebillentryid", billId, "realamt", realamt);
    }
}
