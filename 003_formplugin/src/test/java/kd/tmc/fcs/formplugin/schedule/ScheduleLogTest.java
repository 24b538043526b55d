/*
 * Drives today's schedule board, the schedule log list and the detail log list through the test
 * host, using data saved by the shared FormTestData helpers. Each test starts from reset() and the
 * operation proposal "B" that setUp saves. log() saves runs against a proposal at chosen times.
 * cards() flattens one four-hour area of the board into strings that can be compared. The board
 * splits the day into six four-hour areas, and its entry, control and panel keys carry the area's
 * 1-based suffix, so the tests work out which area holds the current hour before placing any data.
 */
package kd.tmc.fcs.formplugin.schedule;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.tmc.fbp.common.util.DateUtils;

/** Today's board, the schedule logs and the detail logs. */
public class ScheduleLogTest {
    /**
     * Milliseconds in a minute; every time offset below is built from it.
     */
    private static final long MINUTE = 60000L;
    /**
     * Operation proposal "B", saved fresh before each test; its logs are the ones the board and
     * the lists must show.
     */
    private DynamicObject oper;

    @Before
    public void setUp() {
        reset();
        oper = saved("fcs_schedule_proposal", "number", "B", "name", "业务方案", "tasktype", "operation", "enable", "0");
    }

    /**
     * Saves one schedule log at the given create time and copies the task type from its schedule;
     * entry holds alternating field names and values for a single entryentity row, and an empty
     * result stands for a run still going.
     */
    private static DynamicObject log(DynamicObject schedule, Date at, String result, Object... entry) {
        DynamicObject log = obj("fcs_schedule_log", "schedule", schedule, "createtime", at, "result", result,
                "tasktype", schedule.getString("tasktype"));
        row(log, "entryentity", entry);
        return save(log);
    }

