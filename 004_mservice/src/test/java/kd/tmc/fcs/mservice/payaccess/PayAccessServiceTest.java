/*
 * Drives the payAccessService business service through the dispatch helper and checks what it
 * produces. For checkPayAccess, that is the JSON verdict for pushed, code-made, blacklisted and
 * whitelisted bills. For savePayAccessAndCheckRepeat, it is the link records, the queue messages
 * and the rollback. Every test starts from reset. The check helper wraps the call for a single
 * bill, and records loads a bill's link records.
 */
package kd.tmc.fcs.mservice.payaccess;

import static kd.tmc.fcs.mservice.TestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PayAccessServiceTest {

    @Before
    public void setUp() {
        reset();
    }

    @SuppressWarnings("unchecked")
    private static JSONObject check(DynamicObject bill, Map<String, String> vars, boolean fullNode, boolean black) {
        Map<Object, String> result = (Map<Object, String>) call("payAccessService", "checkPayAccess",
                new DynamicObject[] {bill}, vars, fullNode, black);
        return JSON.parseObject(result.get(bill.getPkValue()));
    }

    /**
     * Finds a bill's link records by destbillpkid; the tests mostly compare the array length.
     */
    private static DynamicObject[] records(DynamicObject bill) {
        return BusinessDataServiceHelper.load("fcs_payaccess_record", "id",
                new QFilter[] {new QFilter("destbillpkid", "=", bill.getPkValue())});
    }

    @Test
    public void botpBillWithAccessAndCheckSettingPasses() {
        DynamicObject src = srcBill(SRC, 100);
        // The bill passes a full-link check once its access is registered and a check setting is
        // bound to it. The result also names both entities.
        checkCtrl(payAccess(SRC, true), SRC);
        JSONObject result = check(pushed(src, 100), vars(), true, false);
        assertEquals("pass", result.getString("checkResult"));
        assertEquals(SRC, result.getString("srcEntity"));
        assertEquals(DEST, result.getString("destEntity"));
    }

    @Test
    public void botpBillWithoutAccessNamesTheMissingAccess() {
        DynamicObject bill = pushed(srcBill(SRC, 100), 100);
        // With full link on and no access registered, the message names both entities by the
        // display names that reset saved.
        assertEquals("【付款申请单 -> 付款单】全链路需要进行支付准入注册，未进行支付准入注册时，不允许生成资金业务单据。",
                check(bill, vars(), true, false).getString("checkResult"));
        // With the blacklist flag instead, the message keeps the same entity prefix but reports
        // the payment node.
        assertTrue(check(bill, vars(), false, true).getString("checkResult").startsWith("【付款申请单 -> 付款单】支付节点"));
        // neither full link nor blacklisted: the bill is not controlled
        assertEquals("norepeat", check(bill, vars(), false, false).getString("checkResult"));
        // an access without a check setting must bind one, unless it is whitelisted
        DynamicObject access = payAccess(SRC, true);
        // The access now exists but no check setting binds it. The message uses the access name,
        // which payAccess builds as src->dest.
        assertEquals("【" + SRC + "->" + DEST + "】支付准入必须绑定防重服务，请检查。",
                check(bill, vars(), true, false).getString("checkResult"));
        DynamicObject white = BusinessDataServiceHelper.newDynamicObject("fcs_repeatctrl_whitelist");
        white.set("payaccess", access);
        white.set("enable", "1");
        save(white);
        assertEquals("pass", check(bill, vars(), true, false).getString("checkResult"));
    }

    @Test
    public void importOpenApiAndNewParamVariablesSkip() {
        blackList();
        // Each variable set to 1 skips the check, even for a blacklisted code bill under full
        // link. The last key contains fcs_newparam, the value reset saves as the new-param
        // setting. The key is the assertion message, so a failure names it.
        for (String key : new String[] {"importtype", "importtag_of_datasource", "openApiNew", "x_fcs_newparam_y"}) {
            assertEquals(key, "norepeat", check(codeBill(10), vars(key, "1"), true, true).getString("checkResult"));
        }
    }

    @Test
    public void blacklistedCodeBillFollowsApiPass() {
        blackList();
        node(false, false, false);
        // A blacklisted, unsaved code bill is refused while the node has API pass off.
        assertEquals("生成【付款单】需要进行支付准入注册，未进行支付准入注册时，不允许生成资金业务单据。",
                check(codeBill(10), vars(), false, true).getString("checkResult"));
        reset();
        blackList();
        node(false, false, true);
        // With API pass on, the same kind of bill is not controlled.
        assertEquals("norepeat", check(codeBill(10), vars(), false, true).getString("checkResult"));
        // a saved bill is not refused
        reset();
        blackList();
        assertEquals("norepeat", check(save(codeBill(10)), vars(), false, true).getString("checkResult"));
    }

    @Test
    public void codeBillWithSourceEntityUsesTheCodeAccess() {
        checkCtrl(payAccess(SRC, false), SRC);
        // The srcEntityNumber variable makes a code bill use the non-BOTP access of that source.
        // The result names that source.
        JSONObject result = check(codeBill(10), vars("srcEntityNumber", SRC), true, false);
        assertEquals("pass", result.getString("checkResult"));
        assertEquals(SRC, result.getString("srcEntity"));
        // A custom sign that matches no access is refused.
        assertEquals("支付准入中自定义实体不匹配，不允许下推操作。",
                check(codeBill(10), vars("customsign", "mysign"), true, false).getString("checkResult"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void billsOfOneSourceEntityReuseTheFirstResult() {
        DynamicObject src = srcBill(SRC, 100);
        checkCtrl(payAccess(SRC, true), SRC);
        DynamicObject first = pushed(src, 10);
        DynamicObject second = pushed(src, 20);
        // Two bills pushed from one source are checked in a single call. The second is reported as
        // passing with that source entity.
        Map<Object, String> result = (Map<Object, String>) call("payAccessService", "checkPayAccess",
                new DynamicObject[] {first, second}, vars(), true, false);
        assertEquals("pass", JSON.parseObject(result.get(second.getPkValue())).getString("checkResult"));
        assertEquals(SRC, JSON.parseObject(result.get(second.getPkValue())).getString("srcEntity"));
        // bills made by code have no source entity to share: each is checked on its own
        blackList();
        DynamicObject saved = save(codeBill(10));
        DynamicObject unsaved = codeBill(10);
        // The id is set by hand so the unsaved bill has a key in the result map. It is refused,
        // while the saved bill is not controlled.
        unsaved.set("id", 987654321L);
        result = (Map<Object, String>) call("payAccessService", "checkPayAccess",
                new DynamicObject[] {saved, unsaved}, vars(), false, true);
        assertEquals("norepeat", JSON.parseObject(result.get(saved.getPkValue())).getString("checkResult"));
        assertTrue(JSON.parseObject(result.get(unsaved.getPkValue())).getString("checkResult").startsWith("生成【付款单】"));
    }

    @Test
    public void saveRecordsTheHeadLinkAndInheritsTheUpstreamChain() {
        DynamicObject src = srcBill(SRC, 100);
        // This upstream record has the source bill as its destination. The new record takes its
        // batch number and builds on its full link id.
        DynamicObject upstream = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess_record");
        upstream.set("destbillpkid", src.getPkValue());
        upstream.set("batchno", "B1");
        upstream.set("fulllinkid", "77," + src.getPkValue());
        save(upstream);
        DynamicObject bill = pushed(src, 100);
        List<String> locks = (List<String>) call("payAccessService", "savePayAccessAndCheckRepeat",
                new DynamicObject[] {bill}, "save", vars());
        assertTrue(locks.isEmpty());
        DynamicObject[] records = records(bill);
        assertEquals(1, records.length);
        DynamicObject r = records[0];
        assertEquals(SRC, r.getString("srcentity"));
        assertEquals(DEST, r.getString("destentity"));
        assertEquals("head", r.getString("srcidprop"));
        assertEquals("head", r.getString("destidprop"));
        assertEquals(src.getPkValue(), r.get("srcbillpkid"));
        assertEquals(src.getPkValue(), r.get("srcbillid"));
        assertEquals(bill.getPkValue(), r.get("destbillid"));
        assertEquals("botp", r.getString("newway"));
        assertEquals("B1", r.getString("batchno"));
        // The bill id is appended to the upstream full link id. For example, upstream 77,S gives
        // 77,S,B, where S is the source id and B the bill id.
        assertEquals("77," + src.getPkValue() + "," + bill.getPkValue(), r.getString("fulllinkid"));
        // a second save adds nothing
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {bill}, "save", vars());
        assertEquals(1, records(bill).length);
        // the trace log of the link record
        assertEquals(1, QueryServiceHelper.query("fcs_repeatctrllog", "id",
                new QFilter[] {new QFilter("logtype", "=", "accessrecord"), new QFilter("destbillid", "=", bill.getPkValue())}).size());
    }

    @Test
    public void saveRecordsEntryLinksCodeAndCustomWays() {
        DynamicObject src = srcBill(ENTRY_SRC, 0, 30, 40);
        DynamicObject bill = pushedByEntry(src);
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {bill}, "save", vars());
        DynamicObject[] records = records(bill);
        // Two source rows pushed row by row give one record per entry row. Each record carries
        // that row's ids and a full link id of just source and bill.
        assertEquals(2, records.length);
        for (int i = 0; i < 2; i++) {
            assertEquals("entry", records[i].getString("srcidprop"));
            assertEquals("entry", records[i].getString("destidprop"));
            assertEquals(src.getDynamicObjectCollection("entry").get(i).getPkValue(), records[i].get("srcbillid"));
            assertEquals(bill.getDynamicObjectCollection("entry").get(i).getPkValue(), records[i].get("destbillid"));
            assertEquals(src.getPkValue() + "," + bill.getPkValue(), records[i].getString("fulllinkid"));
        }
        // a source row removed after the push: the bill's head link is not recorded without its entry link
        DynamicObject gone = srcBill(ENTRY_SRC, 0, 50);
        DynamicObject partly = codeBill(0, 50);
        link(partly, null, gone, null);
        link(partly, partly.getDynamicObjectCollection("entry").get(0), gone, gone.getDynamicObjectCollection("entry").get(0));
        save(partly);
        // Clearing the source entry after the push leaves the entry link pointing at a row that no
        // longer exists.
        gone.getDynamicObjectCollection("entry").clear();
        save(gone);
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {partly}, "save", vars());
        assertEquals(0, records(partly).length);
        // code way: the source bill id is read from the access's field
        payAccess(SRC, false);
        DynamicObject code = codeBill(10);
        // This bill has no link rows; sourcebillid is the field payAccess sets as destlkpkfield.
        code.set("sourcebillid", 12345L);
        save(code);
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {code}, "save", vars("srcEntityNumber", SRC));
        assertEquals("code", records(code)[0].getString("newway"));
        assertEquals(12345L, records(code)[0].getLong("srcbillpkid"));
        // custom way with an entry link field: one record an entry row
        DynamicObject custom = payAccess("mysign", false);
        custom.set("customsign", "mysign");
        custom.set("iscustomentity", true);
        custom.set("destlkfield", "entry.e_sourceid");
        save(custom);
        DynamicObject byCustom = save(codeBill(10, 1, 2));
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {byCustom}, "save", vars("customsign", "mysign"));
        DynamicObject[] customRecords = records(byCustom);
        assertEquals(2, customRecords.length);
        assertEquals("custom", customRecords[0].getString("newway"));
        assertEquals("entry", customRecords[0].getString("destidprop"));
    }

    @Test
    public void saveWithAControlNodePublishesOrChecks() {
        DynamicObject src = srcBill(SRC, 100);
        DynamicObject ctrl = checkCtrl(payAccess(SRC, true), SRC);
        ctrl.set("isrepeat", true);
        ctrl.set("srcbillidfield", "sourcebillid");
        save(ctrl);
        node(true, false, false);
        DynamicObject bill = pushed(src, 100);
        // With full link on and async off, the submit is published to fcs.checkrepeat rather than
        // answered with locks. The wf variable shows up in the message as isWorkFlow true.
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {bill}, "submit", vars("wf", "1"));
        List<Object> published = MQFactory.getPublished("fcs.checkrepeat");
        assertEquals(1, published.size());
        Map<String, Object> msg = (Map<String, Object>) published.get(0);
        assertEquals("submit", msg.get("opKey"));
        assertEquals(Boolean.TRUE, msg.get("isWorkFlow"));
        // The message data holds the serialized bills, so it contains the bill's id.
        assertTrue(((String) msg.get("data")).contains(String.valueOf(bill.getPkValue())));
        // blacklisted: the check runs at once and the locks come back
        blackList();
        DynamicObject other = pushed(src, 100);
        List<String> locks = (List<String>) call("payAccessService", "savePayAccessAndCheckRepeat",
                new DynamicObject[] {other}, "submit", vars());
        // The single lock returned is the source bill id, and no further message is published.
        assertEquals(Collections.singletonList(String.valueOf(src.getPkValue())), locks);
        assertEquals(1, published.size());
    }

    @Test
    public void aFullLinkSaveIsCheckedByTheQueueConsumer() {
        DynamicObject src = srcBill(SRC, 100);
        DynamicObject ctrl = checkCtrl(payAccess(SRC, true), SRC);
        ctrl.set("isrepeat", true);
        ctrl.set("isbyrecord", true);
        save(ctrl);
        DynamicObject node = node(true, false, false);
        DynamicObject first = pushed(src, 10);
        DynamicObject second = pushed(src, 10);
        for (DynamicObject bill : new DynamicObject[] {first, second}) {
            // Both bills are submitted from the same source; isrepeatresult is read from each
            // record afterwards.
            call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {bill}, "submit", vars());
        }
        assertFalse(records(first)[0].getBoolean("isrepeatresult"));
        assertTrue(records(second)[0].getBoolean("isrepeatresult"));
        // full link and async: checked at once, the record is marked done through the queue
        node.set("async", true);
        save(node);
        DynamicObject other = pushed(srcBill(SRC, 100), 10);
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {other}, "submit", vars());
        // success is the field that the queue consumer sets for update_payaccess_record messages.
        assertTrue(records(other)[0].getBoolean("success"));
        // This counts every message published in the test; none is left unacknowledged.
        assertEquals(3, MQFactory.getPublished("fcs.checkrepeat").size());
        assertTrue(MQFactory.getUnacked().isEmpty());
    }

    @Test
    public void aFailedCheckRollsBackTheSavedLinks() {
        DynamicObject src = srcBill(SRC, 100);
        DynamicObject ctrl = checkCtrl(payAccess(SRC, true), SRC);
        ctrl.set("isrepeat", true);
        ctrl.set("srcbillidfield", "sourcebillid");
        save(ctrl);
        node(false, false, false);
        DynamicObject first = pushed(src, 10);
        first.set("sourcebillid", src.getPkValue());
        // Both bills carry the source id in sourcebillid, the field that the check setting names
        // as srcbillidfield.
        save(first);
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {first}, "submit", vars());
        DynamicObject second = pushed(src, 10);
        second.set("sourcebillid", src.getPkValue());
        save(second);
        try {
            call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {second}, "submit", vars());
            fail();
        } catch (KDBizException e) {
            // The exception text is the check setting's repeatmessage.
            assertEquals("重复付款", e.getMessage());
        }
        // The refused save leaves no record for the second bill, while the first bill keeps its
        // record.
        assertEquals(0, records(second).length);
        assertEquals(1, records(first).length);
        // deleting the first bill's links
        call("payAccessService", "deletePayAccess", new HashSet<>(Arrays.asList(first.getPkValue())));
        assertEquals(0, records(first).length);
    }
}
