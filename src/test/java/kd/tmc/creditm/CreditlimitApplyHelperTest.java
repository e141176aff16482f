// A change application put into effect on its limit; operation credituseamtupdate.
package kd.tmc.creditm;

import static kd.tmc.creditm.business.helper.CreditlimitApplyHelper.*;
import static kd.tmc.creditm.CreditFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.helper.CreditLimitHelper;

class CreditlimitApplyHelperTest {

    CreditFixture f;
    DynamicObject limit;
    /**
     * A second credit type, used where the application switches the limit away from the fixture's
     * type.
     */
    DynamicObject type2;

    @BeforeEach
    void setUp() {
        f = new CreditFixture();
        type2 = saved("cfm_credittype", "name", "保函");
        limit = f.auditedLimit("CL-1", "1000");
        // Every test starts from a limit of 1000 with 300 occupied and confirmed by B1.
        occupy("B1", "300", false, true);
    }

    /**
     * The pre flag is set on both the bean and the confirm info. The limit is reloaded afterwards
     * so its in-memory amounts match storage before a test edits it.
     */
    void occupy(String billno, String amount, boolean pre, boolean confirm) {
        var bill = bill(billno, limit);
        var bean = f.useBean(limit, bill, amount);
        bean.setPreOccupy(pre);
        new CreditLimitService().autoUseCreditLimit(bean);
        var info = info(bill);
        info.setPreOccupy(pre);
        if (confirm) {
            new CreditLimitService().confirmCreditLimit(info);
        }
        limit = load(limit);
    }

    /**
     * Adds an entry row, puts one item into its multi-select base data field and sets an amount,
     * returning the row for further settings.
     */
    static DynamicObject row(DynamicObject bill, String entry, String multi, DynamicObject item, String field, int amt) {
        var row = bill.getDynamicObjectCollection(entry).addNew();
        add(row, multi, item).set(field, amt);
        return row;
    }

    /**
     * Appends the item's key to the row's multi-select collection; used for a second multi-select
     * field or for sourcebillids.
     */
    static DynamicObject add(DynamicObject row, String multi, DynamicObject item) {
        row.getDynamicObjectCollection(multi).addNew().set("fbasedataid_id", item.getPkValue());
        return row;
    }

    /**
     * Key of the first item only.
     */
    static Object id(DynamicObject row, String multi) {
        return row.getDynamicObjectCollection(multi).get(0).getLong("fbasedataid_id");
    }

    static DynamicObject at(DynamicObject o, String entry, int i) {
        return o.getDynamicObjectCollection(entry).get(i);
    }

    /**
     * Values are matched in order to totalamt, useamt, preamt and avaramt, and only as many as
     * given are checked, e.g. "1000" checks totalamt alone; compareTo ignores scale.
     */
    static void amts(DynamicObject o, String p, String values) {
        String[] fields = {"totalamt", "useamt", "preamt", "avaramt"}, v = values.split(" ");
        for (int i = 0; i < v.length; i++) {
            assertEquals(0, new BigDecimal(v[i]).compareTo(o.getBigDecimal(p + fields[i])), p + fields[i]);
        }
    }

    /**
     * A change application that raises the total to 1500 and replaces the contract, credit type,
     * guarantee type, dates and share type.
     */
    DynamicObject apply() {
        return saved("creditm_apply", "billno", "AP-1", "applytype", "change", "creditlimit", limit,
                "totalamt", "1500", "contractno", "HT-2", "credittype", type2, "guartype", "credit", "isgrouplimit", false,
                "startdate", date(2026, 3, 1), "enddate", date(2028, 3, 1), "orgsharetype", "appointshare");
    }

    @Test
    void changeTakesEffect() {
        var apply = apply();
        row(apply, "entry_org", "o_org", f.company, "o_totalamt", 800);
        // Apply, record the version, then recompute: a total of 1500 − 300 used = 1200 available;
        // the org row also carries B1's 300, giving 800 − 300 = 500.
        creditmApplyChange(apply, limit, "change");
        saveHistoryVersion(apply, limit);
        updateLimits(List.of(limit));

        var stored = load(limit);
        amts(stored, "", "1500 300 0 1200");
        amts(at(stored, "entry_org", 0), "o_", "800 300 0 500");
        assertEquals(1, BusinessDataServiceHelper.load("tmc_billchangehistory", "", null).length);
    }

