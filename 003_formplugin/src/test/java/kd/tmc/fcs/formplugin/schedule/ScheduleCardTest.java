/*
 * Drives the schedule proposal list and its two card forms. On the job card, task rows point at
 * scheduler task definitions; on the operation card, rows run a business operation of a chosen
 * app. Task parameters come from fcs_schedule_param definitions and are edited in a dialog whose
 * field keys start with p_ followed by the job id, or by the app, form and operation. Confirming
 * writes a readable summary and a JSON copy to the row. The plan child form holds the cron plan,
 * and saving the card creates the proposal together with its scheduler job.
 */
package kd.tmc.fcs.formplugin.schedule;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The proposal list, the job and operation cards with their plan and their dialogs. */
public class ScheduleCardTest {
    /**
     * Fixture app, task definition and the key prefix of the job's parameter fields, p_ + job id +
     * -.
     */
    private DynamicObject app;
    private DynamicObject job;
    private String jobKey;

    @Before
    public void setUp() {
        reset();
        // The metadata tables are emptied directly on the meta route so the operation test's
        // inserted rows are the only ones present.
        for (String t : new String[] {"t_meta_entity", "t_meta_bizunitrelform", "t_meta_formdesign"}) {
            DB.execute(DBRoute.meta, "DELETE FROM " + t, null);
        }
        DynamicObject tmc = saved("bos_devportal_bizcloud", "number", "TMC", "name", "资金云");
        app = saved("bos_devportal_bizapp", "number", "fcs", "name", "资金安全", "bizcloud", tmc, "type", "0");
        job = saved("sch_taskdefine", "number", "J1", "name", "作业", "classname", "kd.x.Task", "appid", "fcs");
        // Three parameters for the job: an int defaulting to 3, a combo whose JSON keeps the order
        // z then a, and a required text.
        DynamicObject def = obj("fcs_schedule_param", "tasktype", "job", "classname", job);
        row(def, "entryentity", "param", "days", "paramname", "天数", "paramtype", "int", "paramval", "3");
        row(def, "entryentity", "param", "mode", "paramname", "方式", "paramtype", "combo", "comboval", "{\"z\":\"末\",\"a\":\"首\"}");
        row(def, "entryentity", "param", "note", "paramname", "备注", "paramtype", "text", "require", true);
        save(def);
        jobKey = "p_" + job.getPkValue() + "-";
    }

    /**
     * Opens a card as a bill form; a null pk opens a new one.
     */
    private static FormView card(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return FormView.open(p);
    }

    /**
     * The most recently opened child form.
     */
    private static FormView last(FormView view) {
        return view.getChildren().get(view.getChildren().size() - 1);
    }

    @Test
    public void theListOpensTheFormOfTheTaskTypeAndStopsARunningSchedule() {
        DynamicObject p1 = saved("fcs_schedule_proposal", "number", "P1", "tasktype", "job");
        DynamicObject p2 = saved("fcs_schedule_proposal", "number", "P2", "tasktype", "operation", "bussiness", "tst_sched");
        ListView list = list("fcs_schedule_proposal");
        // The new buttons open the card form of their task type, and opening a saved proposal
        // picks the form by its stored task type.
        list.clickItem("task");
        assertEquals("fcs_schedule_task", last(list).getFormShowParameter().getFormId());
        list.clickItem("operate");
        assertEquals("fcs_schedule_bussoper", last(list).getFormShowParameter().getFormId());
        assertEquals("operation", last(list).getModel().getValue("tasktype"));
        assertEquals("fcs_schedule_task", list.showBill(p1.getPkValue()).getFormShowParameter().getFormId());
        FormView opened = list.showBill(p2.getPkValue());
        assertEquals("fcs_schedule_bussoper P2", opened.getFormShowParameter().getFormId() + " " + opened.getModel().getValue("number"));
        // The business column shows the form's name rather than its key.
        assertEquals("调度测试单", list.cellText(p2.getPkValue(), "bussiness"));

        // Stop accepts exactly one proposal, so with two selected it only hints.
        list.select(p1.getPkValue(), p2.getPkValue());
        list.clickItem("stopexecute");
        // A finished log for P2 makes stopping it report completion and set no flag, while P1,
        // which has no log, is stopped.
        DynamicObject log = obj("fcs_schedule_log", "schedule", p2);
        row(log, "entryentity", "taskname", "t", "executestatus", "success");
        save(log);
        list.select(p2.getPkValue());
        list.clickItem("stopexecute");
        list.select(p1.getPkValue());
        list.clickItem("stopexecute");
        assertEquals(Arrays.asList("请选择一条方案中止。", "该方案已执行完成。", "中止成功。"), list.getMessages());
        // The cache key embeds the proposal pk, and the stop flag is its value.
        String flag = "fcs-scheduleproposal-%sstop-flag";
        assertEquals("stop", AppCache.get("fcs").get(String.format(flag, p1.getPkValue()), String.class));
        assertNull(AppCache.get("fcs").get(String.format(flag, p2.getPkValue()), String.class));
        // Once the log row is processing, P2 can be stopped too.
        DynamicObject running = load(log);
        running.getDynamicObjectCollection("entryentity").get(0).set("executestatus", "processing");
        save(running);
        list.select(p2.getPkValue());
        list.clickItem("stopexecute");
        assertEquals("stop", AppCache.get("fcs").get(String.format(flag, p2.getPkValue()), String.class));
    }

