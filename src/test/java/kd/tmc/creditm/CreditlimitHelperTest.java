// CreditlimitHelper's coverage checks, surety-append ratio, usage look-up, merge.
package kd.tmc.creditm;

import static kd.tmc.creditm.business.helper.CreditlimitHelper.*;
import static kd.tmc.creditm.business.resources.CreditmBusResourceEnum.*;
import static kd.tmc.creditm.CreditFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/**
 * Tests static helpers of CreditlimitHelper against the store that CreditFixture fills; each test
 * starts from a limit of 1000 with 300 already used and confirmed by setUp.
 */
class CreditlimitHelperTest {

    CreditFixture f;
    DynamicObject limit;
    /**
     * One-element set holding the limit's own id, passed to every checkExistOrgAndType call.
     */
    Set<Long> ids;

    @BeforeEach
    void setUp() {
        f = new CreditFixture();
        limit = f.auditedLimit("CL-1", "1000");
        var bill = bill("B1", limit);
        // Occupies 300 of the limit for bill B1 and then confirms it, so the limit's useamt reads
        // 300 in usageAndLimitLookup.
        new CreditLimitService().autoUseCreditLimit(f.useBean(limit, bill, "300"));
        new CreditLimitService().confirmCreditLimit(info(bill));
        // Reloaded from the store so the tests work on the record as the two service calls left
        // it, not on the object built at the top.
        limit = load(limit);
        ids = Set.of((Long) limit.getPkValue());
    }

    /**
     * Appends one multi-select row per item, holding only the item's id in fbasedataid_id; with no
     * items the row comes back unchanged. Returning the row lets calls nest, as rows and the tests
     * do.
     */
    static DynamicObject add(DynamicObject row, String multi, DynamicObject... items) {
        for (DynamicObject item : items) {
            row.getDynamicObjectCollection(multi).addNew().set("fbasedataid_id", item.getPkValue());
        }
        return row;
    }

    /**
     * Adds a fresh row to the entry collection and fills its multi-select field, returning the row
     * so a test can add to it or edit it later.
     */
    static DynamicObject rows(DynamicObject bill, String entry, String multi, DynamicObject... items) {
        return add(bill.getDynamicObjectCollection(entry).addNew(), multi, items);
    }

    /**
     * Takes alternating field names and values; an odd count fails with an index error at the last
     * name, and a name that is not a String fails the cast.
     */
    static DynamicObject set(DynamicObject o, Object... fv) {
        for (int i = 0; i < fv.length; i += 2) {
            o.set((String) fv[i], fv[i + 1]);
        }
        return o;
    }

