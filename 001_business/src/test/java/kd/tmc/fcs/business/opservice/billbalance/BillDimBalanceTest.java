/*
 * Checks the rebuild of per-bill balance rows. A setting names the bill entity, the movement
 * entries and the balance entity, and each rebuild call or scheduled task run writes dated rows
 * into tst_loanbalance. setUp gives each test an empty store with one organisation. bill, config
 * and move build the data, and rebuild runs the operation with name/value options such as
 * beginDate, endDate and billIds. balances renders the stored rows in date order so whole lists
 * can be compared, and updateEqualsRebuild checks that an update from a begin date lands where a
 * full rebuild does.
 */
package kd.tmc.fcs.business.opservice.billbalance;

import static kd.tmc.fcs.business.BizTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scheduler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDigestHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * The bill-dimension balance rebuild (operation rebuildbalance of fcs_billdimbalance) and its
 * scheduled task, on loan bills (tst_loanbill) with opening draws, repayments (by bill id),
 * receipts (by bill number, a destination-bill field) and freezes, into tst_loanbalance.
 */
public class BillDimBalanceTest {
    /**
     * Class name that Scheduler.runTask is given to run the scheduled rebuild task.
     */
    private static final String TASK = "kd.tmc.fcs.business.opservice.billbalance.BillDimBalanceUpdateTask";
    private DynamicObject org;

    @Before
    public void setUp() {
        reset("tst_loanbill", "tst_loanbalance", "tst_loandraw", "tst_repay", "tst_receipt", "tst_freeze");
        org = saved("bos_org", "number", "O1", "name", "组织1");
    }

    /**
     * Each bill has currency 1 and loan type short. A null end date leaves enddate empty.
     */
    private DynamicObject bill(String billNo, String endDate) {
        return saved("tst_loanbill", "billno", billNo, "org", org, "currency", 1L, "loantype", "short",
                "enddate", endDate == null ? null : date(endDate));
    }

    /** An enabled setting with the opening, movement (by id and by bill number) and freeze entries. */
    private DynamicObject config(String cycle, String filterTag, String endDateProp) {
        // dimenprops holds field names between commas. createbalcycle is the cycle (amount, day,
        // week or month in these tests). A null filterTag or endDateProp leaves that part unset.
        DynamicObject cfg = obj("fcs_billdimbalance", "billno", "CFG-" + cycle, "enable", "1",
                "billentity", "tst_loanbill", "billbalentity", "tst_loanbalance", "billidprop", "id",
                "orgprop", "org", "currencyprop", "currency", "enddateprop", endDateProp, "createbalcycle", cycle,
                "dimenprops", ",loantype,", "billfilter_tag", filterTag);
        // Opening draws are matched to the bill by loanbillid and counted as credit, so a draw of
        // 1000 shows as credit 1000.
        row(cfg, "initamountentry", "ie_billentity", "tst_loandraw", "ie_srcbillprop", "loanbillid",
                "ie_bizdateprop", "bizdate", "ie_amountprop", "amount", "ie_loansign", "credit");
        // Repayments match by bill id and are debits. Receipts match by their loanno against the
        // bill's billno (ae_destbillprop) and are credits.
        row(cfg, "amountentry", "ae_billentity", "tst_repay", "ae_srcbillprop", "loanbillid",
                "ae_bizdateprop", "bizdate", "ae_amountprop", "amount", "ae_loansign", "debit");
        row(cfg, "amountentry", "ae_billentity", "tst_receipt", "ae_srcbillprop", "loanno",
                "ae_bizdateprop", "bizdate", "ae_amountprop", "amount", "ae_loansign", "credit", "ae_destbillprop", "billno");
        // Two freeze entries on the same entity: one matches freezes by loanbillid, the other by
        // loanno against billno, so a freeze can point at its bill either way.
        row(cfg, "freezeentry", "fe_billentity", "tst_freeze", "fe_srcbillprop", "loanbillid",
                "fe_bizdateprop", "bizdate", "fe_amountprop", "amount", "fe_freezetypeprop", "freezetype");
        row(cfg, "freezeentry", "fe_billentity", "tst_freeze", "fe_srcbillprop", "loanno",
                "fe_bizdateprop", "bizdate", "fe_amountprop", "amount", "fe_freezetypeprop", "freezetype",
                "fe_destbillprop", "billno");
        // Copies the bill's loantype into the balance row's loantype field.
        row(cfg, "billbalentry", "be_balprop", "loantype", "be_balselprop", "loantype");
        return save(cfg);
    }

