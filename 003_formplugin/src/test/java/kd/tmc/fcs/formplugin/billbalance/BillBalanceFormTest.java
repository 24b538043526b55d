/*
 * Tests the rebuild-balance dialog and the fcs_billdimbalance list. The data is three payment
 * bills: P1 (100) and P2 (40) with status B, and P3 (7) with status A. The config's filter keeps
 * status B only. The first test checks that the dialog returns the picked ids and dates in pick
 * order. The second drives the list's updatebalance and querybalance items and checks that only
 * the picked bill gets a balance row.
 */
package kd.tmc.fcs.formplugin.billbalance;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The rebuild dialog and the balance configs' list: update and query balance. */
public class BillBalanceFormTest {
    /**
     * Keeps rows whose status equals B. The dialog receives it directly, and the config stores it
     * in billfilter_tag.
     */
    private static final String ONLY_SUBMITTED =
            "{\"filterRow\":[{\"fieldName\":\"status\",\"compareType\":\"=\",\"value\":[{\"value\":\"B\"}]}]}";
    private DynamicObject p1;
    private DynamicObject p2;
    private DynamicObject cfg;

    @Before
    public void setUp() {
        // Registers both entity names so the config's billentity and billbalentity point at
        // existing entity objects.
        reset("cas_paybill", "tst_paybal");
        DynamicObject org = saved("bos_org", "number", "O1", "name", "组织1");
        DynamicObject cny = saved("bd_currency", "number", "CNY", "name", "人民币");
        p1 = saved("cas_paybill", "billno", "P1", "org", org, "currency", cny, "status", "B", "amount", 100, "bizdate", date("2024-03-01"));
        p2 = saved("cas_paybill", "billno", "P2", "org", org, "currency", cny, "status", "B", "amount", 40, "bizdate", date("2024-03-02"));
        saved("cas_paybill", "billno", "P3", "org", org, "currency", cny, "status", "A", "amount", 7, "bizdate", date("2024-03-02"));
        // cfg is built unsaved so its amountentry row can be added before the single save.
        cfg = obj("fcs_billdimbalance", "billno", "CFG", "enable", "1", "billentity", "cas_paybill",
                "billbalentity", "tst_paybal", "billidprop", "id", "orgprop", "org",
                "currencyprop", "currency", "createbalcycle", "amount", "billfilter_tag", ONLY_SUBMITTED);
        // Maps each bill's id, bizdate and amount into the balance as a credit.
        row(cfg, "amountentry", "ae_billentity", "cas_paybill", "ae_srcbillprop", "id", "ae_bizdateprop", "bizdate",
                "ae_amountprop", "amount", "ae_loansign", "credit");
        save(cfg);
    }

    /** Picks bills in the dialog's lookup list (filtered by the config's filter) and enters the dates. */
    private static void pick(FormView dialog, DynamicObject... bills) {
        dialog.click("selbill");
        ListView picker = (ListView) dialog.getChild("cas_paybill");
        // Two rows: P1 and P2 pass the status-B filter, and P3 does not.
        assertEquals(2, picker.getBillList().getCurrentListAllRowCollection().size());
        Object[] pks = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            pks[i] = bills[i].getPkValue();
        }
        picker.select(pks);
        picker.click("btnok");
        dialog.setValue("beginDate", date("2024-03-01"));
        dialog.setValue("endDate", date("2024-03-31"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rebuildDialogReturnsPickedBillsAndDates() {
        FormView dialog = open("fcs_rebuildbillbalance", "billentity", "cas_paybill", "billfilter_tag", ONLY_SUBMITTED);
        // P2 is picked before P1, and both selbill and billIds keep that order.
        pick(dialog, p2, p1);
        assertEquals("P2,P1", dialog.getModel().getValue("selbill"));
        dialog.clickItem("ok");
        Map<String, Object> back = (Map<String, Object>) dialog.getReturnData();
        // billIds is the picked primary keys joined with commas, while the dates come back as
        // yyyy-MM-dd strings.
        assertEquals(p2.getPkValue() + "," + p1.getPkValue(), back.get("billIds"));
        assertEquals("2024-03-01", back.get("beginDate"));
        assertEquals("2024-03-31", back.get("endDate"));
        assertTrue(dialog.isClosed());
    }

    @Test
    public void updateBalanceRebuildsThePickedBillsAndQueryOpensTheBalanceList() {
        ListView configs = list("fcs_billdimbalance");
        configs.clickItem("updatebalance");
        // With no row selected, updatebalance opens no dialog.
        assertNull("no row, no dialog", configs.getChild("fcs_rebuildbillbalance"));
        configs.select(cfg.getPkValue());
        configs.clickItem("updatebalance");
        FormView dialog = configs.getChild("fcs_rebuildbillbalance");
        pick(dialog, p1);
        dialog.clickItem("ok");
        // One balance row for P1 and none for P2, because only P1 was picked.
        assertEquals(1, QueryServiceHelper.query("tst_paybal", "id", new QFilter("billid", "=", p1.getPkValue()).toArray()).size());
        assertEquals(0, QueryServiceHelper.query("tst_paybal", "id", new QFilter("billid", "=", p2.getPkValue()).toArray()).size());

        configs.clickItem("querybalance");
        ListView balances = (ListView) configs.getChild("tst_paybal");
        // querybalance opens the tst_paybal list, which shows the single rebuilt row.
        assertEquals(1, balances.getBillList().getCurrentListAllRowCollection().size());
    }
}
