/*
 * Exercises the pay-access repeat check from end to end through the shared TestData helpers. Each
 * test saves a fcs_checkctrl setting, then saves payment bills through savePayAccessAndCheckRepeat
 * so their source links are recorded, and then calls checkRepeat. It reads back the refusal
 * message, the fcs_payaccess_record flags, the fcs_repeatctrllog rows, the last fcs.checkrepeat
 * message and the repeatctrl mutex locks. Settings are checked by a source-id field, by pay
 * records with an optional filter, and by amount rules between head and entry links. The node(...)
 * flags and blackList() decide whether a repeat is refused or only flagged.
 */
package kd.tmc.fcs.mservice.repeat;

import static kd.tmc.fcs.mservice.TestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

public class PayAccessRepeatCtrlServiceTest {

    /**
     * The setting most recently built; tests change it and call save(ctrl) again, so it must point
     * at the object they are still editing, and amountSetting replaces it after each reset.
     */
    private DynamicObject ctrl;

    @Before
    public void setUp() {
        // Starts every test from an empty store, so records and logs left by one test cannot make
        // a bill in another look like a repeat.
        reset();
    }

    /** A repeat-control setting for the source; its links are recorded on save. */
    private DynamicObject setting(String src) {
        // Because the result is kept in ctrl, a caller can chain set(...) on the returned object
        // and still call save(ctrl) afterwards, as both refer to the same object.
        ctrl = checkCtrl(payAccess(src, true), src);
        return ctrl;
    }