    // stored audited record; each e_ field adds a return row
    static void use(Object limit, Object... fv) {
        // The defaults are set first so that the pairs can override them; uncoveredOrgsNamed
        // passes billstatus A this way to store a draft.
        var rec = set(TmcDataServiceHelper.newDynamicObject("cfm_credituse"), "creditlimit", limit, "billstatus", "C");
        // Each e_ pair opens its own return row, so the two e_amount pairs in usageAndLimitLookup
        // give two rows of 300 and 200, not one row.
        for (int i = 0; i < fv.length; i += 2) {
            set(fv[i].toString().startsWith("e_") ? rec.getDynamicObjectCollection("returnentry").addNew() : rec, fv[i], fv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{rec});
    }

    /**
     * Adds one return row with its bill type, business amount and return amount; a null amount is
     * handed to set as it is.
     */
    static void ret(DynamicObject rec, String type, Object bizAmount, Object amt) {
        set(rec.getDynamicObjectCollection("returnentry").addNew(), "e_billtype", type, "e_bizamount", bizAmount, "e_bizreturnamt", amt);
    }

    /**
     * Compares with compareTo, so scale is ignored (80 matches 80.00); expected may be any value
     * whose toString is a number.
     */
    static void eq(Object expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected.toString()).compareTo(actual));
    }

    /**
     * Listing the company in the org rows and the fixture type in the type rows is expected to
     * leave nothing uncovered, so the check returns the empty string.
     */
    @Test
    void occupiedOrgAndTypeCovered() {
        rows(limit, "entry_org", "o_org", f.company);
        rows(limit, "entry_type", "t_credittype", f.type);
        assertEquals("", checkExistOrgAndType(limit, ids));
    }

    @Test
    void uncoveredOrgsNamed() {
        // An audited usage of this limit by the outsider; the next three records, for org 乙, are
        // released, a draft, or on another limit, and no expected message names 乙.
        use(limit, "org", f.outsider, "credittype", f.type);
        var other = saved("bos_org", "name", "乙");
        use(limit, "org", other, "isrelease", true);
        use(limit, "org", other, "billstatus", "A");
        use(saved("cfm_creditlimit"), "org", other);

        rows(limit, "entry_org", "o_org", f.group);
        // With only the group listed and the default share type, one name is expected;
        // appointshare expects two names joined by 、, and listing the outsider then drops its
        // name.
        assertEquals(CreditLimitSubmitValidator_29.loadKDString("外部公司"), checkExistOrgAndType(limit, ids));
        limit.set("orgsharetype", "appointshare");
        assertEquals(CreditLimitSubmitValidator_29.loadKDString("子公司、外部公司"), checkExistOrgAndType(limit, ids));
        rows(limit, "entry_org", "o_org", f.outsider);
        assertEquals(CreditLimitSubmitValidator_29.loadKDString("子公司"), checkExistOrgAndType(limit, ids));
        // Under downshare the same rows are expected to give no message.
        limit.set("orgsharetype", "downshare");
        assertEquals("", checkExistOrgAndType(limit, ids));
    }

    @Test
    void uncoveredTypesNamed() {
        var type2 = saved("cfm_credittype", "name", "保函");
        var comp = saved("cfm_credittype", "name", "综合", "iscomprehensive", true);
        // Usages of this limit by the company with the 保函 type, with the comprehensive type, and
        // with no type at all.
        use(limit, "org", f.company, "credittype", type2);
        use(limit, "org", f.company, "credittype", comp);
        use(limit, "org", f.company);
        rows(limit, "entry_org", "o_org", f.group);
        // There are no type rows yet and nothing is reported, so an empty type entry is expected
        // to leave types unchecked.
        assertEquals("", checkExistOrgAndType(limit, ids));
        var row = rows(limit, "entry_type", "t_credittype", comp);
        // A row listing only the comprehensive type is expected to name the two plain types in
        // use, comma-joined, but not the comprehensive type or the usage without a type.
        assertEquals(CreditLimitSubmitValidator_30.loadKDString("贷款,保函"), checkExistOrgAndType(limit, ids));
        // Adds the fixture type and 保函 to that row, then removes index 0, the comprehensive type
        // added first; the result is expected to cover everything.
        add(row, "t_credittype", f.type, type2).getDynamicObjectCollection("t_credittype").remove(0);
        assertEquals("", checkExistOrgAndType(limit, ids));
    }

    @Test
    void mixedRowsChecked() {
        var type2 = saved("cfm_credittype", "name", "保函");
        // keys is shared across the calls below, so each result depends on the rows checked before
        // it.
        var keys = new HashSet<String>();
        // The org set holds only the group, and the type set holds only the fixture type.
        Set<Long> orgs = Set.of((Long) f.group.getPkValue()), types = Set.of((Long) f.type.getPkValue());
        var a = add(rows(limit, "entry_mult", "m_org", f.company, f.group), "m_credittype", f.type);
        var b = add(rows(limit, "entry_mult", "m_org", f.group, f.company), "m_credittype", f.type);
        // Row a lists the company and the group with the fixture type and passes under downshare.
        assertEquals("", checkOrgType(keys, orgs, types, a, "downshare"));
        // Row b lists the same two orgs in reverse order with the same type and is expected to get
        // message 10, so the order does not keep it apart from a.
        assertEquals(CreditLimitSubmitValidator_10.loadKDString(), checkOrgType(keys, orgs, types, b, "downshare"));
        var c = add(rows(limit, "entry_mult", "m_org", f.outsider), "m_credittype", type2);
        // Row c, the outsider with 保函, is expected to get an org message and then a type message,
        // concatenated with no separator.
        assertEquals(CreditLimitSubmitValidator_8.loadKDString("外部公司") + CreditLimitSubmitValidator_9.loadKDString("保函"),
                checkOrgType(keys, orgs, types, c, "downshare"));
        var d = add(rows(limit, "entry_mult", "m_org", f.company), "m_credittype", type2);
        // With an empty type set under appointshare, d gets only the org message, even though 保函
        // is not in that set.
        assertEquals(CreditLimitSubmitValidator_8.loadKDString("子公司"), checkOrgType(keys, orgs, Set.of(), d, "appointshare"));
    }

    @Test
    void ratioAfterSuretyAppend() {
        // A usage at ratio 80 with 300 used and a business credit amount of 800; bizamount is left
        // unset here.
        var rec = set(TmcDataServiceHelper.newDynamicObject("cfm_credituse"), "creditratio", 80, "realamt", 300,
                "bizcreditamount", 800, "bizcurrency", f.currency);
        // A repay return with a null return amount, then a surety-append return of 100.
        ret(rec, "fbd_repay", 320, null);
        ret(rec, "fbd_surety_append", 0, 100);
        // The ratio is expected to stay 80 when the flag is true or the bill type is fbd_repay,
        // and to drop to 50 for a surety append with the flag false.
        eq(80, getCreditRatioBySuretyAppend(rec, true, "fbd_surety_append"));
        eq(80, getCreditRatioBySuretyAppend(rec, false, "fbd_repay"));
        eq(50, getCreditRatioBySuretyAppend(rec, false, "fbd_surety_append"));
        // The calls leave bizamount 1000 on the record.
        eq(1000, rec.getBigDecimal("bizamount"));
        // A further repay return of 600 makes the same call throw, with CreditlimitHelper_0 as its
        // message.
        ret(rec, "fbd_repay", 0, 600);
        assertEquals(CreditlimitHelper_0.loadKDString(), assertThrows(KDBizException.class,
                () -> getCreditRatioBySuretyAppend(rec, false, "fbd_surety_append")).getMessage());
    }

    @Test
    void usageAndLimitLookup() {
        // A usage of 500 on the setUp limit for source bill 7, entry 8, with one return row of the
        // full 500; it is still expected to be found for this limit.
        use(limit, "sourcebillid", 7, "sourcebillentryid", 8, "realamt", 500, "e_amount", 500);
        long id = limit.getLong("id");
        // A usage is found only when the bill id, entry id and status all match, so entry 9 or
        // status A give false.
        assertTrue(isExistBillCredituse(id, 7, 8, "C"));
        assertFalse(isExistBillCredituse(id, 7, 9, "C"));
        assertFalse(isExistBillCredituse(id, 7, 8, "A"));

        // A limit with creditprop once and three usages: 7/8 with 300 of 500 returned, 9/9 with
        // returns of 300 + 200 = 500, and 10/10 released.
        long once = saved("cfm_creditlimit", "creditprop", "once").getLong("id");
        use(once, "sourcebillid", 7, "sourcebillentryid", 8, "realamt", 500, "e_amount", 300);
        use(once, "sourcebillid", 9, "sourcebillentryid", 9, "realamt", 500, "e_amount", 300, "e_amount", 200);
        use(once, "sourcebillid", 10, "sourcebillentryid", 10, "realamt", 500, "isrelease", true);
        // Only the partly returned usage counts; a fully returned or a released usage is not found
        // for this limit.
        assertTrue(isExistBillCredituse(once, 7, 8, "C"));
        assertFalse(isExistBillCredituse(once, 9, 9, "C"));
        assertFalse(isExistBillCredituse(once, 10, 10, "C"));

        // The field list picks what is loaded; with an empty list, useamt still reads the 300 used
        // in setUp.
        assertEquals("CL-1", getCreditLimitBill(id, "cfm_creditlimit", "number").getString("number"));
        eq(300, getCreditLimitBill(id, "cfm_creditlimit", "").getBigDecimal("useamt"));
    }

    /**
     * Builds a return request; a null amount stays null, not zero, as in d's requests, which carry
     * the entry map instead.
     */
    static ReturnCreditLimitInfo req(long returnId, Integer amt, boolean last, Map<Long, BigDecimal> map) {
        ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
        info.setReturnBillId(returnId);
        info.setReturnAmt(amt == null ? null : new BigDecimal(amt));
        info.setLast(last);
        info.setEntryReturnAmtMap(map);
        return info;
    }

    @Test
    void mergeSumsSameReturn() {
        // Two requests each share return ids 6 and 8; the first request of each id is expected to
        // be the one kept and updated in place.
        ReturnCreditLimitInfo a = req(6, 100, false, null), c = req(7, 10, false, null),
                d = req(8, null, false, new HashMap<>(Map.of(1L, BigDecimal.TEN)));
        var merged = mergeParamList(new ArrayList<>(List.of(a, req(6, 50, true, null), c, d,
                req(8, null, false, Map.of(1L, BigDecimal.ONE, 2L, BigDecimal.ONE)))));
        // Three requests remain, one per return id, and they are the original objects a, c and d.
        assertEquals(3, merged.size());
        assertTrue(merged.containsAll(List.of(a, c, d)));
        // a holds 100 + 50 = 150 and takes the later request's last flag, true; d's map gets key 1
        // as 10 + 1 = 11 and key 2 as 1.
        eq(150, a.getReturnAmt());
        assertTrue(a.isLast());
        assertEquals(Map.of(1L, new BigDecimal(11), 2L, BigDecimal.ONE), d.getEntryReturnAmtMap());
    }
}
