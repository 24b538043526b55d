/*
 * Tests suspectRepeatService. suspectRepeatGen stores fcs_suspectbill rows that pair a target bill
 * (cas_agentpaybill) with check rows (bei_transdetail) of the same payee, and
 * updateSuspectRepeatInfo confirms or cancels them. Each test saves one fcs_suspectset through
 * suspectSet, saves targets and check rows, and runs gen. It then reads the stored suspect through
 * suspectOf and checkIds, and the target's checksign and checkmsg through reload. setUp saves both
 * entities as bos_entityobject rows, whose numbers the tests read back through a suspect's
 * billentity and suspectbillentity.
 */
package kd.tmc.fcs.mservice.suspect;

import static kd.tmc.fcs.mservice.TestData.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SuspectRepeatServiceTest {
    private static final String TARGET = "cas_agentpaybill";
    private static final String CHECK = "bei_transdetail";
    /**
     * Creator of every check row. A suspect's creator is asserted to be this id, not the current
     * user who saves the targets.
     */
    private static final long CHECKER = 3_000_000_077L;

    @Before
    public void setUp() {
        reset();
        for (String e : new String[] {TARGET, CHECK}) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            o.set("id", e);
            o.set("number", e);
            save(o);
        }
    }

    /** An enabled landing setting: payee = oppname, check rows with a date and amount &gt; 50, targets of amount &gt; 0. */
    private static DynamicObject suspectSet(String checkOp) {
        // checkop lists operations between commas, such as ",save,submit,".
        // onlySettingsCheckingTheOperationRun shows that a save does not run a ",submit," setting,
        // while a null operation does.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("fcs_suspectset");
        set.set("number", "SS-1");
        set.set("enable", "1");
        set.set("destentity", TARGET);
        set.set("checkentity", CHECK);
        set.set("checkop", checkOp);
        // checksign and checkmsg name the target fields the service writes. A new suspect gives
        // "0" with failmessage, and a confirmation gives "1" with a fixed confirmation text.
        set.set("checksignfield", "checksign");
        set.set("messagefield", "checkmsg");
        set.set("failmessage", "疑似重复付款");
        set.set("ctrltype", "landing");
        // One match row. destkey and checkkey pair the target's payee with the check's oppname,
        // and destname and checkname become the prefixes of the describe texts, e.g. 收款人：甲;\r\n.
        DynamicObject match = set.getDynamicObjectCollection("matchentity").addNew();
        match.set("matchrecord_tag", "[{\"destkey\":\"payee\",\"checkkey\":\"oppname\",\"destname\":\"收款人\",\"checkname\":\"对方户名\"}]");
        match.set("destfilterrecord_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":[{\"value\":0}]}]}}");
        match.set("checkfilterrecord_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"bizdate\",\"compareType\":\"is not null\"}]},\"expression\":\"amount > 50\"}");
        return save(set);
    }

    private static DynamicObject target(String payee, int amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(TARGET);
        // The bill number joins payee and amount, e.g. DF-甲100, so two targets with equal payee
        // and amount get the same number.
        bill.set("billno", "DF-" + payee + amount);
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("payee", payee);
        bill.set("amount", amount);
        return save(bill);
    }

    private static DynamicObject check(String oppName, int amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(CHECK);
        // The nanoTime suffix keeps numbers apart when the same name and amount are saved twice,
        // as with c1 and undated.
        bill.set("billno", "MX-" + oppName + amount + "-" + System.nanoTime());
        bill.set("creator", CHECKER);
        bill.set("oppname", oppName);
        bill.set("amount", amount);
        bill.set("bizdate", new Date());
        return save(bill);
    }

    private static void gen(String op, DynamicObject... targets) {
        // Each target's primary key is cast to Long. The last service argument is passed as null.
        List<Long> ids = Arrays.stream(targets).map(t -> (Long) t.getPkValue()).collect(Collectors.toList());
        call("suspectRepeatService", "suspectRepeatGen", TARGET, ids, op, null);
    }

    private static DynamicObject suspectOf(DynamicObject target) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("fcs_suspectbill", "id",
                new QFilter[] {new QFilter("billid", "=", target.getPkValue())});
        // A target may have at most one suspect bill, so a second gen for the same target must
        // reuse it rather than add another.
        assertTrue(rows.length <= 1);
        return rows.length == 0 ? null : rows[0];
    }

    private static List<Object> checkIds(DynamicObject suspect) {
        List<Object> ids = new ArrayList<>();
        if (suspect != null) {
            for (DynamicObject row : suspect.getDynamicObjectCollection("suspectentry")) {
                // Collects the suspectbillid of each entry in stored order. A missing suspect
                // gives an empty list.
                ids.add(row.get("suspectbillid"));
            }
        }
        return ids;
    }

    private static DynamicObject reload(DynamicObject bill) {
        // Loads a fresh copy by key and entity name, so fields that the service wrote, such as
        // checksign, are seen.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
    }

    @Test
    public void aTargetGetsItsSuspectsAndTheFailMessage() {
        DynamicObject set = suspectSet(",save,submit,");
        DynamicObject t1 = target("甲", 100);
        DynamicObject c1 = check("甲", 100);
        check("乙", 100);
        // gen runs twice on purpose: suspectOf still demands one suspect, and the log count at the
        // end expects 2.
        gen("save", t1);
        gen("save", t1);
        DynamicObject suspect = suspectOf(t1);
        assertEquals(t1.getString("billno"), suspect.getString("billno"));
        assertEquals(TARGET, suspect.getDynamicObject("billentity").getString("number"));
        assertEquals(set.getPkValue(), suspect.getDynamicObject("suspectset").getPkValue());
        assertEquals("landing", suspect.getString("ctrltype"));
        // The suspect's creator is the check row's creator, CHECKER, not the user who saved the
        // target.
        assertEquals(CHECKER, suspect.getDynamicObject("creator").getPkValue());
        // A describe text is the destname, a full-width colon, the value and ";\r\n" for the
        // matched field, here payee 甲.
        assertEquals("收款人：甲;\r\n", suspect.getString("destdescribe"));
        assertFalse(suspect.getBoolean("confirm"));
        DynamicObject row = suspect.getDynamicObjectCollection("suspectentry").get(0);
        // The 乙 check row has another payee, so c1 is the only entry.
        assertEquals(Collections.singletonList(c1.getPkValue()), checkIds(suspect));
        assertEquals(CHECK, row.getDynamicObject("suspectbillentity").getString("number"));
        assertEquals(c1.getString("billno"), row.getString("suspectbillno"));
        assertEquals("对方户名：甲;\r\n", row.getString("suspectdescribe"));
        assertEquals(c1.getDate("bizdate"), row.getDate("suspectdate"));
        DynamicObject bill = reload(t1);
        assertEquals("0", bill.getString("checksign"));
        assertEquals("疑似重复付款", bill.getString("checkmsg"));
        // Each of the two gen runs writes one suspect log row for t1, hence 2.
        assertEquals(2, QueryServiceHelper.query("fcs_repeatctrllog", "id", new QFilter[] {
            new QFilter("logtype", "=", "suspect"), new QFilter("destbillid", "=", t1.getPkValue())}).size());
    }

    @Test
    public void aFailedGenerationLeavesALogRow() {
        // destkey now names a field the target does not have. Generation fails: no suspect is
        // stored, and the single suspect log row's exception text contains the field name.
        DynamicObject set = suspectSet(",save,");
        set.getDynamicObjectCollection("matchentity").get(0).set("matchrecord_tag",
                "[{\"destkey\":\"nosuchfield\",\"checkkey\":\"oppname\",\"destname\":\"无\",\"checkname\":\"对方户名\"}]");
        save(set);
        DynamicObject t1 = target("甲", 100);
        check("甲", 100);
        gen("save", t1);
        assertNull(suspectOf(t1));
        DynamicObjectCollection logs = QueryServiceHelper.query("fcs_repeatctrllog", "exception",
                new QFilter[] {new QFilter("logtype", "=", "suspect")});
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).getString("exception").contains("nosuchfield"));
    }

    @Test
    public void severalTargetsAreMatchedThroughTheJoin() {
        suspectSet(",save,");
        DynamicObject t1 = target("甲", 100);
        DynamicObject t2 = target("乙", 100);
        DynamicObject t3 = target("丙", 100);
        DynamicObject c1 = check("甲", 100);
        DynamicObject c2 = check("甲", 90);
        DynamicObject c3 = check("乙", 80);
        // Three targets go through the join. t1 matches c1 and c2, since 90 passes amount > 50. t2
        // matches c3, since 80 also passes. t3 has no check row with payee 丙.
        gen("save", t1, t2, t3);
        assertEquals(new HashSet<>(Arrays.asList(c1.getPkValue(), c2.getPkValue())), new HashSet<>(checkIds(suspectOf(t1))));
        assertEquals(Collections.singletonList(c3.getPkValue()), checkIds(suspectOf(t2)));
        assertEquals("收款人：乙;\r\n", suspectOf(t2).getString("destdescribe"));
        assertNull(suspectOf(t3));
        assertEquals("0", reload(t2).getString("checksign"));
        // An unmatched target's checksign reads as an empty string, not "0".
        assertEquals("", reload(t3).getString("checksign"));
    }

    @Test
    public void theTargetAndCheckFiltersNarrowTheMatches() {
        suspectSet(",save,");
        DynamicObject t1 = target("甲", 100);
        DynamicObject t2 = target("乙", 100);
        DynamicObject t0 = target("甲", 0);
        DynamicObject c1 = check("甲", 100);
        check("甲", 30);
        check("乙", 40);
        // Only c1 passes both check conditions: 30 and 40 fail amount > 50, and this row has its
        // bizdate cleared below.
        DynamicObject undated = check("甲", 100);
        undated.set("bizdate", null);
        save(undated);
        // one target: the check query, then the expression
        gen("save", t1);
        assertEquals(Collections.singletonList(c1.getPkValue()), checkIds(suspectOf(t1)));
        // several targets: the join, then the expression; t0 fails the target filter
        gen("save", t1, t2, t0);
        assertEquals(Collections.singletonList(c1.getPkValue()), checkIds(suspectOf(t1)));
        // t2's only check row (乙, 40) fails amount > 50.
        assertNull(suspectOf(t2));
        // t0's amount 0 fails the target filter amount > 0, so no suspect is made and its
        // checksign stays empty.
        assertNull(suspectOf(t0));
        assertEquals("", reload(t0).getString("checksign"));
    }

    @Test
    public void aBillOfTheCheckEntityIsNotItsOwnSuspect() {
        DynamicObject set = suspectSet(",save,");
        // Targets are now checked against their own entity, with the match on payee on both sides
        // and no check filter.
        set.set("checkentity", TARGET);
        DynamicObject match = set.getDynamicObjectCollection("matchentity").get(0);
        match.set("matchrecord_tag", "[{\"destkey\":\"payee\",\"checkkey\":\"payee\",\"destname\":\"收款人\",\"checkname\":\"收款人\"}]");
        match.set("checkfilterrecord_tag", "");
        save(set);
        DynamicObject t1 = target("甲", 100);
        DynamicObject t2 = target("甲", 100);
        DynamicObject t3 = target("乙", 100);
        gen("save", t1);
        // t2 is t1's only suspect: t1 is left out although it matches its own payee, and t3 has
        // payee 乙. The same must hold on the join path below.
        assertEquals(Collections.singletonList(t2.getPkValue()), checkIds(suspectOf(t1)));
        gen("save", t1, t2, t3);
        assertEquals(Collections.singletonList(t2.getPkValue()), checkIds(suspectOf(t1)));
        assertEquals(Collections.singletonList(t1.getPkValue()), checkIds(suspectOf(t2)));
        assertNull(suspectOf(t3));
    }

    @Test
    public void onlySettingsCheckingTheOperationRun() {
        suspectSet(",submit,");
        DynamicObject t1 = target("甲", 100);
        check("甲", 100);
        gen("save", t1);
        assertNull(suspectOf(t1));
        // A null operation runs the setting whatever its checkop says.
        gen(null, t1);
        assertNotNull(suspectOf(t1));
    }

    @Test
    public void aTargetFromAConfirmedLandingSourceStartsConfirmed() {
        suspectSet(",save,");
        DynamicObject src = target("甲", 50);
        DynamicObject t1 = target("甲", 100);
        check("甲", 100);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess_record");
        record.set("srcbillpkid", src.getPkValue());
        record.set("destbillpkid", t1.getPkValue());
        // The access record names src as the source of t1.
        save(record);
        gen("save", src);
        assertFalse(suspectOf(src).getBoolean("confirm"));
        // Confirms src's suspect with flag "1". The arguments are the suspect ids, a map from
        // entity to target ids, and the flag.
        call("suspectRepeatService", "updateSuspectRepeatInfo", Collections.singletonList(suspectOf(src).getPkValue()),
                Collections.singletonMap(TARGET, Collections.singleton(src.getPkValue())), "1");
        gen("save", t1);
        // t1's source src is confirmed through the record, so t1's new suspect starts with both
        // confirm and uprecordconfirm set.
        assertTrue(suspectOf(t1).getBoolean("confirm"));
        assertTrue(suspectOf(t1).getBoolean("uprecordconfirm"));
    }

    @Test
    public void confirmingWritesTheConfirmerAndTheTargetAndCancellingClearsThem() {
        suspectSet(",save,");
        DynamicObject t1 = target("甲", 100);
        check("甲", 100);
        gen("save", t1);
        Object suspectId = suspectOf(t1).getPkValue();
        // Flag "1" confirms; the call further down with "0" cancels.
        call("suspectRepeatService", "updateSuspectRepeatInfo", Collections.singletonList(suspectId),
                Collections.singletonMap(TARGET, Collections.singleton(t1.getPkValue())), "1");
        DynamicObject suspect = suspectOf(t1);
        assertTrue(suspect.getBoolean("confirm"));
        // The confirmer is the current user's id. Cancelling resets it to 0 and clears
        // confirmdate.
        assertEquals(RequestContext.get().getCurrUserId(), suspect.getLong("confirmer"));
        assertNotNull(suspect.getDate("confirmdate"));
        // Confirming keeps the suspect's single entry.
        assertEquals(1, suspect.getDynamicObjectCollection("suspectentry").size());
        assertEquals("1", reload(t1).getString("checksign"));
        assertEquals("已落地确认，非重复业务。", reload(t1).getString("checkmsg"));
        call("suspectRepeatService", "updateSuspectRepeatInfo", Collections.singletonList(suspectId),
                Collections.singletonMap(TARGET, Collections.singleton(t1.getPkValue())), "0");
        suspect = suspectOf(t1);
        assertFalse(suspect.getBoolean("confirm"));
        assertEquals(0L, suspect.getLong("confirmer"));
        assertNull(suspect.getDate("confirmdate"));
        assertEquals("0", reload(t1).getString("checksign"));
        // After cancelling, checksign and checkmsg return to the values written when the suspect
        // was generated.
        assertEquals("疑似重复付款", reload(t1).getString("checkmsg"));
    }
}
