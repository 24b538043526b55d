/*
 * Checks the batch change operation on contracts. setUp saves two contracts with two entry rows
 * each. change builds one fcs_billbatchchange form that lists every contract id, turns each
 * field/value pair into a change row and runs the operation. The first test reads the contracts
 * back after a change of header, multi-select and entry fields. The second holds the per-bill lock
 * from another request context, and also sends no change rows.
 */
package kd.tmc.fcs.business.opservice.billversion;

import static kd.tmc.fcs.business.BizTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;

/** The batch change (operation batchchange of fcs_billbatchchange) on contracts (tst_contract). */
public class BillVersionBatchChangeServiceTest {
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject first;
    private DynamicObject second;

    @Before
    public void setUp() {
        reset();
        org1 = saved("bos_org", "number", "O1", "name", "组织1");
        org2 = saved("bos_org", "number", "O2", "name", "组织2");
        for (int i = 0; i < 2; i++) {
            // Each contract starts with remark 原, rate 0.01 and status A, and main_orgs and e_orgs
            // hold org1 only, so a test can see both added and replaced multi-select values.
            DynamicObject c = obj("tst_contract", "billno", "HT-" + i, "remark", "原", "rate", "0.01", "status", "A",
                    "signdate", date("2024-01-01"), "org", org1, "main_orgs", new Object[] {org1});
            row(c, "entry", "e_remark", "原行", "e_orgs", new Object[] {org1});
            row(c, "entry", "e_remark", "原行", "e_orgs", new Object[] {org1});
            save(c);
            if (i == 0) {
                first = c;
            } else {
                second = c;
            }
        }
    }

    private static DynamicObject load(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "tst_contract");
    }

    private static OperationResult change(String... fieldValues) {
        DynamicObject form = obj("fcs_billbatchchange", "entityname", "tst_contract",
                "idsetstr", "[" + QueryServiceHelper.query("tst_contract", "id", null).stream()
                        .map(r -> r.getString("id")).collect(Collectors.joining(",")) + "]");
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            // Each name/value pair becomes one change row. Values are strings, with multi-select
            // ids joined by semicolons and entry fields written as entry.field.
            row(form, "entry", "changefield", fieldValues[i], "afterchangeval", fieldValues[i + 1]);
        }
        return OperationServiceHelper.executeOperate("batchchange", "fcs_billbatchchange", new DynamicObject[] {form},
                option());
    }

    private static HashSet<Object> orgs(DynamicObjectCollection rows) {
        // Reduces a multi-select collection to the set of ids under fbasedataid, so order and
        // duplicates do not matter.
        return rows.stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toCollection(HashSet::new));
    }

    @Test
    public void theListedBillsGetTheNewValuesAfterTheirHistory() {
        OperationResult result = change("remark", "新", "rate", "0.05", "status", "B", "isloan", "1",
                "signdate", "2024-02-01", "audittime", "2024-02-01 10:20:30", "org", org2.getPkValue().toString(),
                "main_orgs", org1.getPkValue() + ";" + org2.getPkValue(), "entry.e_remark", "新行",
                "entry.e_orgs", org2.getPkValue().toString());
        assertTrue(result.getMessage(), result.isSuccess());
        for (DynamicObject bill : new DynamicObject[] {first, second}) {
            DynamicObject c = load(bill);
            assertEquals("新", c.getString("remark"));
            // compareTo ignores scale, so 0.05 matches however many decimals the stored rate has.
            assertEquals(0, new BigDecimal("0.05").compareTo(c.getBigDecimal("rate")));
            assertEquals("B", c.getString("status"));
            assertTrue(c.getBoolean("isloan"));
            assertEquals(date("2024-02-01"), c.getDate("signdate"));
            assertEquals("2024-02-01 10:20:30", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getDate("audittime")));
            assertEquals(org2.getPkValue(), c.getDynamicObject("org").getPkValue());
            // main_orgs was given org1;org2 and holds both, while e_orgs was given org2 alone and
            // no longer has org1.
            assertEquals(new HashSet<>(Arrays.asList(org1.getPkValue(), org2.getPkValue())), orgs(c.getDynamicObjectCollection("main_orgs")));
            for (DynamicObject row : c.getDynamicObjectCollection("entry")) {
                assertEquals("新行", row.getString("e_remark"));
                assertEquals(new HashSet<>(Arrays.asList(org2.getPkValue())), orgs(row.getDynamicObjectCollection("e_orgs")));
            }
            DynamicObject history = QueryServiceHelper.queryOne("tmc_billchangehistory", "changetype,content",
                    new QFilter("billid", "=", bill.getPkValue()).toArray());
            assertEquals("batch", history.getString("changetype"));
            // The history row keeps the value from before the change, JSON-style, with remark
            // still 原.
            assertTrue(history.getString("content").contains("\"remark\":\"原\""));
            // After the change, the BillBatchChange lock on each bill has been released.
            assertFalse(MutexServiceHelper.isLocked(bill.getPkValue().toString(), "tst_contract", "BillBatchChange"));
        }
    }

    @Test
    public void aHeldLockOrNoChangeRowsRefusesTheChange() {
        RequestContext mine = RequestContext.get();
        RequestContext other = new RequestContext();
        // The lock on the second contract is taken while another RequestContext is current. The
        // test's own context is put back before the change.
        RequestContext.set(other);
        MutexServiceHelper.request(second.getPkValue().toString(), "tst_contract", "BillBatchChange");
        RequestContext.set(mine);
        OperationResult result = change("remark", "新");
        assertEquals("获取不到单据批量变更互斥锁，请稍后处理。", result.getMessage());
        // The refusal leaves the first contract unchanged and does not leave its lock held, while
        // the lock taken under the other context stays.
        assertEquals("原", load(first).getString("remark"));
        assertFalse(MutexServiceHelper.isLocked(first.getPkValue().toString(), "tst_contract", "BillBatchChange"));
        assertTrue(MutexServiceHelper.isLocked(second.getPkValue().toString(), "tst_contract", "BillBatchChange"));

        // No pairs means no change rows, which has its own message.
        assertEquals("请维护变更信息。", change().getMessage());
    }
}