    @Test
    public void aJobCardSavesItsTasksWithTheirParametersAndItsPlan() {
        // A new job card already holds its id, so the plan can name the proposal before the first
        // save.
        FormView card = card("fcs_schedule_task", null);
        IDataModel m = card.getModel();
        Object id = m.getValue("id");
        assertEquals("job", m.getValue("tasktype"));
        assertEquals(RequestContext.get().getCurrUserId(), ((DynamicObject) m.getValue("inforeceiver")).getPkValue());
        // The plan form opens in planpanel with the TMC task class and the definition numbered
        // TmcTask- plus the app number. Its paramjsonstr carries this card's id.
        FormView plan = card.getChild("fcs_schedule_plan");
        Map<String, Object> pp = plan.getFormShowParameter().getCustomParams();
        DynamicObject define = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "id",
                new QFilter("number", "=", "TmcTask-fcs").toArray());
        assertEquals("kd.bos.ext.tmc.task.TmcScheduleTask true fcs " + define.getPkValue() + " planpanel", pp.get("taskclassname")
                + " " + pp.get("frombiz") + " " + pp.get("taskappnumber") + " " + pp.get("taskdefineid") + " "
                + plan.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(id, JSON.parseObject((String) pp.get("paramjsonstr")).getJSONArray("intellSchemaidList")
                .getJSONObject(0).getLong("Id"));

        card.click("addcard");
        FormView config = card.getChild("fcs_schedule_taskconfig");
        // Confirming before a job is chosen gives the first hint; with a job chosen but the
        // required note empty it gives the second.
        config.clickItem("taskparamset");
        assertEquals(1, ((ListView) config.openF7("schejob", -1)).getBillList().getCurrentListAllRowCollection().size());
        // Choosing the job fills its app and opens the parameter dialog built from its definition,
        // with days as an integer field holding 3 and the combo items in the stored order z, a.
        config.setValue("schejob", job.getPkValue());
        assertEquals("fcs", config.getModel().getValue("scheappid"));
        FormView params = last(config);
        assertTrue(params.getControl(jobKey + "days") instanceof IntegerEdit);
        assertEquals(3L, params.getModel().getValue(jobKey + "days"));
        assertEquals("[\"z\",\"a\"]", JSONPath.eval(params.getState("paramap", "items"), "$[1].field.items[*].value").toString());
        config.clickItem("taskparamset");
        params.setValue(jobKey + "mode", "a");
        params.setValue(jobKey + "note", "x");
        params.setValue(jobKey + "days", 5);
        // The successful confirm closes the config and fills row 0. The summary is name=shown
        // value parts joined by ;, with the combo shown by its caption 首, and the JSON content is
        // keyed by field key with raw values, days as 5.
        config.clickItem("taskparamset");
        assertEquals(Arrays.asList("调度任务不能为空。", "参数[备注]为必填参数，请填写。"), config.getMessages());
        assertTrue(config.isClosed());
        assertEquals(job.getPkValue(), ((DynamicObject) m.getValue("schejob", 0)).getPkValue());
        assertEquals("资金安全 作业", m.getValue("scheappname", 0) + " " + m.getValue("taskname", 0));
        assertEquals(new HashSet<>(Arrays.asList("天数=5", "方式=首", "备注=x")),
                new HashSet<>(Arrays.asList(((String) m.getValue("paramsetting", 0)).split(";"))));
        assertEquals(5, JSON.parseObject((String) m.getValue("paramcontent", 0)).get(jobKey + "days"));

        // Modify reopens row 0 with its saved values and updates that row instead of adding
        // another.
        card.click("modifilap");
        config = last(card);
        params = last(config);
        assertEquals("5 a", params.getModel().getValue(jobKey + "days") + " " + params.getModel().getValue(jobKey + "mode"));
        params.setValue(jobKey + "days", 7);
        config.clickItem("taskparamset");
        assertEquals(1, m.getEntryEntity("taskentry").size());
        assertTrue(((String) m.getValue("paramsetting", 0)).contains("天数=7"));

        Date now = new Date();
        // The plan runs every 30 minutes. Saving with no end time, then with an end time one
        // second before the start, is refused both times and stores nothing.
        plan.setValue("plan", "0 0/30 * * * ?");
        plan.setValue("starttime", now);
        card.clickItem("save");
        plan.setValue("endtime", new Date(now.getTime() - 1000));
        card.clickItem("save");
        assertEquals(Arrays.asList("参数[失效时间]为必填参数，请填写。", "失效时间必须大于开始时间。"), card.getMessages());
        assertNull(BusinessDataServiceHelper.loadSingle(id, "fcs_schedule_proposal"));
        // An end time one day later (86400000 ms) saves the proposal, its plan and a scheduler job
        // whose task class is the fcs definition.
        plan.setValue("endtime", new Date(now.getTime() + 86400000L));
        card.clickItem("save");
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(id, "fcs_schedule_proposal").getDynamicObject("scheplan");
        assertEquals("0 0/30 * * * ?", schedule.getString("plan"));
        DynamicObject schJob = BusinessDataServiceHelper.loadSingle(schedule.getDynamicObject("job").getPkValue(), "sch_job");
        assertEquals(define.getPkValue(), schJob.getDynamicObject("taskclassname").getPkValue());

        DynamicObject user = saved("bos_user", "name", "张三");
        DynamicObject casJob = saved("sch_taskdefine", "number", "J2", "name", "出纳作业", "classname", "kd.x.Cas", "appid", "cas");
        // Opened under the operation form id, a job proposal still comes up as the job card, with
        // its saved plan loaded.
        FormView again = card("fcs_schedule_bussoper", id);
        assertEquals("fcs_schedule_task", again.getFormShowParameter().getFormId());
        assertEquals(schedule.getPkValue(), ((BillShowParameter) again.getChild("fcs_schedule_plan").getFormShowParameter()).getPkId());
        // The executor is saved as the scheduler job's run-by user.
        again.setValue("executor", user.getPkValue());
        again.click("modifilap");
        // The cas job has no parameter definition and its summary is blank. Saving switches the
        // scheduler job's task class to TmcTask-cas.
        last(again).setValue("schejob", casJob.getPkValue());
        last(again).clickItem("taskparamset");
        assertEquals("出纳作业 ", again.getModel().getValue("taskname", 0) + " " + again.getModel().getValue("paramsetting", 0));
        again.clickItem("save");
        schJob = BusinessDataServiceHelper.loadSingle(schJob.getPkValue(), "sch_job");
        assertEquals(user.getPkValue(), schJob.getDynamicObject("runbyuser").getPkValue());
        assertEquals("TmcTask-cas", schJob.getDynamicObject("taskclassname").getString("number"));
        // Deleting removes the task row.
        again.click("deletetlap");
        assertEquals(0, again.getModel().getEntryEntity("taskentry").size());
    }