    private static void rebuild(DynamicObject cfg, String... vars) {
        // The cast needs the setting's primary key to be a Long. vars become the operation's
        // variables, in name/value pairs.
        TmcOperateServiceHelper.execOperate("rebuildbalance", "fcs_billdimbalance", new Long[] {(Long) cfg.getPkValue()},
                option(vars));
    }

    private static void move(String entity, DynamicObject bill, String day, int amount, Object... more) {
        // The amount is passed as an int. Receipts are tied to the bill by its billno in loanno;
        // every other entity is tied by its id in loanbillid.
        DynamicObject m = obj(entity, "bizdate", date(day), "amount", amount);
        set(m, "tst_receipt".equals(entity) ? new Object[] {"loanno", bill.get("billno")}
                : new Object[] {"loanbillid", bill.getPkValue()});
        // more is applied last, so it can override the link, e.g. loanbillid 0 plus loanno makes a
        // freeze match only by bill number.
        save(set(m, more));
    }

    /** The bill's balances by date: "MM-dd last/debit/credit/balance/freeze/valid". */
    private static List<String> balances(DynamicObject bill) {
        List<String> out = new ArrayList<>();
        // Rows are filtered by billid and ordered by bizdate, so list position is date order.
        for (DynamicObject b : QueryServiceHelper.query("tst_loanbalance",
                "bizdate,lstbalance,debitamount,creditamount,amount,freezebalance,valibalance",
                new QFilter("billid", "=", bill.getPkValue()).toArray(), "bizdate")) {
            StringBuilder sb = new StringBuilder(DateUtils.formatString(b.getDate("bizdate"), "MM-dd"));
            for (String f : new String[] {"lstbalance", "debitamount", "creditamount", "amount", "freezebalance", "valibalance"}) {
                // stripTrailingZeros plus toPlainString prints 1000.00 as 1000 rather than 1E+3,
                // so amounts compare as plain integers. A space follows the date and slashes
                // separate the rest.
                sb.append(f.equals("lstbalance") ? " " : "/").append(b.getBigDecimal(f).stripTrailingZeros().toPlainString());
            }
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * Maps each stored row id to its date, so a test can see which rows survive a later rebuild
     * under the same id.
     */
    private static Map<Object, Date> ids(DynamicObject bill) {
        Map<Object, Date> map = new HashMap<>();
        for (DynamicObject b : QueryServiceHelper.query("tst_loanbalance", "id,bizdate",
                new QFilter("billid", "=", bill.getPkValue()).toArray())) {
            map.put(b.get("id"), b.getDate("bizdate"));
        }
        return map;
    }

    /** A full rebuild to the end date; then one to the day before the begin date and an update from it gives the same. */
    private static void updateEqualsRebuild(DynamicObject cfg, String dayBefore, String begin, String end, DynamicObject... bills) {
        // Captures the full result first, since the later rebuilds overwrite the same rows.
        rebuild(cfg, "endDate", end);
        List<List<String>> full = new ArrayList<>();
        for (DynamicObject bill : bills) {
            full.add(balances(bill));
        }
        // Cuts the balances back to dayBefore, and the update then recomputes begin..end from
        // them. The two runs must match the captured lists bill for bill.
        rebuild(cfg, "endDate", dayBefore);
        rebuild(cfg, "beginDate", begin, "endDate", end);
        for (int i = 0; i < bills.length; i++) {
            assertEquals(full.get(i), balances(bills[i]));
        }
    }

    @Test
    public void fullRebuildCountsOpeningMovementDestinationAndFreezeEntries() {
        DynamicObject a = bill("L-A", null);
        DynamicObject b = bill("L-B", null);
        DynamicObject cfg = config("amount", null, null);
        move("tst_loandraw", a, "2024-01-01", 1000);
        move("tst_repay", a, "2024-01-03", 300);
        move("tst_receipt", a, "2024-01-03", 50);
        move("tst_receipt", a, "2024-01-05", 20);
        move("tst_freeze", a, "2024-01-04", 100, "freezetype", "amountfrozen");
        move("tst_freeze", a, "2024-01-06", 40, "freezetype", "amountthaw", "loanno", "L-A", "loanbillid", 0L);
        move("tst_loandraw", b, "2024-01-02", 500);
        move("tst_freeze", b, "2024-01-03", 1, "freezetype", "accountfrozen", "loanno", "L-B", "loanbillid", 0L);
        // With no options, the asserted rows run to the last movement on 01-06. For L-A, the 1000
        // draw is followed on 01-03 by a 300 repay (debit) and a 50 receipt (credit), giving
        // 1000-300+50=750. The 100 freeze on 01-04 leaves valid 650, and the 20 receipt on 01-05
        // gives 770/670. The 40 thaw, matched by number on 01-06, cuts the freeze to 60 and valid
        // to 710.
        rebuild(cfg);

        assertEquals(Arrays.asList("01-01 0/0/1000/1000/0/1000", "01-03 1000/300/50/750/0/750",
                "01-04 750/0/0/750/100/650", "01-05 750/0/20/770/100/670", "01-06 770/0/0/770/60/710"), balances(a));
        // L-B's accountfrozen freeze sets its freeze column to the asserted large value and its
        // valid balance to 0 from 01-03.
        assertEquals(Arrays.asList("01-02 0/0/500/500/0/500", "01-03 500/0/0/500/999999999999/0"), balances(b));
        DynamicObject first = QueryServiceHelper.queryOne("tst_loanbalance", "keycol,loantype,org",
                new QFilter("billid", "=", a.getPkValue()).and("bizdate", "=", date("2024-01-01")).toArray());
        // The row key is a SHA-256 Base64 digest of billid, bizdate as a Timestamp string, org and
        // currency in that order; loantype is not part of it.
        assertEquals(TmcDigestHelper.getSHA256Base64Str(String.format("billid:%s,bizdate:%s,org:%s,currency:1,",
                a.getPkValue(), new Timestamp(date("2024-01-01").getTime()), org.getPkValue())), first.getString("keycol"));
        assertEquals("short", first.getString("loantype"));
        // The rebuild stamps lastbaltime on the setting.
        assertNotNull(BusinessDataServiceHelper.loadSingle(cfg.getPkValue(), "fcs_billdimbalance").getDate("lastbaltime"));

        // A rebuild replaces the balances; one limited to bill ids leaves the other bills alone.
        move("tst_repay", a, "2024-01-02", 100);
        move("tst_repay", b, "2024-01-04", 100);
        // L-A still has five rows starting 01-01, with no row for its new 01-02 repay. L-B's 01-04
        // row shows 500-100=400.
        rebuild(cfg, "billIds", String.valueOf(b.getPkValue()));
        assertEquals("01-01 0/0/1000/1000/0/1000", balances(a).get(0));
        assertEquals(5, balances(a).size());
        assertEquals("01-04 500/100/0/400/999999999999/0", balances(b).get(2));
    }

    @Test
    public void aBeginDateKeepsEarlierBalancesAndRebuildsFromTheLastOne() {
        DynamicObject a = bill("L-A", null);
        DynamicObject cfg = config("amount", null, null);
        move("tst_loandraw", a, "2024-01-01", 1000);
        move("tst_repay", a, "2024-01-03", 300);
        move("tst_freeze", a, "2024-01-04", 100, "freezetype", "amountfrozen");
        move("tst_repay", a, "2024-01-06", 50);
        rebuild(cfg);
        Map<Object, Date> before = ids(a);
        move("tst_repay", a, "2024-01-05", 70);
        // Rows dated before 01-05 keep their ids. Later ones are recomputed from the 01-04 balance
        // of 700 with freeze 100, so the new 70 repay gives 630/530 and the old 01-06 repay of 50
        // gives 580/480.
        rebuild(cfg, "beginDate", "2024-01-05");

        assertEquals(Arrays.asList("01-01 0/0/1000/1000/0/1000", "01-03 1000/300/0/700/0/700",
                "01-04 700/0/0/700/100/600", "01-05 700/70/0/630/100/530", "01-06 630/50/0/580/100/480"), balances(a));
        Map<Object, Date> after = ids(a);
        for (Map.Entry<Object, Date> e : before.entrySet()) {
            // A row from before 01-05 must still exist under the same id; the old 01-06 row must
            // not.
            assertEquals(e.getValue().before(date("2024-01-05")), after.containsKey(e.getKey()));
        }
    }

    @Test
    public void dayWeekAndMonthCyclesAddCarryForwardRows() {
        DynamicObject a = bill("L-A", null);
        move("tst_loandraw", a, "2024-01-01", 1000);
        move("tst_repay", a, "2024-01-03", 300);
        DynamicObject day = config("day", null, null);
        // The day cycle adds a carry-forward row for each day up to the end date, here 01-02,
        // 01-04 and 01-05, which have no movement.
        rebuild(day, "endDate", "2024-01-05");
        List<String> full = Arrays.asList("01-01 0/0/1000/1000/0/1000", "01-02 1000/0/0/1000/0/1000",
                "01-03 1000/300/0/700/0/700", "01-04 700/0/0/700/0/700", "01-05 700/0/0/700/0/700");
        assertEquals(full, balances(a));
        // An update from a date with no movement fills the days from the last balance on.
        rebuild(day, "beginDate", "2024-01-02", "endDate", "2024-01-05");
        assertEquals(full, balances(a));

        set(day, "enable", "0");
        save(day);
        DynamicObject b = bill("L-B", null);
        move("tst_loandraw", b, "2024-01-03", 1000);
        move("tst_repay", b, "2024-01-17", 300);
        // Besides the movement days 01-03 and 01-17, the week cycle adds rows on 01-08, 01-15,
        // 01-22 and 01-29, seven days apart.
        rebuild(config("week", null, null), "endDate", "2024-01-31");
        assertEquals(Arrays.asList("01-03 0/0/1000/1000/0/1000", "01-08 1000/0/0/1000/0/1000", "01-15 1000/0/0/1000/0/1000",
                "01-17 1000/300/0/700/0/700", "01-22 700/0/0/700/0/700", "01-29 700/0/0/700/0/700"), balances(b));

        DynamicObject c = bill("L-C", null);
        move("tst_loandraw", c, "2024-01-10", 1000);
        move("tst_repay", c, "2024-03-15", 300);
        // The month cycle adds rows on the first of each month after the draw (02-01, 03-01,
        // 04-01) up to 04-20. billIds keeps the rebuild to L-C.
        rebuild(config("month", null, null), "billIds", String.valueOf(c.getPkValue()), "endDate", "2024-04-20");
        assertEquals(Arrays.asList("01-10 0/0/1000/1000/0/1000", "02-01 1000/0/0/1000/0/1000", "03-01 1000/0/0/1000/0/1000",
                "03-15 1000/300/0/700/0/700", "04-01 700/0/0/700/0/700"), balances(c));
    }

    @Test
    public void theTaskRunsTheEnabledOrListedSettings() {
        DynamicObject a = bill("L-A", null);
        DynamicObject ended = bill("L-E", "2024-01-02");
        // Filter JSON that keeps bills whose loantype equals short. Both bills here are short.
        String shortOnly = "{\"filterRow\":[{\"fieldName\":\"loantype\",\"compareType\":\"=\",\"value\":[{\"value\":\"short\"}]}]}";
        DynamicObject cfg = config("amount", shortOnly, "enddate");
        DynamicObject off = config("amount", null, null);
        set(off, "enable", "0");
        save(off);
        move("tst_loandraw", a, "2024-01-01", 1000);
        move("tst_loandraw", ended, "2024-01-01", 800);
        Map<String, Object> params = new HashMap<>();
        params.put("endDate", "2024-01-01");
        // configIds lists both settings, but off is disabled; the last assertion shows its
        // lastbaltime is still null.
        params.put("configIds", cfg.getPkValue() + "," + off.getPkValue());
        // With endDate 01-01, each bill gets only its 01-01 draw row.
        Scheduler.runTask(TASK, params);
        assertEquals(Arrays.asList("01-01 0/0/1000/1000/0/1000"), balances(a));
        assertEquals(Arrays.asList("01-01 0/0/800/800/0/800"), balances(ended));

        // The daily run (end date today) rebuilds the open bill and keeps the ended bill's balances.
        move("tst_repay", a, "2024-01-02", 100);
        move("tst_repay", ended, "2024-01-02", 100);
        // With null parameters, L-A ends with two rows (01-01 and 01-02), and L-E's 100 repay on
        // its own end date is not counted.
        Scheduler.runTask(TASK, null);
        assertEquals(2, balances(a).size());
        assertEquals(Arrays.asList("01-01 0/0/800/800/0/800"), balances(ended));

        // beginDate and billIds: an update of one bill from that date.
        move("tst_repay", a, "2024-01-03", 100);
        params.put("beginDate", "2024-01-03");
        params.put("endDate", "2024-01-05");
        params.put("billIds", String.valueOf(a.getPkValue()));
        Scheduler.runTask(TASK, params);
        // Third row of L-A: 1000 less 100 on 01-02 leaves 900, and less 100 on 01-03 leaves 800.
        assertEquals("01-03 900/100/0/800/0/800", balances(a).get(2));
        assertTrue(BusinessDataServiceHelper.loadSingle(off.getPkValue(), "fcs_billdimbalance").getDate("lastbaltime") == null);
    }

    @Test
    public void anUpdateFromTheThawDayStartsFromTheStoredFreeze() {
        DynamicObject a = bill("L-A", null);
        move("tst_loandraw", a, "2024-01-01", 1540);
        move("tst_freeze", a, "2024-01-02", 1, "freezetype", "accountfrozen");
        move("tst_freeze", a, "2024-01-04", 1, "freezetype", "accountthaw");
        // Each cycle gets its own new setting. After the update, the 01-04 thaw must have released
        // the freeze set on 01-02, ending with freeze 0 and valid 1540.
        for (String cycle : new String[] {"amount", "day"}) {
            updateEqualsRebuild(config(cycle, null, null), "2024-01-03", "2024-01-04", "2024-01-05", a);
            assertTrue(balances(a).contains("01-04 1540/0/0/1540/0/1540"));
        }
    }

    @Test
    public void anUpdateCarriesQuietBillsAndCountsMovementByBillNumber() {
        DynamicObject a = bill("L-A", null);
        DynamicObject b = bill("L-B", null);
        move("tst_loandraw", a, "2024-01-01", 1000);
        move("tst_loandraw", b, "2024-01-01", 500);
        move("tst_receipt", a, "2024-01-05", 300);
        // L-B has no movement after 01-01, yet the day cycle must still carry it to 01-06 in the
        // update as in the full run.
        updateEqualsRebuild(config("day", null, null), "2024-01-03", "2024-01-04", "2024-01-06", a, b);
        // Index 4 is 01-05, since day rows start on 01-01. The receipt of 300, matched by number,
        // gives 1000+300=1300.
        assertEquals("01-05 1000/0/300/1300/0/1300", balances(a).get(4));
        assertEquals("01-06 500/0/0/500/0/500", balances(b).get(5));
    }

    @Test
    public void aDimensionIsKeptUnderTheBalanceFieldItIsMappedTo() {
        // region is a bill field outside the base setting; it is set on the saved bill before the
        // draw.
        DynamicObject a = save(set(bill("L-A", null), "region", "north"));
        move("tst_loandraw", a, "2024-01-01", 1000);
        for (String cycle : new String[] {"amount", "day"}) {
            DynamicObject cfg = set(config(cycle, null, null), "dimenprops", ",loantype,region,");
            // Maps the bill's region to the balance field area.
            row(cfg, "billbalentry", "be_balprop", "region", "be_balselprop", "area");
            rebuild(save(cfg), "endDate", "2024-01-02");
            List<String> areas = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("tst_loanbalance", "area",
                    new QFilter("billid", "=", a.getPkValue()).toArray())) {
                areas.add(row.getString("area"));
            }
            // The amount cycle gives one row for the 01-01 draw. The day cycle to 01-02 gives two,
            // and only those two are found, so the day rebuild replaced the earlier setting's row.
            // Each row carries north.
            assertEquals(cycle, "amount".equals(cycle) ? Arrays.asList("north") : Arrays.asList("north", "north"), areas);
        }
    }
}
