/*
 * Tests the task forms: the micro-service settings, the task config, the task flow editor, a task
 * run's progress, and the summary and detail logs. setUp resets with cas_paybill and
 * fcs_checkctrl. It saves business cloud tmc and apps fcs and fcs_ext, then assigns entity
 * cas_paybill to app fcs under a long name. The task config and task flow tests pick app fcs, and
 * the run and log tests build their own flows and log records.
 */
package kd.tmc.fcs.formplugin.task;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.host.Scheduler;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/** The micro-service settings, the task config, the task flow, its run and logs. */
public class TaskFormTest {
    /**
     * App fcs, which owns cas_paybill after setUp.
     */
    private DynamicObject app;

    @Before
    public void setUp() {
        reset("cas_paybill", "fcs_checkctrl");
        saved("bos_devportal_bizcloud", "number", "tmc");
        app = saved("bos_devportal_bizapp", "number", "fcs");
        saved("bos_devportal_bizapp", "number", "fcs_ext");
        // The tests expect the task name taken from this entity to be the first twelve characters
        // of this fifteen-character name.
        save(set(load(obj("bos_entityobject", "id", "cas_paybill")), "name", "付款单付款单付款单付款单付款单", "bizappid", app));
    }

    @Test
    public void microServiceFormFillsFromItsConfigAndReturnsIt() {
        // Param a has a type, a required flag and a value, b names an entity, and c has neither.
        // The app id none matches no saved app.
        String config = "{\"cloud\":\"tmc\",\"appid\":\"none\",\"servicename\":\"s\",\"methodname\":\"m\",\"params\":["
                + "{\"name\":\"a\",\"type\":\"string\",\"must\":true,\"val\":\"1\"},{\"name\":\"b\",\"entity\":\"bos_org\"},{\"name\":\"c\"}]}";
        FormView form = open("fcs_microservice", "config", config);
        IDataModel m = form.getModel();
        assertEquals("tmc", ((DynamicObject) m.getValue("cloud")).getString("number"));
        // An app id that is not found leaves appid empty and does not fail the form.
        assertNull("an app not found is not set", m.getValue("appid"));
        assertEquals("s m", m.getValue("servicename") + " " + m.getValue("methodname"));
        // Each row is read as name/val/entity. The absent values appear as empty strings, not
        // null.
        assertEquals(Arrays.asList("a/1/", "b//bos_org", "c//"), m.getEntryEntity("params").stream()
                .map(r -> r.get("name") + "/" + r.get("val") + "/" + r.get("entity")).collect(Collectors.toList()));
        // A row with an entity has val locked and entity open. Rows without one have val open, and
        // row 0's entity is locked.
        assertTrue(form.isEnable("val", 0) && !form.isEnable("entity", 0) && !form.isEnable("val", 1)
                && form.isEnable("entity", 1) && form.isEnable("val", 2));
        form.clickItem("ok");
        JSONObject back = (JSONObject) form.getReturnData();
        // ok returns a JSONObject with the cloud number, service name and all three params.
        assertEquals("tmc s 3", back.get("cloud") + " " + back.get("servicename") + " " + back.getJSONArray("params").size());
    }

    @Test
    public void taskConfigCascadesAndReturnsTheTask() {
        FormView config = open("fcs_taskconfig");
        IDataModel m = config.getModel();
        config.clickItem("ok");
        // ok with nothing filled names the four required fields.
        assertEquals("请填写“应用、主实体、操作、任务名称”。", config.getMessages().get(0));
        config.setValue("appid", app);
        ListView entities = (ListView) config.openF7("mainentity", -1);
        // With app fcs chosen, the main entity F7 lists only that app's entities, here one.
        assertEquals("the app's entities", 1, entities.getBillList().getCurrentListAllRowCollection().size());
        entities.select("cas_paybill");
        entities.click("btnok");
        assertEquals("付款单付款单付款单付款单", m.getValue("taskname"));
        // The operation keys are comma-wrapped. Their names are joined with no separator into
        // 保存提交, and the task name from the entity stays.
        config.setValue("operatekey", ",save,submit,");
        assertEquals("保存提交", m.getValue("operatename"));
        assertEquals("付款单付款单付款单付款单", m.getValue("taskname"));
        config.click("microservice");
        FormView service = config.getChild("fcs_microservice");
        // The micro-service popup receives the chosen entity number. Its servicename comes back
        // into the microservice field.
        assertEquals("cas_paybill", service.getFormShowParameter().getCustomParam("entityNumber"));
        service.setValue("servicename", "svc");
        service.clickItem("ok");
        assertEquals("svc", m.getValue("microservice"));
        config.setValue("microservice", "");
        // Clearing the microservice text also clears its stored config.
        assertEquals("", m.getValue("mserviceconfig_tag"));
        config.setValue("taskname", "付款提交");
        config.clickItem("ok");
        Map<?, ?> back = SerializationUtils.fromJsonString((String) config.getReturnData(), Map.class);
        // The return holds the app id as a string, and operatekey keeps its wrapping commas.
        assertEquals(app.getPkValue().toString() + " cas_paybill ,save,submit, 付款提交",
                back.get("appid") + " " + back.get("mainentity") + " " + back.get("operatekey") + " " + back.get("taskname"));
        assertTrue(config.isClosed());

        Map<String, Object> init = new HashMap<>();
        init.put("index", 3);
        init.put("appid", app.getPkValue().toString());
        init.put("mainentity", "cas_paybill");
        init.put("operatekey", ",submit,");
        init.put("operatename", "提交");
        init.put("taskname", "提交");
        // initdata fills the form. Its index is not a form field yet comes back unchanged in the
        // return, so a caller can tell which row was edited.
        config = open("fcs_taskconfig", "initdata", init);
        assertEquals("提交 提交", config.getModel().getValue("operatename") + " " + config.getModel().getValue("taskname"));
        config.clickItem("ok");
        assertEquals(3, SerializationUtils.fromJsonString((String) config.getReturnData(), Map.class).get("index"));
    }

