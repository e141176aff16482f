/*
 * Tests what saving a credit limit (cfm_creditlimit) writes: available amounts on the header and
 * entry rows, guarantee-use records for surety rows, the share type and framework flag, guarantee
 * confirmation when the op_from_isc option is set, and copied occupations on a merged limit. Each
 * test gets a fresh CreditFixture, builds limits through it and saves them through the platform's
 * operation service. It then reloads the stored data to assert on it, using static helpers that
 * wrap the save, load records pointing at an owner and compare amounts by value.
 */
package kd.tmc.creditm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;

class CreditLimitSaveServiceTest {

    /**
     * Replaced before each test, so no limit or record built by one test is reused by another.
     */
    private CreditFixture fx;

    @BeforeEach
    void setUp() {
        fx = new CreditFixture();
    }

    /**
     * Runs the save operation on all given bills in one call, so a test can check that a batch
     * save keeps each bill's records apart; the bills may be objects or primary keys, as the
     * framework test passes a key.
     */
    private static boolean save(String entity, OperateOption option, Object... bills) {
        return OperationServiceHelper.executeOperate("save", entity, bills, option).isSuccess();
    }

    /**
     * Loads every record of the entity whose reference field equals the owner's primary key, e.g.
     * all gm_guaranteeuse rows whose bizbillid is one limit.
     */
    private static DynamicObject[] find(String entity, String field, DynamicObject owner) {
        return BusinessDataServiceHelper.load(entity, "", new QFilter[]{new QFilter(field, "=", owner.getPkValue())});
    }

