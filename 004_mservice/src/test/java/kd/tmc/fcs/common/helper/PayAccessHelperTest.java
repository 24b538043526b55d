/*
 * Tests the static lookups of PayAccessHelper against data built by TestData. It covers the link
 * info of pushed and code-made bills, the control node flags, and the blacklist, pay-access and
 * parameter queries. It also covers the link records saved for a destination bill. Each test
 * starts from reset, so one test's data never reaches another.
 */
package kd.tmc.fcs.common.helper;

import static kd.tmc.fcs.mservice.TestData.*;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class PayAccessHelperTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void botpInfoOfHeadAndEntryLinks() {
        // A bill pushed from a payment request's head has one head link row, so it is reported as
        // BOTP with that source entity.
        DynamicObject head = pushed(srcBill(SRC, 100), 100);
        Map<String, Object> info = PayAccessHelper.getBotpInfo(head);
        assertEquals(true, info.get("isBotp"));
        Map<String, Object> lk = (Map<String, Object>) info.get("lkinfo");
        assertEquals(SRC, lk.get("srcEntityNumber"));
        assertEquals(1, ((List<DynamicObject>) lk.get("billhead_lk")).size());
        // A bill pushed from two source entry rows has two entry link rows. getBotpInfos keys its
        // result by bill primary key, with the link details under lkinfo.
        DynamicObject byEntry = pushedByEntry(srcBill(ENTRY_SRC, 0, 1, 2));
        lk = (Map<String, Object>) PayAccessHelper.getBotpInfos(new DynamicObject[] {byEntry}).get(byEntry.getPkValue());
        lk = (Map<String, Object>) ((Map<String, Object>) lk).get("lkinfo");
        assertEquals(ENTRY_SRC, lk.get("srcEntityNumber"));
        assertEquals("entry", lk.get("entryName"));
        assertEquals(2, ((List<DynamicObject>) lk.get("entry_lk")).size());
        assertEquals(false, PayAccessHelper.getBotpInfo(codeBill(1)).get("isBotp"));
    }

    @Test
    public void controlNodeFlagsAndLists() {
        // With no node saved, there is no control node and isAsyncValid is false.
        assertNull(PayAccessHelper.getPayAccessNode());
        assertFalse(PayAccessHelper.isAsyncValid());
        node(true, false, true);
        assertTrue(PayAccessHelper.isFullNodeCtrl());
        assertTrue(PayAccessHelper.isApiPass());
        assertFalse(PayAccessHelper.isAsync());
        // Full link with async off gives false. The next two cases give true, one with async on
        // and one with full link off.
        assertFalse(PayAccessHelper.isAsyncValid());
        reset();
        node(true, true, false);
        assertTrue(PayAccessHelper.isAsyncValid());
        reset();
        node(false, false, false);
        assertTrue(PayAccessHelper.isAsyncValid());
        assertFalse(PayAccessHelper.isInBlackList(DEST));
        blackList();
        assertTrue(PayAccessHelper.isInBlackList(DEST));
        assertEquals(1, PayAccessHelper.queryWhiteOrBlackListByEntity(Collections.singleton(DEST), "fcs_payaccess_blacklist").size());
        DynamicObject access = payAccess(SRC, true);
        // No whitelist row names the new access. Excluding its id from the lookup below leaves no
        // rows.
        assertFalse(PayAccessHelper.isInWhiteList(access.getPkValue()));
        assertEquals(1, PayAccessHelper.getPayAccessInfo(DEST).size());
        assertEquals(1, PayAccessHelper.getPayAccessInfo(Collections.singleton(SRC), Collections.emptySet()).size());
        assertEquals(0, PayAccessHelper.getPayAccessInfo(Collections.singleton(SRC), Collections.singleton(access.getPkValue())).size());
        assertEquals("付款单", PayAccessHelper.getMainEntityInfo(DEST).getString("name"));
        assertEquals("fcs_newparam", PayAccessHelper.getPayaccessNewParam());
        assertEquals(RequestContext.get().getRequestId() + ".src.entity", PayAccessHelper.getRedisKey());
    }

    @Test
    public void recordsOfDestinationBills() {
        DynamicObject src = srcBill(SRC, 100);
        DynamicObject bill = pushed(src, 10);
        // Saving the pushed bill's links creates the record that the lookups below find, keyed by
        // the bill id and naming the source bill id.
        call("payAccessService", "savePayAccessAndCheckRepeat", new DynamicObject[] {bill}, "save", vars());
        assertEquals(1, PayAccessHelper.getPayAccessRecordByDestBills(new DynamicObject[] {bill}).getLeft()
                .get((Long) bill.getPkValue()).size());
        assertEquals(Collections.singletonList(String.valueOf(src.getPkValue())),
                PayAccessHelper.getPayAccessRecordByDestBills(new DynamicObject[] {bill}).getRight());
        assertNotNull(PayAccessHelper.getPayAccessRecord((Long) bill.getPkValue()));
    }
}