    @Test
    public void anOperationCardTakesTheOperationsOfItsBusinessWithTheirParametersAndOrgs() {
        String a = app.getPkValue().toString();
        // These metadata rows tie the form tst_sched to the app; the business combo and operation
        // list asserted below read them.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entity VALUES ('e1', 'tst_sched', 'audit')", null);
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizunitrelform VALUES ('r1', ?, 'e1')", new Object[] {a});
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign VALUES ('f1', 'tst_sched', 'e1')", null);
        DynamicObject def = obj("fcs_schedule_param", "tasktype", "operation", "bizapp", app, "bussiness", "tst_sched",
                "operatekey", "audit");
        row(def, "entryentity", "param", "settlement", "paramname", "清算", "paramtype", "text", "require", true);
        save(def);
        // Parameter field key of an operation: p_, app id, form and operation joined by _, then -
        // and the parameter name.
        String key = "p_" + a + "_tst_sched_audit-settlement";

        FormView card = card("fcs_schedule_bussoper", null);
        IDataModel m = card.getModel();
        assertEquals("operation", m.getValue("tasktype"));
        // The operation card fixes its task type and requires the app and business.
        assertTrue(!card.isEnable("tasktype") && card.isMustInput("bizapp") && card.isMustInput("bussiness"));
        card.click("addcard");
        assertEquals(1, ((ListView) card.openF7("bizapp", -1)).getBillList().getCurrentListAllRowCollection().size());
        // Choosing the app fills the business combo with its forms.
        card.setValue("bizapp", app.getPkValue());
        assertEquals("tst_sched", card.<ComboEdit>getControl("bussiness").getComboItems().get(0).getValue());
        card.setValue("bussiness", "tst_sched");
        card.click("bizfilter");
        FormView cond = card.getChild("fcs_ctrlcondition");
        cond.returnDataToParent("{\"exprDesc\":\"金额大于100\"}");
        cond.close();
        assertEquals("金额大于100", m.getValue("bizfilter"));
        // Clearing the filter text clears its config tag.
        card.setValue("bizfilter", "");
        assertEquals("", m.getValue("bizfilterconfig_tag"));

        card.click("addcard");
        FormView config = card.getChild("fcs_schedule_operconfig");
        // Two operations are offered for the form. Confirming without one, then with audit but no
        // settlement, gives the two hints.
        assertEquals(2, config.<ComboEdit>getControl("operatekey").getComboItems().size());
        config.click("btnok");
        config.setValue("operatekey", "audit");
        config.click("btnok");
        assertEquals(Arrays.asList("业务操作不能为空。", "参数[清算]为必填参数，请填写。"), config.getMessages());
        last(config).setValue(key, "T+1");
        config.click("btnok");
        // Task name and operation name both take the operation caption, and the summary ends with
        // ;.
        assertEquals("审核 审核 清算=T+1;", m.getValue("taskname", 0) + " " + m.getValue("operatename", 0) + " "
                + m.getValue("paramsetting", 0));
        assertEquals("{\"" + key + "\":\"T+1\"}", m.getValue("paramcontent", 0));
        card.click("modifilap");
        config = last(card);
        assertEquals("T+1", last(config).getModel().getValue(key));
        // Switching to save, which has no parameter definition, clears the summary and content and
        // hides the row's summary cell.
        config.setValue("operatekey", "save");
        config.click("btnok");
        assertEquals("保存  ", m.getValue("operatename", 0) + " " + m.getValue("paramsetting", 0) + " " + m.getValue("paramcontent", 0));
        assertFalse(card.isVisible("paramsetting#0"));

        DynamicObject o1 = saved("bos_org", "name", "一部");
        DynamicObject o2 = saved("bos_org", "name", "二部");
        // The disabled org is not offered, so the list shows only the two enabled ones.
        saved("bos_org", "name", "停用", "enable", "0");
        card.clickItem("addorg");
        ListView orgs = (ListView) card.getChild("bos_org");
        assertEquals(2, orgs.getBillList().getCurrentListAllRowCollection().size());
        orgs.select(o1.getPkValue(), o2.getPkValue());
        orgs.click("btnok");
        assertEquals(2, m.getEntryEntity("orgentry").size());
        // Orgs already in the entry are left out of the row's org picker.
        assertEquals(0, ((ListView) card.openF7("org", 0)).getBillList().getCurrentListAllRowCollection().size());
        // Clearing the business drops every task row.
        card.setValue("bussiness", "");
        assertEquals(0, m.getEntryEntity("taskentry").size());
    }
}