    @Test
    void changeRebuildsLimitAndPostsToFramework() {
        var fw = saved("cfm_creditlimit", "isframework", true, "totalamt", 5000);
        limit.set("framework", fw);
        row(limit, "entry_type", "t_credittype", f.type, "t_totalamt", 900);
        var apply = apply();
        row(apply, "entry_org", "o_org", f.company, "o_totalamt", 800).set("o_singleamt", 200);
        row(apply, "entry_type", "t_credittype", type2, "t_singleamt", 600);
        add(row(apply, "entry_mult", "m_org", f.company, "m_totalamt", 400), "m_credittype", type2);

        // The adjust type changes neither the limit's total nor the framework.
        creditmApplyChange(apply, limit, "adjust");
        amts(limit, "", "1000");
        amts(load(fw), "", "5000 0");

        // The change type copies every listed header field from the application.
        creditmApplyChange(apply, limit, "change");
        for (String k : "totalamt contractno credittype guartype startdate enddate isgrouplimit orgsharetype".split(" ")) {
            assertEquals(apply.getString(k), limit.getString(k), k);
        }
        DynamicObject o = at(limit, "entry_org", 0), t = at(limit, "entry_type", 0), m = at(limit, "entry_mult", 0);
        // Entry rows come from the application's rows. The old type row for the fixture's type is
        // gone, and the single type row now holds type2, with an available amount of 600 equal to
        // the application's single amount.
        amts(o, "o_", "800 0 0 1000");
        amts(t, "t_", "0 0 0 600");
        amts(m, "m_", "400");
        assertEquals(1, limit.getDynamicObjectCollection("entry_type").size());
        assertEquals(List.of(f.company.getPkValue(), type2.getPkValue(), f.company.getPkValue(), type2.getPkValue()),
                List.of(id(o, "o_org"), id(t, "t_credittype"), id(m, "m_org"), id(m, "m_credittype")));
        // The framework's 500 used matches the limit's rise from 1000 to 1500.
        amts(load(fw), "", "5000 500 0 4500");
    }

    @Test
    void historyOmitsSourceBills() {
        var source = saved("cfm_creditlimit");
        // Gives the limit a source bill so the history snapshot can be compared against it.
        add(limit, "sourcebillids", source);
        var apply = apply();
        apply.set("comment", "raise");
        saveHistoryVersion(apply, limit);

        var history = BusinessDataServiceHelper.load("tmc_billchangehistory", "", null);
        DynamicObject h = history[0], data = h.getDynamicObject("data");
        assertEquals(List.of(apply.getPkValue(), "AP-1", "raise", limit.getPkValue()),
                List.of(h.getLong("billid"), h.getString("billno"), h.getString("comment"), data.getLong("id")));
        // The snapshot drops the source bills, while the limit itself keeps them.
        assertTrue(data.getDynamicObjectCollection("sourcebillids").isEmpty());
        assertEquals(source.getPkValue(), id(limit, "sourcebillids"));
    }

    @Test
    void updateRecomputesFromAuditedRecords() {
        // B2 adds 100 pre-occupied and confirmed; B3's 50 is never confirmed and must not count.
        occupy("B2", "100", true, true);
        occupy("B3", "50", false, false);
        limit.set("totalamt", 2000);
        row(limit, "entry_org", "o_org", f.group, "o_totalamt", 1000);
        row(limit, "entry_org", "o_org", f.outsider, "o_totalamt", 100);
        row(limit, "entry_type", "t_credittype", f.type, "t_totalamt", 900);
        add(row(limit, "entry_mult", "m_org", f.company, "m_totalamt", 500), "m_credittype", f.type);
        // Header: 2000 − 300 − 100 = 1600. The group org row gets the same 300 and 100 (1000 →
        // 600) and the outsider row gets none. The type row goes 900 → 500 and the multi row 500 →
        // 100.
        updateLimits(List.of(limit));

        var s = load(limit);
        amts(s, "", "2000 300 100 1600");
        amts(at(s, "entry_org", 0), "o_", "1000 300 100 600");
        amts(at(s, "entry_org", 1), "o_", "100 0 0 100");
        amts(at(s, "entry_type", 0), "t_", "900 300 100 500");
        amts(at(s, "entry_mult", 0), "m_", "500 300 100 100");

        // A wrong useamt is stored directly so the consistency check returns text. After the
        // credituseamtupdate operation recomputes the amount, the check returns the empty string.
        s.set("useamt", 999);
        SaveServiceHelper.save(new DynamicObject[]{s});
        var ids = List.of((Long) limit.getPkValue());
        assertNotEquals("", CreditLimitHelper.checkCreditUseTotal(ids));
        operate("credituseamtupdate", "cfm_creditlimit", s);
        assertEquals("", CreditLimitHelper.checkCreditUseTotal(ids));
    }
}