    @Test
    public void taskFlowBuildsItsTasksFilterAndOrgs() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fcs_taskflow");
        FormView flow = FormView.open(p);
        IDataModel m = flow.getModel();
        // A new flow defaults the exception receiver to the current user.
        assertEquals(RequestContext.get().getCurrUserId(), ((DynamicObject) m.getValue("exceptionreceiver")).getPkValue());
        // The business entity F7 opens nothing before an app is chosen.
        assertNull(flow.openF7("bizentity", -1));
        ListView apps = (ListView) flow.openF7("bizappid", -1);
        // The app F7 passes onlydeployed false and lists one of the two apps.
        assertEquals(Boolean.FALSE, apps.getFormShowParameter().getCustomParam("onlydeployed"));
        assertEquals(1, apps.getBillList().getCurrentListAllRowCollection().size());
        apps.select(app.getPkValue());
        apps.click("btnok");
        flow.setValue("bizentity", "cas_paybill");
        flow.setValue("beginoperate", "submit");
        // Setting the starting operation fills its name.
        assertEquals("提交", m.getValue("beginoperatename"));
        flow.click("bizfilter");
        FormView cond = flow.getChild("fcs_ctrlcondition");
        // The filter popup receives the entity and onlyheadfield false. The returned exprDesc
        // becomes the bizfilter text.
        assertEquals("cas_paybill false", cond.getFormShowParameter().getCustomParam("entitynumber") + " "
                + cond.getFormShowParameter().getCustomParam("onlyheadfield"));
        cond.returnDataToParent("{\"exprDesc\":\"金额大于100\"}");
        cond.close();
        assertEquals("金额大于100", m.getValue("bizfilter"));
        // Changing the entity clears the filter text and its stored config.
        flow.setValue("bizentity", "fcs_checkctrl");
        assertEquals(Arrays.asList("", ""), Arrays.asList(m.getValue("bizfilter"), m.getValue("bizfilterconfig_tag")));

        // addcard opens the task config. Its ok appends a taskentry row with the entity, the
        // operation name and the twelve-character task name.
        flow.click("addcard");
        FormView task = flow.getChild("fcs_taskconfig");
        task.setValue("appid", app);
        task.setValue("mainentity", "cas_paybill");
        task.setValue("operatekey", ",save,");
        task.clickItem("ok");
        assertEquals("cas_paybill 保存 付款单付款单付款单付款单", ((DynamicObject) m.getValue("mainentity", 0)).getPkValue() + " "
                + m.getValue("operatename", 0) + " " + m.getValue("taskname", 0));
        // modifilap reopens the row in the task config, and ok writes the edits back into the same
        // row.
        flow.click("modifilap");
        task = flow.getChild("fcs_taskconfig");
        assertEquals(",save,", task.getModel().getValue("operatekey"));
        task.setValue("taskname", "改名");
        task.clickItem("ok");
        assertEquals("改名", m.getValue("taskname", 0));
        // deletetlap removes the row, leaving the entry empty.
        flow.click("deletetlap");
        assertEquals(0, m.getEntryEntity("taskentry").size());