    /**
     * Compares with compareTo rather than equals so a stored 700.00 matches the expected "700";
     * the field name becomes the failure message.
     */
    private static void assertAmt(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    /**
     * Each call adds one surety row with its own contract number and a fixed amount of 100; the
     * tests only check the contract numbers.
     */
    private static void surety(DynamicObject limit, String contractNo) {
        DynamicObject row = limit.getDynamicObjectCollection("entry_surety").addNew();
        row.set("s_contractno", contractNo);
        row.set("s_amount", "100");
    }

    @Test
    void saveStoresAvailableAmount() {
        // The expected available amount is total minus used minus pre-occupied: 1000 − 200 − 100 =
        // 700.
        DynamicObject limit = fx.newLimit("CL1", "1000");
        limit.set("useamt", "200");
        limit.set("preamt", "100");
        assertTrue(CreditFixture.operate("save", "cfm_creditlimit", limit).isSuccess());
        assertAmt("700", CreditFixture.load(limit), "avaramt");
    }

    @Test
    void entryRowsGetTheirAvailableAmounts() {
        DynamicObject limit = fx.newLimit("CL1", "1000");
        DynamicObject org = limit.getDynamicObjectCollection("entry_org").addNew();
        org.set("o_totalamt", "500");
        org.set("o_useamt", "100");
        org.set("o_preamt", "50");
        DynamicObject type = limit.getDynamicObjectCollection("entry_type").addNew();
        type.set("t_singleamt", "300");
        type.set("t_useamt", "100");
        DynamicObject mult = limit.getDynamicObjectCollection("entry_mult").addNew();
        mult.set("m_totalamt", "400");
        mult.set("m_preamt", "100");
        CreditFixture.operate("save", "cfm_creditlimit", limit);
        DynamicObject stored = CreditFixture.load(limit);
        // Org row: 500 − 100 − 50 = 350. The type row starts from its single amount: 300 − 100 =
        // 200. Multi row: 400 − 100 = 300.
        assertAmt("350", stored.getDynamicObjectCollection("entry_org").get(0), "o_avaramt");
        assertAmt("200", stored.getDynamicObjectCollection("entry_type").get(0), "t_avaramt");
        assertAmt("300", stored.getDynamicObjectCollection("entry_mult").get(0), "m_avaramt");
    }

    @Test
    void suretyRowsKeepOneGuaranteeUseEach() {
        DynamicObject a = fx.newLimit("CL1", "1000");
        DynamicObject b = fx.newLimit("CL2", "1000");
        surety(a, "G1");
        surety(a, "G2");
        surety(b, "G3");
        // Both limits are saved in one batch, and each surety row must yield exactly one
        // guarantee-use record on its own limit: G1 and G2 on a, G3 on b.
        assertTrue(save("cfm_creditlimit", OperateOption.create(), a, b));
        assertTrue(CreditFixture.load(a).getBoolean("issurety"));
        List<String> contracts = new ArrayList<>();
        for (DynamicObject use : find("gm_guaranteeuse", "bizbillid", a)) {
            contracts.add(use.getString("contractno"));
        }
        // Sorted because the order in which the records load is not asserted.
        Collections.sort(contracts);
        assertEquals(List.of("G1", "G2"), contracts);
        assertEquals("G3", find("gm_guaranteeuse", "bizbillid", b)[0].getString("contractno"));

        // Saving again with no surety rows must clear the flag and remove all of a's guarantee
        // uses, while b's single record survives.
        DynamicObject again = CreditFixture.load(a);
        again.getDynamicObjectCollection("entry_surety").clear();
        CreditFixture.operate("save", "cfm_creditlimit", again);
        assertFalse(CreditFixture.load(a).getBoolean("issurety"));
        assertEquals(0, find("gm_guaranteeuse", "bizbillid", a).length);
        assertEquals(1, find("gm_guaranteeuse", "bizbillid", b).length);
    }

    @Test
    void shareTypeAndFrameworkFlagFollowBillAndForm() {
        DynamicObject single = fx.newLimit("CL1", "1000");
        // The single limit asks for framework status through the bill save, but the save resets
        // it; the group limit keeps the fixture's defaults and gets downshare.
        single.set("isgrouplimit", false);
        single.set("isframework", true);
        DynamicObject group = fx.newLimit("CL2", "1000");
        save("cfm_creditlimit", OperateOption.create(), single, group);
        assertEquals("appointshare", CreditFixture.load(single).getString("orgsharetype"));
        assertFalse(CreditFixture.load(single).getBoolean("isframework"));
        assertEquals("downshare", CreditFixture.load(group).getString("orgsharetype"));

        // Saving through the creditm_limit_framework form with only the primary key is what sets
        // the framework flag.
        assertTrue(save("creditm_limit_framework", OperateOption.create(), group.getPkValue()));
        assertTrue(CreditFixture.load(group).getBoolean("isframework"));
    }

    @Test
    void fromIscConfirmsGuaranteeUseOfAuditedBillsOnly() {
        DynamicObject audited = fx.auditedLimit("CL1", "1000");
        DynamicObject draft = fx.newLimit("CL2", "1000");
        surety(audited, "G1");
        surety(draft, "G2");
        // A plain save of an audited limit still leaves its guarantee use unconfirmed.
        save("cfm_creditlimit", OperateOption.create(), audited);
        assertFalse(find("gm_guaranteeuse", "bizbillid", audited)[0].getBoolean("isconfirm"));

        // With op_from_isc set, the same save confirms the audited limit's guarantee use but not
        // the draft's, which is saved here for the first time.
        OperateOption option = OperateOption.create();
        option.setVariableValue("op_from_isc", "true");
        assertTrue(save("cfm_creditlimit", option, audited, draft));
        assertTrue(find("gm_guaranteeuse", "bizbillid", audited)[0].getBoolean("isconfirm"));
        assertFalse(find("gm_guaranteeuse", "bizbillid", draft)[0].getBoolean("isconfirm"));
    }

    @Test
    void mergedLimitKeepsOneCopyOfEachAuditedSourceOccupation() {
        DynamicObject s1 = fx.auditedLimit("S1", "1000");
        DynamicObject s2 = fx.auditedLimit("S2", "1000");
        CreditLimitService service = new CreditLimitService();
        DynamicObject b1 = CreditFixture.bill("B1", s1);
        DynamicObject b3 = CreditFixture.bill("B3", s2);
        // Occupations: B1 300 confirmed on S1, B2 100 only drafted on S1, B3 200 confirmed on S2;
        // only the two confirmed ones should be copied.
        service.autoUseCreditLimit(fx.useBean(s1, b1, "300"));
        service.confirmCreditLimit(CreditFixture.info(b1));
        service.autoUseCreditLimit(fx.useBean(s1, CreditFixture.bill("B2", s1), "100"));
        service.autoUseCreditLimit(fx.useBean(s2, b3, "200"));
        service.confirmCreditLimit(CreditFixture.info(b3));

        DynamicObject merged = fx.newLimit("M1", "2000");
        merged.set("ismergenew", true);
        for (DynamicObject source : new DynamicObject[]{s1, s2}) {
            merged.getDynamicObjectCollection("sourcebillids").addNew().set("fbasedataid_id", source.getPkValue());
        }
        // Saving twice shows that a resave replaces the copies instead of adding to them, still
        // leaving exactly B1=300 and B3=200, each marked as a copy with status C.
        for (int i = 0; i < 2; i++) {
            assertTrue(CreditFixture.operate("save", "cfm_creditlimit", merged).isSuccess());
            List<String> copies = new ArrayList<>();
            for (DynamicObject use : find("cfm_credituse", "creditlimit", merged)) {
                copies.add(use.getString("sourcebillno") + "=" + use.getBigDecimal("realamt").intValue()
                        + "/" + use.getBoolean("iscopy") + "/" + use.getString("billstatus"));
            }
            Collections.sort(copies);
            assertEquals(List.of("B1=300/true/C", "B3=200/true/C"), copies);
        }
    }
}