    private static DynamicObject recorded(DynamicObject bill, Map<String, String> vars) {
        // Runs the bill through the service under the save operation so its links become pay
        // records; the bill is returned as given so calls can nest, as in
        // check(recorded(pushed(src, 10), vars())).
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {bill}, "save", vars);
        return bill;
    }

    private static String check(DynamicObject bill) {
        try {
            // With false as the last argument the check fails at once on a held lock rather than
            // waiting and retrying as the workflow form does; a refusal arrives as KDBizException
            // and its message is returned, while a pass gives null.
            call("payAccessRepeatCtrlService", "checkRepeat", new DynamicObject[] {bill}, "submit", false);
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    private static DynamicObject[] records(DynamicObject bill) {
        // Callers take element [0], so they rely on the bill having been recorded first.
        return BusinessDataServiceHelper.load("fcs_payaccess_record", "id",
                new QFilter[] {new QFilter("destbillpkid", "=", bill.getPkValue())});
    }

    private static DynamicObject codeBillOf(long sourceId) {
        DynamicObject bill = codeBill(10, 1);
        // Puts the same id on the head field and the first entry's e_sourceid, so the setting's
        // srcbillidfield can name either column and see the same value.
        bill.set("sourcebillid", sourceId);
        bill.getDynamicObjectCollection("entry").get(0).set("e_sourceid", sourceId);
        // Saved before it is recorded so it has the primary key its pay records are found by.
        return recorded(save(bill), vars("srcEntityNumber", SRC));
    }

    @Test
    public void aRepeatBySourceFieldIsRefusedAndFlagged() {
        node(false, false, false);
        ctrl = checkCtrl(payAccess(SRC, false), SRC);
        ctrl.set("isrepeat", true);
        // Matches on the value of a source-id field rather than on pay records: the first bill
        // with 555 has nothing earlier to collide with, so it passes and the second is refused.
        ctrl.set("srcbillidfield", "sourcebillid");
        save(ctrl);
        DynamicObject first = codeBillOf(555L);
        assertNull(check(first));
        DynamicObject second = codeBillOf(555L);
        assertEquals("重复付款", check(second));
        // A refused bill is also flagged in its pay record, with the same message stored as
        // errormessage.
        DynamicObject record = records(second)[0];
        assertTrue(record.getBoolean("isrepeatresult"));
        assertEquals("重复付款", record.getString("errormessage"));
        // 556 differs from 555 and passes, but this bill is still recorded, which is what makes
        // the next 556 bill collide once the entry field is used.
        assertNull(check(codeBillOf(556L)));
        // the same by an entry field
        ctrl.set("srcbillidfield", "e_sourceid");
        save(ctrl);
        assertEquals("重复付款", check(codeBillOf(556L)));
        // the pay trace log of the check
        DynamicObjectCollection logs = QueryServiceHelper.query("fcs_repeatctrllog", "checkresult,repeatset,sourcebilltype",
                new QFilter[] {new QFilter("checkresult", "=", "repeat"), new QFilter("destbillid", "=", second.getPkValue())});
        assertEquals(1, logs.size());
        assertEquals("repeat", logs.get(0).getString("checkresult"));
        assertEquals(ctrl.getPkValue(), logs.get(0).get("repeatset"));
        assertEquals(SRC, logs.get(0).getString("sourcebilltype"));
    }

    @Test
    public void aRepeatByPayRecordsHonoursTheFilter() {
        node(false, false, false);
        setting(SRC).set("isrepeat", true);
        ctrl.set("isbyrecord", true);
        save(ctrl);
        DynamicObject src = srcBill(SRC, 100);
        // The first bill pushed from src has no earlier pay record and is not checked; the second
        // bill of 10 then collides with it.
        recorded(pushed(src, 10), vars());
        assertEquals("重复付款", check(recorded(pushed(src, 10), vars())));
        // only bills that meet the setting's filter count
        ctrl.set("filter_tag", "{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":[{\"value\":50}]}]}");
        save(ctrl);
        assertNull(check(recorded(pushed(src, 60), vars())));
        assertEquals("重复付款", check(recorded(pushed(src, 70), vars())));
        // by entry links
        reset();
        node(false, false, false);
        setting(ENTRY_SRC).set("isrepeat", true);
        ctrl.set("isbyrecord", true);
        save(ctrl);
        // Head amount 0 with rows of 30 and 40, so the bills pushed from it link through entries
        // only.
        DynamicObject entrySrc = srcBill(ENTRY_SRC, 0, 30, 40);
        recorded(pushedByEntry(entrySrc), vars());
        assertEquals("重复付款", check(recorded(pushedByEntry(entrySrc), vars())));
    }

    /** An AP bill (100; rows 60 and 40) and a setting whose one rule is srcRule-targetRule. */
    private DynamicObject amountSetting(String srcRule, String targetRule) {
        // Each rule case begins on an empty store, so bills from the previous case add nothing to
        // the amount already paid.
        reset();
        node(false, false, false);
        setting(ENTRY_SRC).set("isctrlamt", true);
        ctrl.set("isload", true);
        DynamicObject rule = ctrl.getDynamicObjectCollection("entryentity").addNew();
        rule.set("srcrule", srcRule);
        rule.set("targetrule", targetRule);
        // A Head rule compares the head field amount, and both entry rules compare the row field
        // e_amount.
        rule.set("srcamtfield", "Head".equals(srcRule) ? "amount" : "e_amount");
        rule.set("targetamtfield", "Head".equals(targetRule) ? "amount" : "e_amount");
        save(ctrl);
        return srcBill(ENTRY_SRC, 100, 60, 40);
    }

    /** A payment bill with the head amount linked to the source head (headFrom -1) or row headFrom (-2: no head link), and rows linked likewise by rowFrom. */
    private static DynamicObject bill(DynamicObject src, int amount, int headFrom, int[] rows, int[] rowFrom) {
        DynamicObjectCollection srcRows = src.getDynamicObjectCollection("entry");
        DynamicObject bill = codeBill(amount);
        // A headFrom of -2 leaves the head unlinked; -1 links it to the source head (no source
        // row); any other value links it to that source row.
        if (headFrom != -2) {
            link(bill, null, src, headFrom < 0 ? null : srcRows.get(headFrom));
        }
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_amount", rows[i]);
            // A null bill row in link(...) stands for the head, so each new row is linked
            // separately from the head.
            link(bill, row, src, rowFrom[i] < 0 ? null : srcRows.get(rowFrom[i]));
        }
        return recorded(save(bill), vars());
    }

    @Test
    public void eachAmountRuleRefusesAnExcess() {
        int[] none = {};
        // Source head 100 with rows 60 and 40; under Head-Head, 70 already paid plus 50 makes 120
        // > 100 and is refused.
        DynamicObject src = amountSetting("Head", "Head");
        bill(src, 70, -1, none, none);
        assertEquals("超额付款", check(bill(src, 50, -1, none, none)));
        src = amountSetting("Head", "Head");
        // A single bill of exactly 100 passes, so the limit is only exceeded above the source
        // amount.
        assertNull(check(bill(src, 100, -1, none, none)));
        src = amountSetting("Head", "EntrySingle");
        // Head-EntrySingle: one row of 110 against the head of 100; Head-EntrySum: rows 70 + 50 =
        // 120 against 100.
        assertEquals("超额付款", check(bill(src, 0, -2, new int[] {110}, new int[] {-1})));
        src = amountSetting("Head", "EntrySum");
        assertEquals("超额付款", check(bill(src, 0, -2, new int[] {70, 50}, new int[] {-1, -1})));
        src = amountSetting("EntrySingle", "EntrySingle");
        // EntrySingle-EntrySingle: the row of 70 linked to source row 0 (60) exceeds it, while 30
        // against row 1 (40) would not; EntrySingle-EntrySum: 40 + 30 = 70, both linked to row 0
        // (60).
        assertEquals("超额付款", check(bill(src, 0, -2, new int[] {70, 30}, new int[] {0, 1})));
        src = amountSetting("EntrySingle", "EntrySum");
        assertEquals("超额付款", check(bill(src, 0, -2, new int[] {40, 30}, new int[] {0, 0})));
        src = amountSetting("EntrySingle", "Head");
        // EntrySingle-Head: head 70 linked to source row 0 (60); EntrySum-Head: head 110 linked to
        // both rows, 60 + 40 = 100.
        assertEquals("超额付款", check(bill(src, 70, 0, none, none)));
        src = amountSetting("EntrySum", "Head");
        DynamicObject both = codeBill(110);
        link(both, null, src, src.getDynamicObjectCollection("entry").get(0));
        link(both, null, src, src.getDynamicObjectCollection("entry").get(1));
        assertEquals("超额付款", check(recorded(save(both), vars())));
        src = amountSetting("EntrySum", "EntrySum");
        // EntrySum-EntrySum: rows 70 + 40 = 110 against the rows' sum of 100.
        assertEquals("超额付款", check(bill(src, 0, -2, new int[] {70, 40}, new int[] {0, 1})));
    }

    @Test
    public void aRuleAgainstTheLinksIsRefused() {
        DynamicObject src = amountSetting("EntrySingle", "EntrySingle");
        // The rule expects entry links but the bill is linked only at its head, so the check is
        // refused with a mismatch message instead of an amount check.
        assertEquals("【CC-ap_finapbill】支付防重规则与BOTP维护的关联实体下推方式不一致，请重新设置支付防重规则",
                check(bill(src, 70, -1, new int[] {}, new int[] {})));
    }

    @Test
    public void theThreeOutcomes() throws Exception {
        setting(SRC).set("isrepeat", true);
        ctrl.set("isbyrecord", true);
        save(ctrl);
        DynamicObject src = srcBill(SRC, 100);
        // not async-valid and not blacklisted: flagged, not refused, the locks come back
        node(true, false, false);
        recorded(pushed(src, 10), vars());
        DynamicObject second = pushed(src, 10);
        recorded(second, vars());
        // Called on the implementation directly to get the returned locks: one entry, the source
        // bill's id as a string.
        List<String> locks = new PayAccessRepeatCtrlServiceImpl().checkRepeat(new DynamicObject[] {second}, "submit", false);
        assertEquals(Collections.singletonList(String.valueOf(src.getPkValue())), locks);
        assertTrue(records(second)[0].getBoolean("isrepeatresult"));
        // The service hands the locks back to its caller; they are released here so the
        // blacklisted check below is not blocked by them.
        MutexServiceHelper.batchRelease(locks, DEST, "repeatctrl");
        // blacklisted: every flagged record of the full link is shown in one message
        blackList();
        DynamicObject third = recorded(pushed(src, 10), vars());
        assertEquals("重复付款", check(third));
        @SuppressWarnings("unchecked")
        Map<String, Object> last = (Map<String, Object>) lastMessage();
        // The last message on fcs.checkrepeat must be the update_payaccess_record message sent by
        // the refused check.
        assertEquals("update_payaccess_record", last.get("type"));
        // A refused check leaves no lock on the source bill's id.
        assertFalse(MutexServiceHelper.isLocked(String.valueOf(src.getPkValue()), DEST, "repeatctrl"));
    }

    @Test
    public void anEntryLinkedRepeatOfABlacklistedBillIsShown() {
        node(true, false, false);
        blackList();
        setting(ENTRY_SRC).set("isrepeat", true);
        ctrl.set("isbyrecord", true);
        save(ctrl);
        DynamicObject src = srcBill(ENTRY_SRC, 0, 30, 40);
        recorded(pushedByEntry(src), vars());
        // Only a non-null refusal message is required here.
        assertNotNull(check(recorded(pushedByEntry(src), vars())));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLockHeldByAnotherRequestRefusesTheCheck() throws Exception {
        // Kept so the original request can be restored later and can release the locks it
        // acquired.
        RequestContext caller = RequestContext.get();
        node(false, false, false);
        setting(SRC).set("isrepeat", true);
        ctrl.set("srcbillidfield", "sourcebillid");
        save(ctrl);
        DynamicObject src = srcBill(SRC, 100);
        DynamicObject bill = recorded(pushed(src, 10), vars());
        List<String> ids = Arrays.asList(String.valueOf(src.getPkValue()));
        // Drops any lock on the source id left by recording the bill, so that only the other
        // thread's lock counts.
        MutexServiceHelper.batchRelease(ids, DEST, "repeatctrl");
        Thread other = new Thread(() -> {
            // A different request id makes this thread a separate holder; join below ensures it
            // holds the lock before the check runs.
            RequestContext.get().setRequestId("other");
            MutexServiceHelper.batchRequest(ids, DEST, "repeatctrl");
        });
        other.start();
        other.join();
        assertEquals("获取不到防重互斥锁，请稍后处理。", check(bill));
        // a workflow call waits and tries once more: the other holder has let go by then
        Thread release = new Thread(() -> {
            RequestContext.get().setRequestId("other");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            MutexServiceHelper.batchRelease(ids, DEST, "repeatctrl");
        });
        // Counted before the retry so the single log it adds can be told apart.
        int logs = repeatLogs();
        release.start();
        // With true the call waits; the release thread lets go after 1000 ms, the retry then gets
        // the lock and returns it, still held by this request.
        List<String> locks = new PayAccessRepeatCtrlServiceImpl().checkRepeat(new DynamicObject[] {bill}, "submit", true);
        release.join();
        assertEquals(ids, locks);
        assertTrue(MutexServiceHelper.isLocked(ids.get(0), DEST, "repeatctrl"));
        // the bill is checked once, by the retry
        assertEquals(logs + 1, repeatLogs());
        // the service hands back the locks; once the caller releases them another request's check passes
        locks = (List<String>) call("payAccessRepeatCtrlService", "checkRepeat", new DynamicObject[] {bill}, "submit", false);
        assertEquals(ids, locks);
        // A fresh RequestContext acts as another request, which is refused while the caller still
        // holds the lock.
        RequestContext.set(new RequestContext());
        assertEquals("获取不到防重互斥锁，请稍后处理。", check(bill));
        // The caller's context is restored before the locks are released, and another fresh
        // request then passes.
        RequestContext.set(caller);
        MutexServiceHelper.batchRelease(locks, DEST, "repeatctrl");
        RequestContext.set(new RequestContext());
        assertNull(check(bill));
    }

    /**
     * Counts every repeatctrl log, not only the logs of one bill.
     */
    private static int repeatLogs() {
        return QueryServiceHelper.query("fcs_repeatctrllog", "id", new QFilter[] {new QFilter("logtype", "=", "repeatctrl")}).size();
    }

    private static Object lastMessage() {
        // Fails if nothing has been published on fcs.checkrepeat, because the index would be -1.
        List<Object> published = MQFactory.getPublished("fcs.checkrepeat");
        return published.get(published.size() - 1);
    }
}
