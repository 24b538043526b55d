/*
 * Drives three scheduled tasks of the payment safety inspection. SafetyInspectTask turns the
 * previous day's fcs_repeatctrllog rows, fcs_suspectbill rows and cas_agentpaybill bills into one
 * fcs_safetyinspect report. SafetySendDataTask hands recent reports to the data-collection service
 * and marks them as reported. SafetyDataDMPTask posts the report's repeat rows to a stub DMP
 * server, using the routes in t_fcs_safetydata_dmp. The helpers stamp rows at noon a given number
 * of days back, so whether a row falls on yesterday or today does not depend on the hour the run
 * starts.
 */
package kd.tmc.fcs.mservice.safetyinspect;

import static kd.tmc.fcs.mservice.TestData.*;
import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSetFactory;
import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.DataCollectServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.host.DmpServer;
import kd.bos.host.Scheduler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;

public class SafetyInspectTasksTest {
    /**
     * The destination entity of every log and of the coverage counts.
     */
    private static final String PAY = "cas_agentpaybill";
    /**
     * Prefix for the task class names passed to Scheduler.runTask.
     */
    private static final String PKG = "kd.tmc.fcs.mservice.safetyinspect.";

    @Before
    public void setUp() {
        reset();
        DataCollectServiceHelper.clear();
        // Registers the entity objects that the suspect entries refer to.
        for (String e : new String[] {"bei_transdetail", "bei_banklog"}) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            o.set("id", e);
            o.set("number", e);
            save(o);
        }
        for (String name : new String[] {"总部", "分部"}) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("name", name);
            save(org);
        }
        // The tenant name is copied into each report as tenantname.
        AccountUtils.addTenant(RequestContext.get().getTenantId(), "演示租户");
    }

    /** Noon of the day n days back. */
    private static Date daysBack(int n) {
        // For n = 1, getLastDay gives a time yesterday, truncateDate moves it to midnight, and 12
        // * 3600_000 ms moves it to noon of that same day.
        return new Date(DateUtils.truncateDate(DateUtils.getLastDay(new Date(), n)).getTime() + 12 * 3600_000L);
    }

    private static DynamicObject checkCtrl(String customSign) {
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("fcs_checkctrl");
        // A setting with a non-empty customsign makes its logs count under that sign instead of
        // under the source entity, as the mysign rows in the daily report show.
        ctrl.set("number", "CC-" + customSign);
        ctrl.set("customsign", customSign);
        return save(ctrl);
    }

    /**
     * The destbilltype is always PAY, so every log counts against the agent-pay bill entity.
     */
    private static void log(String type, String result, String src, long srcId, Object destId, DynamicObject ctrl, int daysBack) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fcs_repeatctrllog");
        log.set("logtype", type);
        log.set("checkresult", result);
        log.set("sourcebilltype", src);
        log.set("sourcebillid", srcId);
        log.set("destbilltype", PAY);
        log.set("destbillid", destId);
        log.set("repeatset", ctrl);
        log.set("createtime", daysBack(daysBack));
        save(log);
    }

    private static DynamicObject payBill(long sourceId, int daysBack) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(PAY);
        bill.set("billno", "DF-" + sourceId);
        // Bills with a non-zero hsourcebillid are the ones that need cover in the useentry
        // coverage counts.
        bill.set("hsourcebillid", sourceId);
        bill.set("createtime", daysBack(daysBack));
        return save(bill);
    }

    private static void suspect(String ctrlType, int daysBack, String... entityAndDescribe) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fcs_suspectbill");
        bill.set("billid", 700L);
        bill.set("ctrltype", ctrlType);
        bill.set("createtime", daysBack(daysBack));
        // The varargs come in pairs of entity and description; row ids are 800 plus the pair's
        // even index, so the first row gets 800.
        for (int i = 0; i < entityAndDescribe.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("suspectentry").addNew();
            row.set("suspectbillentity", entityAndDescribe[i]);
            row.set("suspectbillid", 800L + i);
            row.set("suspectdescribe", entityAndDescribe[i + 1]);
        }
        save(bill);
    }

    private static DynamicObject[] reports() {
        return BusinessDataServiceHelper.load("fcs_safetyinspect", "id", null);
    }

    private static String rows(DynamicObject report, String entry, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : report.getDynamicObjectCollection(entry)) {
            for (String f : fields) {
                sb.append(row.get(f)).append(f.equals(fields[fields.length - 1]) ? ";" : ",");
            }
        }
        return sb.toString();
    }

    @Test
    public void theDailyReportCountsYesterdaysLogsSuspectsAndBlacklistedBills() {
        DynamicObject plain = checkCtrl("");
        DynamicObject b1 = payBill(11, 1);
        DynamicObject b2 = payBill(12, 1);
        payBill(14, 1);
        // Of the four bills from yesterday, the three with a source id need cover and b1 and b2,
        // which have repeatctrl logs, are covered, giving 2 of 3; the bill from today is not
        // counted.
        DynamicObject b3 = payBill(0, 1);
        payBill(15, 0);
        log("repeatctrl", "repeat", "ap_payapply", 11, b1.getPkValue(), plain, 1);
        log("repeatctrl", "repeat", "ap_payapply", 12, b2.getPkValue(), plain, 1);
        log("repeatctrl", "excess", "ap_payapply", 11, b1.getPkValue(), plain, 1);
        log("bizcheck", "", "ap_payapply", 13, 0L, plain, 1);
        log("repeatctrl", "repeat", "", 0, b3.getPkValue(), checkCtrl("mysign"), 1);
        log("payaccess", "", "ap_payapply", 16, 0L, plain, 1);
        // Dated today, so it is left out of the repeat count of 3 (sources 11, 12 and the mysign
        // setting).
        log("repeatctrl", "repeat", "ap_payapply", 17, 0L, plain, 0);
        suspect("control", 1, "bei_transdetail", "对方户名：甲;\r\n单据头.对账标识码：DZ001;\r\n单据头.对账标识码（银行返回）：X;\r\n");
        suspect("landing", 1, "bei_banklog", "金额：1;\r\n");
        suspect("warning", 1, "bei_transdetail", "金额：1;\r\n", "bei_transdetail", "金额：2;\r\n");
        suspect("landing", 0, "bei_banklog", "金额：1;\r\n");
        Scheduler.runTask(PKG + "SafetyInspectTask", null);
        // The task runs twice on purpose: a second run on the same day must not add a second
        // report.
        Scheduler.runTask(PKG + "SafetyInspectTask", null);
        assertEquals(1, reports().length);
        DynamicObject r = reports()[0];
        assertTrue(r.getString("billno").startsWith("SI-"));
        assertEquals("总部", r.getString("customer"));
        assertEquals("演示租户", r.getString("tenantname"));
        assertEquals(DateUtils.truncateDate(daysBack(1)), r.getDate("bizdate"));
        assertEquals("3,1,2,2,1", r.getInt("repeatcount") + "," + r.getInt("excesscount") + "," + r.getInt("suspectcount")
                + "," + r.getInt("flowingcount") + "," + r.getInt("logcount"));
        assertEquals("ap_payapply,cas_agentpaybill,double,2;mysign,cas_agentpaybill,double,1;"
                + "ap_payapply,cas_agentpaybill,over,1;ap_payapply,cas_agentpaybill,bizcheck,1;",
                rows(r, "repeatentry", "srcbillentity", "destbillentity", "pushtype", "count"));
        assertEquals("customsign,1;ap_payapply,3;", rows(r, "srcuseentry", "su_srcbillentity", "su_checkcount"));
        assertEquals("cas_agentpaybill,2,3;", rows(r, "useentry", "billentity", "covered", "needcover"));
        // The checkflag comes from the description line holding DZ001, not from the following line
        // that carries X.
        assertEquals("700,800,DZ001;", rows(r, "detailentry", "billid", "detailid", "checkflag"));
    }

    @Test
    public void thePatchTenantGetsNoReport() {
        // The patchfi tenant is excluded, so no report is written even though a log exists.
        RequestContext.get().setTenantId("patchfi");
        log("repeatctrl", "repeat", "ap_payapply", 11, 1L, checkCtrl(""), 1);
        Scheduler.runTask(PKG + "SafetyInspectTask", null);
        assertEquals(0, reports().length);
    }

    /**
     * Builds a saved report directly, with one repeat row, one use row and one source row;
     * srcAppId on the repeat row decides which DMP route the row is posted to.
     */
    private static DynamicObject report(String customer, int daysBack, String srcAppId) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("fcs_safetyinspect");
        r.set("customer", customer);
        r.set("bizdate", DateUtils.truncateDate(daysBack(daysBack)));
        r.set("repeatcount", 2);
        r.set("tenantname", "演示租户");
        DynamicObject row = r.getDynamicObjectCollection("repeatentry").addNew();
        row.set("srcbillentity", "ap_payapply");
        row.set("destbillentity", PAY);
        row.set("srcbillentityname", "付款申请单");
        row.set("destbillentityname", "代发单");
        row.set("pushtype", "double");
        row.set("count", 2);
        row.set("srcappid", srcAppId);
        r.getDynamicObjectCollection("useentry").addNew().set("billentity", PAY);
        r.getDynamicObjectCollection("srcuseentry").addNew().set("su_srcbillentity", "ap_payapply");
        return save(r);
    }

    @Test
    public void theReportsOfTheLastTwoDaysAreSentAndMarked() {
        DynamicObject recent = report("总部", 1, "cas");
        DynamicObject old = report("总部", 5, "cas");
        // Only the report of one day back is sent and marked isreport; the report of five days
        // back stays unsent.
        Scheduler.runTask(PKG + "SafetySendDataTask", null);
        List<DataCollect> sent = DataCollectServiceHelper.getAdded();
        assertEquals(1, sent.size());
        assertEquals("bd_datachecktask", sent.get(0).getFormId());
        assertEquals("fi_datacheck", sent.get(0).getEventName());
        assertEquals("fcs_safetyinspect_check", sent.get(0).getCusData().get("datachecktaskno"));
        // The payload is the report as JSON with camelCase keys, such as repeatCount and
        // repeatEntry.
        JSONObject payload = JSON.parseObject(sent.get(0).getCusData().get("checkresult"));
        assertEquals("总部", payload.getString("customer"));
        assertEquals(2, payload.getIntValue("repeatCount"));
        assertEquals("double", payload.getJSONArray("repeatEntry").getJSONObject(0).getString("pushtype"));
        assertEquals(PAY, payload.getJSONArray("useEntry").getJSONObject(0).getString("billEntity"));
        assertEquals("ap_payapply", payload.getJSONArray("srcUseEntry").getJSONObject(0).getString("srcBillEntity"));
        assertTrue(BusinessDataServiceHelper.loadSingle(recent.getPkValue(), "fcs_safetyinspect").getBoolean("isreport"));
        assertFalse(BusinessDataServiceHelper.loadSingle(old.getPkValue(), "fcs_safetyinspect").getBoolean("isreport"));
    }

    private static List<JSONObject> postToDmp(String user) throws Exception {
        // Exactly one route, for app id cas, so rows with any other srcappid have nowhere to go.
        DB.execute(DBRouteConst.TMC, "delete from t_fcs_safetydata_dmp", null);
        DB.execute(DBRouteConst.TMC, "insert into t_fcs_safetydata_dmp (fappid, frouteid, fphone) values (?, ?, ?)",
                new Object[] {"cas", "R-CAS", "13700000000"});
        try (DmpServer server = DmpServer.start("<APP_ID>", "<APP_SECRET>", user)) {
            // Points the task at the stub server; the property is cleared in finally so no later
            // task posts to a stopped server.
            System.setProperty("fcs.dmp.url", server.url());
            // The number of open data sets is taken before the run so a cursor left open by the
            // task would show up as a difference.
            int open = DataSetFactory.openCount();
            Scheduler.runTask(PKG + "SafetyDataDMPTask", null);
            // the day's records are read through a cursor that the task closes
            assertEquals(open, DataSetFactory.openCount());
            return server.getBugs();
        } finally {
            System.clearProperty("fcs.dmp.url");
        }
    }

    @Test
    public void todaysInspectionRowsArePostedToTheDmp() throws Exception {
        report("总部", 1, "cas");
        // Only today's reports with a routed app id are posted: this row's srcappid is empty, and
        // the third report's createtime is moved to yesterday, which leaves one bug.
        report("总部", 1, "");
        DynamicObject yesterday = report("分部", 2, "cas");
        yesterday.set("createtime", daysBack(1));
        save(yesterday);
        List<JSONObject> bugs = postToDmp("13800000000");
        assertEquals(1, bugs.size());
        JSONObject bug = bugs.get(0);
        assertEquals("R-CAS", bug.getString("route"));
        assertEquals("13700000000", bug.getString("pic"));
        assertEquals("客户环境：总部", bug.getString("dataenv"));
        assertEquals("支付安全巡检出现重复", bug.getString("name"));
        // The description is built from the bizdate as yyyy-MM-dd, the source and destination
        // entity names, and the row's count.
        assertEquals("检查日期：" + DateUtils.formatString(daysBack(1), "yyyy-MM-dd") + "，源单：付款申请单，目标单：代发单，异常次数：2",
                bug.getString("bugdes"));
        // a refused login sends nothing
        assertTrue(postToDmp("13900000000").isEmpty());
    }

    @Test
    public void aReportMadeByTheTaskIsPostedWithTheEntityNames() throws Exception {
        // Linking ap_payapply to a bizapp numbered cas lets the task fill srcappid with cas, which
        // matches the single route.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("number", "cas");
        DynamicObject src = BusinessDataServiceHelper.loadSingle("ap_payapply", "bos_entityobject");
        src.set("bizappid", save(app));
        save(src);
        DynamicObject dest = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        dest.set("id", PAY);
        dest.set("name", "代发单");
        save(dest);
        log("repeatctrl", "repeat", "ap_payapply", 11, 1L, checkCtrl(""), 1);
        // This log has an empty source type, so its row gets an empty source name and app id and
        // is not posted, which leaves one bug with a count of 1.
        log("repeatctrl", "repeat", "", 0, 2L, checkCtrl("mysign"), 1);
        Scheduler.runTask(PKG + "SafetyInspectTask", null);
        assertEquals("付款申请单,代发单,cas;,代发单,;",
                rows(reports()[0], "repeatentry", "srcbillentityname", "destbillentityname", "srcappid"));
        List<JSONObject> bugs = postToDmp("13800000000");
        assertEquals(1, bugs.size());
        assertEquals("R-CAS", bugs.get(0).getString("route"));
        assertTrue(bugs.get(0).getString("bugdes").endsWith("，源单：付款申请单，目标单：代发单，异常次数：1"));
    }
}