    /**
     * Renders each card of area suffix s as "number cardtime result times taskid", e.g. "B 08:03
     * success 2 123"; times is how many runs the card stands for, and taskid is empty for a run
     * not yet started.
     */
    private static List<String> cards(FormView view, String s) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity("explan" + s)) {
            out.add(r.getDynamicObject("schema" + s).getString("number") + " " + r.get("cardtime" + s) + " " + r.get("result" + s)
                    + " " + r.get("times" + s) + " " + r.get("taskid" + s));
        }
        return out;
    }

    @Test
    public void todaysBoardShowsTheRunsOfTheDayAndOpensTheirLogs() {
        // cur is the current area, 0 to 5 (hour 14 gives 3); area lies three areas away, (3+3)%6 =
        // 0, so the logs placed there never share an area with the runs placed in cur.
        int cur = LocalTime.now().getHour() / 4;
        int area = (cur + 3) % 6;
        String s = String.valueOf(area + 1);
        // Start of the chosen area: midnight plus area * 4 hours.
        Date base = new Date(DateUtils.getDataFormat(new Date(), true).getTime() + area * 240 * MINUTE);
        // Two finished runs at one and three minutes in and an unfinished one at two minutes; the
        // board must keep the unfinished run on its own card and fold the finished ones into one
        // card showing the latest.
        log(oper, new Date(base.getTime() + MINUTE), "success");
        DynamicObject last = log(oper, new Date(base.getTime() + 3 * MINUTE), "success");
        DynamicObject running = log(oper, new Date(base.getTime() + 2 * MINUTE), "");
        // Five runs in the current area, which the board must fold into one card with times 5.
        for (int i = 1; i <= 5; i++) {
            log(oper, new Date(DateUtils.getDataFormat(new Date(), true).getTime() + (cur * 240 + i) * MINUTE), "success");
        }
        Date now = new Date();
        // A half-hourly cron covering all of today gives proposal A eight planned runs in each
        // four-hour area; proposal C has no plan.
        DynamicObject plan = saved("sch_schedule", "plan", "0 0/30 * * * ?", "starttime", new Date(now.getTime() - 86400000L),
                "endtime", new Date(now.getTime() + 86400000L));
        saved("fcs_schedule_proposal", "number", "A", "tasktype", "job", "scheplan", plan);
        saved("fcs_schedule_proposal", "number", "C", "tasktype", "job");

        FormView today = open("fcs_schedule_today");
        // Card times of the chosen area begin with its hour, e.g. area 2 gives "08:0", so the runs
        // show as 08:02 and 08:03.
        String hh = String.format("%02d:0", area * 4);
        List<String> logCards = cards(today, s);
        // A's planned cards are dropped so that only B's log cards are compared.
        logCards.removeIf(c -> c.startsWith("A "));
        assertEquals("B " + hh + "2 processing 1 " + running.getPkValue() + ",B " + hh + "3 success 2 " + last.getPkValue(),
                String.join(",", logCards));
        String c = String.valueOf(cur + 1);
        assertEquals(Arrays.asList("5"), cards(today, c).stream().filter(x -> x.startsWith("B ")).map(x -> x.split(" ")[3])
                .collect(Collectors.toList()));
        // Index in the full list with A's cards included, since control keys take the real row
        // number after '#'.
        int row = cards(today, s).indexOf(logCards.get(0));
        assertEquals("#E8F3FF", ((Map<?, ?>) today.getState("backcardap" + s + "#" + row, "props")).get("bc"));
        assertFalse(today.isVisible("muchtagap" + s + "#" + row));
        assertTrue(today.isVisible("viewlog" + s + "#" + row));
        // Areas after the current one have no runs yet: their first card is A's first planned run
        // at the area's start, with an empty task id, a grey background, the more tag shown and no
        // log link.
        for (int a = cur + 1; a < 6; a++) {
            String t = String.valueOf(a + 1);
            assertEquals("A " + String.format("%02d:00", a * 4) + " tobestarted 8 ", cards(today, t).get(0));
            assertTrue(today.isVisible("muchtagap" + t + "#0"));
            assertFalse(today.isVisible("viewlog" + t + "#0"));
            assertEquals("#F5F5F5", ((Map<?, ?>) today.getState("backcardap" + t + "#0", "props")).get("bc"));
        }
        // Seven timeline icons: completed before the current area, selected on it, not passing
        // after it.
        for (int i = 0; i <= 6; i++) {
            String img = i < cur ? "completed" : i == cur ? "selected" : "not_passing";
            assertEquals("/icons/pc/state/" + img + "_13_13.png", ((Map<?, ?>) today.getState("timeimg" + i, "metadata")).get("imageKey"));
        }
        assertEquals("#FF9400", ((Map<?, ?>) today.getState("timelabel" + cur * 4, "metadata")).get("foreColor"));
        assertEquals("#999999", ((Map<?, ?>) today.getState("timelabel" + (area * 4), "metadata")).get("foreColor"));
        assertEquals("#EFF3FF", ((Map<?, ?>) today.getState("taskpanel" + (cur + 1), "metadata")).get("bc"));
        // The progress bar, as a percent of the day, must reach at least the start hour of the
        // current area, e.g. cur 3 needs 50 percent for 12 hours.
        assertTrue(today.<ProgressBar>getControl("progressbarap5").getPercent() / 100.0 * 24 >= cur * 4);

        // Double-clicking the card opens B read-only; the log link then opens the log list in the
        // main sub-tab, filtered to the card's single run.
        today.cellDoubleClick("explan" + s, row);
        BillShowParameter card = (BillShowParameter) today.getChild("fcs_schedule_bussoper").getFormShowParameter();
        assertEquals(oper.getPkValue() + " VIEW", card.getPkId() + " " + card.getStatus());
        today.click("viewlog" + s);
        ListView logs = (ListView) today.getChild("fcs_schedule_log");
        assertEquals("_submaintab_", logs.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(1, logs.getBillList().getCurrentListAllRowCollection().size());
        assertEquals(running.getPkValue(), logs.getBillList().getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
    }

    @Test
    public void aLogOpensItsScheduleAndTheDetailLogsOfItsTaskWithTheirLinks() {
        // Named job definition whose number and name must reach the error window of the failed
        // task.
        DynamicObject define = saved("sch_taskdefine", "number", "J9", "name", "清算作业");
        DynamicObject log = obj("fcs_schedule_log", "schedule", oper, "tasktype", "operation");
        // Two task rows in one log: task 71 succeeded and task 72 failed under job J9.
        row(log, "entryentity", "taskid", 71L, "executestatus", "success");
        row(log, "entryentity", "taskid", 72L, "executestatus", "fail", "schejobid", define.getPkValue());
        save(log);
        // Summary log pointing at the schedule log; the detail logs reference it by its id.
        Object sum = saved("fcs_scheduleopersum_log", "schemasumlogid", log.getPkValue()).getPkValue();
        DynamicObject bill = saved("tst_sched", "billno", "B-1");
        Object[] d = new Object[4];
        // Each row is schedule, task id, summary id and source bill number. Row 0 matches B, task
        // 72 and the summary; row 1 differs in task; row 2 differs in summary id and has a bill
        // number no bill has; row 3 differs in schedule.
        Object[][] rows = {{oper, 72L, sum, "B-1"}, {oper, 71L, sum, "B-1"}, {oper, 72L, 1L, "B-2"},
            {saved("fcs_schedule_proposal", "tasktype", "job"), 72L, sum, "B-1"}};
        for (int i = 0; i < rows.length; i++) {
            d[i] = saved("fcs_scheduledetail_log", "schedule", rows[i][0], "taskid", rows[i][1], "opersumlogid", rows[i][2],
                    "bussiness", "tst_sched", "srcbillid", bill.getPkValue(), "srcbillnumber", rows[i][3]).getPkValue();
        }

        ListView logs = list("fcs_schedule_log");
        // The schedule number link opens B read-only in the main sub-tab.
        logs.hyperLinkClick("schedule_number", log.getPkValue());
        BillShowParameter card = (BillShowParameter) logs.getChild("fcs_schedule_bussoper").getFormShowParameter();
        assertEquals(oper.getPkValue() + " VIEW _submaintab_", card.getPkId() + " " + card.getStatus() + " "
                + card.getOpenStyle().getTargetKey());
        // Clicking the status of the second entry row (task 72) opens the detail list, passing the
        // schedule, the log's own id and the task id as custom parameters.
        logs.hyperLinkClick("executestatus", log.getPkValue(), load(log).getDynamicObjectCollection("entryentity").get(1).getPkValue());
        ListView details = (ListView) logs.getChild("fcs_scheduledetail_log");
        assertEquals(oper.getPkValue() + " " + log.getPkValue() + " 72", details.getFormShowParameter().getCustomParam("schemaid")
                + " " + details.getFormShowParameter().getCustomParam("schemasumlogid") + " "
                + details.getFormShowParameter().getCustomParam("taskid"));
        // At first only detail row 0 matches all three; searching again widens the list to three
        // of the four rows.
        assertEquals(1, details.getBillList().getCurrentListAllRowCollection().size());
        details.searchFilter();
        assertEquals(3, details.getBillList().getCurrentListAllRowCollection().size());

        // The bill number link opens the source bill for editing, while a number with no matching
        // bill gives a message instead.
        details.hyperLinkClick("srcbillnumber", d[0]);
        BillShowParameter src = (BillShowParameter) details.getChild("tst_sched").getFormShowParameter();
        assertEquals(bill.getPkValue() + " " + OperationStatus.EDIT, src.getPkId() + " " + src.getStatus());
        details.hyperLinkClick("srcbillnumber", d[2]);
        assertEquals("找不到该来源单据编码字段。", details.getMessages().get(0));
        details.hyperLinkClick("schedule_number", d[0]);
        assertEquals(OperationStatus.EDIT, details.getChild("fcs_schedule_bussoper").getFormShowParameter().getStatus());
        // The result link of task 71, which succeeded, opens nothing; the link of task 72 opens
        // the error details with the task, the job's name and number, and the proposal's name.
        details.hyperLinkClick("result", d[1]);
        assertNull(details.getChild("sch_errorjob_details"));
        details.hyperLinkClick("result", d[0]);
        Map<String, Object> error = details.getChild("sch_errorjob_details").getFormShowParameter().getCustomParams();
        assertEquals("72 清算作业 业务方案 J9", error.get("taskId") + " " + error.get("jobname") + " " + error.get("planname") + " "
                + error.get("jobnumber"));
    }

    @Test
    public void aPlanStartingLaterTodayShowsTheRunsFromItsStart() {
        long dayStart = DateUtils.getDataFormat(new Date(), true).getTime();
        // The plan runs every minute for a day, starting two minutes from now.
        Date start = new Date(System.currentTimeMillis() + 2 * MINUTE);
        DynamicObject plan = saved("sch_schedule", "plan", "0 * * * * ?", "starttime", start,
                "endtime", new Date(start.getTime() + 86400000L));
        saved("fcs_schedule_proposal", "number", "A", "tasktype", "job", "scheplan", plan);
        FormView today = open("fcs_schedule_today");
        // Card times summed over all six areas give every run shown today.
        int runs = 0;
        for (int s = 1; s <= 6; s++) {
            runs += cards(today, String.valueOf(s)).stream().mapToInt(c -> Integer.parseInt(c.split(" ")[3])).sum();
        }
        // The expected count is today's minutes left after the start, rounded up. A start at
        // 10:00:30 lies 600.5 minutes in, rounds to 601 and leaves 839 runs; a start past midnight
        // leaves 0.
        assertEquals(Math.max(0, 1440 - (start.getTime() - dayStart + MINUTE - 1) / MINUTE), runs);
    }
}