        DynamicObject o1 = saved("bos_org", "name", "一部");
        DynamicObject o2 = saved("bos_org", "name", "二部");
        // The second addorg list leaves out the org already added, so one row remains. The two
        // picks make two org rows.
        flow.clickItem("addorg");
        ListView orgs = (ListView) flow.getChild("bos_org");
        orgs.select(o1.getPkValue());
        orgs.click("btnok");
        flow.clickItem("addorg");
        orgs = (ListView) flow.getChild("bos_org");
        assertEquals("orgs added are left out", 1, orgs.getBillList().getCurrentListAllRowCollection().size());
        orgs.select(o2.getPkValue());
        orgs.click("btnok");
        assertEquals(2, m.getEntryEntity("orgentry").size());
    }

    @Test
    public void taskRunShowsEachTasksResultAndTheProgress() {
        DynamicObject flow = obj("fcs_taskflow", "number", "TF1");
        row(flow, "taskentry", "mainentity", "cas_paybill", "operatekey", ",save,", "operatename", "保存");
        row(flow, "taskentry", "mainentity", "cas_paybill", "operatekey", ",submit,", "operatename", "提交");
        // The run form receives the flow serialized with its two taskentry rows. Each row starts
        // as nonexecute and no message is shown.
        FormView run = open("fcs_taskexecute", "taskflow", DynamicObjectSerializeUtil.serialize(new Object[] {flow}, flow.getDynamicObjectType()));
        IDataModel m = run.getModel();
        assertEquals(Arrays.asList("nonexecute", "nonexecute"), results(m));
        assertTrue(run.getMessages().isEmpty());

        TaskInfo info = new TaskInfo();
        info.setId("T1");
        info.setProgress(40);
        // The task data keys end with the row index: result0 and sucesscount0 go to row 0, result1
        // and exception1 to row 1.
        info.setData("{\"result0\":\"success\",\"sucesscount0\":3,\"result1\":\"fail\",\"exception1\":\"失败了\"}");
        Scheduler.saveTask(info);
        // The run reads the task id from the page cache under taskflow_taskid, which must be set
        // before progress is polled.
        run.getPageCache().put("taskflow_taskid", "T1");
        run.progress("progress");
        ProgressBar bar = run.getControl("progress");
        assertEquals(Arrays.asList("success", "fail"), results(m));
        assertEquals("3 失败了", m.getValue("sucesscount", 0) + " " + m.getValue("exception", 1));
        // The bar shows the task's progress: 40 stays 40. 120 is held at 99 while the task has not
        // ended, and an ended task shows 100.
        assertEquals(40, bar.getPercent());
        info.setProgress(120);
        run.progress("progress");
        assertEquals(99, bar.getPercent());
        info.setTaskEnd(true);
        run.progress("progress");
        assertEquals(100, bar.getPercent());

        // Opening with taskflow_taskid for the ended task shows 100 at once.
        run = open("fcs_taskexecute", "taskflow", DynamicObjectSerializeUtil.serialize(new Object[] {flow}, flow.getDynamicObjectType()),
                "taskflow_taskid", "T1");
        assertEquals(100, ((ProgressBar) run.getControl("progress")).getPercent());
        run.click("close");
        assertTrue(run.isClosed());
    }

    /**
     * Result of every execution row, in row order.
     */
    private static List<Object> results(IDataModel m) {
        return m.getEntryEntity("entrys").stream().map(r -> r.get("result")).collect(Collectors.toList());
    }

    @Test
    public void logListsOpenTheFlowAndTheDetailLogs() {
        DynamicObject flow = saved("fcs_taskflow", "number", "TF1");
        // Summary log of TF1 with two detail rows, plus one of TF9, which has no saved flow and
        // one detail row.
        DynamicObject sum = saved("fcs_taskexesum_log", "taskflownumber", "TF1");
        DynamicObject gone = saved("fcs_taskexesum_log", "taskflownumber", "TF9");
        saved("fcs_taskexedetail_log", "sumlogid", sum.getPkValue());
        saved("fcs_taskexedetail_log", "sumlogid", sum.getPkValue());
        saved("fcs_taskexedetail_log", "sumlogid", gone.getPkValue());
        ListView logs = list("fcs_taskexesum_log");
        // The flow number link opens the saved flow TF1.
        logs.hyperLinkClick("taskflownumber", sum.getPkValue());
        assertEquals(flow.getPkValue(), logs.getChild("fcs_taskflow").getModel().getDataEntity().getPkValue());
        // The status link opens the details of that summary only, which is two rows.
        logs.hyperLinkClick("exestatus", sum.getPkValue());
        assertEquals(2, ((ListView) logs.getChild("fcs_taskexedetail_log")).getBillList().getCurrentListAllRowCollection().size());
        logs.hyperLinkClick("taskflownumber", gone.getPkValue());
        // A flow number with no saved flow gives the 已不存在 message.
        assertEquals(Arrays.asList("您要查询的数据已不存在，可能已经被删除。"), logs.getMessages());

        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("fcs_taskexedetail_log");
        // Opened directly with a sumlogid custom parameter, the detail list shows only that
        // summary's single row.
        p.setCustomParam("sumlogid", gone.getPkValue().toString());
        assertEquals(1, ((ListView) FormView.open(p)).getBillList().getCurrentListAllRowCollection().size());
    }
}
