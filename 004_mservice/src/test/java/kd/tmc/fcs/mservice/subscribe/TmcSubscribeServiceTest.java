/*
 * Tests the subscribe call of tmcSubscribeService against the fbd_billpool entity. With an enabled
 * fbd_subscribe row for the DEST data source, a bill is pooled with its number, status A and
 * source, and sending it twice still leaves one pool row. With no subscription, or with a disabled
 * one, nothing is pooled. Both tests call reset() from TestData first.
 */
package kd.tmc.fcs.mservice.subscribe;

import static kd.tmc.fcs.mservice.TestData.*;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcSubscribeServiceTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Counts pool rows whose data-source number is DEST. Only the size of the result is used, not
     * the selected fields.
     */
    private static int pooled() {
        return QueryServiceHelper.query("fbd_billpool", "id,billno,billstatus,datasource.number",
                new QFilter[] {new QFilter("datasource.number", "=", DEST)}).size();
    }

    @Test
    public void aSubscribedBillIsPooledOnce() {
        DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("fbd_subscribe");
        sub.set("datasource", DEST);
        sub.set("enable", "1");
        save(sub);
        // The arguments are the data source, bill id 42 and bill number FK-42. The pool row is
        // then looked up by billid.
        call("tmcSubscribeService", "subscribe", DEST, 42L, "FK-42");
        DynamicObject pool = QueryServiceHelper.queryOne("fbd_billpool", "billno,billstatus,billid,datasource.number",
                new QFilter[] {new QFilter("billid", "=", 42L)});
        assertEquals("FK-42", pool.getString("billno"));
        assertEquals("A", pool.getString("billstatus"));
        assertEquals(DEST, pool.getString("datasource.number"));
        // Sends the same bill again; the count must stay 1, so a repeated subscribe may not add a
        // second row.
        call("tmcSubscribeService", "subscribe", DEST, 42L, "FK-42");
        assertEquals(1, pooled());
    }

    @Test
    public void anUnsubscribedBillIsNotPooled() {
        // This first call runs with no subscription saved, and the call below runs after a
        // disabled one. Neither may pool the bill, so the count is 0.
        call("tmcSubscribeService", "subscribe", DEST, 42L, "FK-42");
        DynamicObject sub = BusinessDataServiceHelper.newDynamicObject("fbd_subscribe");
        sub.set("datasource", DEST);
        sub.set("enable", "0");
        save(sub);
        call("tmcSubscribeService", "subscribe", DEST, 42L, "FK-42");
        assertEquals(0, pooled());
    }
}
