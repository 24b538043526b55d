/*
 * Checks the schedule parameter definitions through the test host: the operation and task forms
 * with their combo lists, the definitions list with its type-specific forms and SQL export, and
 * the cloud and app tree that filters that list. setUp clears the three metadata tables the
 * operation form reads. It then saves a cloud, an app "fcs", its extension "fcs_ext" tied to it by
 * masterid, and a job J1 belonging to the extension. The gray app list a test sets is static
 * state, so tearDown clears it after each test.
 */
package kd.tmc.fcs.formplugin.schedule;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.service.metadata.MetadataService;

/** The parameter definitions: their two forms, their list with its SQL export and its app tree. */
public class ScheduleParamTest {
    /**
     * Cloud, app, extension app and job, saved anew in setUp and shared by the tests.
     */
    private DynamicObject tmc;
    private DynamicObject app;
    private DynamicObject ext;
    private DynamicObject job;

    @Before
    public void setUp() {
        reset();
        // The tables are emptied first, so the operation combos list only the rows a test inserts.
        for (String t : new String[] {"t_meta_entity", "t_meta_bizunitrelform", "t_meta_formdesign"}) {
            DB.execute(DBRoute.meta, "DELETE FROM " + t, null);
        }
        tmc = saved("bos_devportal_bizcloud", "number", "TMC", "name", "资金云");
        app = saved("bos_devportal_bizapp", "number", "fcs", "name", "资金安全", "bizcloud", tmc, "type", "0");
        ext = saved("bos_devportal_bizapp", "number", "fcs_ext", "name", "资金安全扩展", "bizcloud", tmc, "type", "1",
                "masterid", app.getPkValue().toString());
        job = saved("sch_taskdefine", "number", "J1", "name", "作业", "classname", "kd.x.Task", "appid", "fcs_ext");
    }

    @After
    public void tearDown() {
        // MetadataService holds the gray apps statically, and they would leak into the next test.
        MetadataService.setGrayApps(null);
    }

    /**
     * Opens a bill form for a new record when pk is null, otherwise for the stored record.
     */
    private static FormView form(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return FormView.open(p);
    }

    /**
     * Combo values are sorted so that assertions don't depend on item order.
     */
    private static List<String> items(FormView view, String key) {
        return view.<ComboEdit>getControl(key).getComboItems().stream().map(i -> i.getValue()).sorted().collect(Collectors.toList());
    }

    private static List<Object> rows(ListView list) {
        return list.getBillList().getCurrentListAllRowCollection().stream().map(r -> r.getPrimaryKeyValue())
                .collect(Collectors.toList());
    }

    @Test
    public void theDefinitionFormsOfferTheOperationsOfTheAppsAndTheAppOfTheJob() {
        // Entity tst_sched with operation 'audit', linked to app fcs as a business unit and given
        // a form design; the business and operation combos are filled from these tables.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entity VALUES ('e1', 'tst_sched', 'audit')", null);
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_bizunitrelform VALUES ('r1', ?, 'e1')", new Object[] {app.getPkValue().toString()});
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_formdesign VALUES ('f1', 'tst_sched', 'e1')", null);
        FormView oper = form("fcs_schedule_operparam", null);
        assertEquals("operation", oper.getModel().getValue("tasktype"));
        oper.setValue("bizapp", app.getPkValue());
        assertEquals(Arrays.asList("tst_sched"), items(oper, "bussiness"));
        oper.setValue("bussiness", "tst_sched");
        // save is offered alongside the inserted audit.
        assertEquals(Arrays.asList("audit", "save"), items(oper, "operatekey"));
        oper.setValue("operatekey", "audit");
        oper.invokeOperation("save");
        // Clearing the app after saving empties the business list without raising any message.
        oper.setValue("bizapp", null);
        assertTrue(oper.getMessages().isEmpty());
        assertEquals("the app's businesses go with it", 0, items(oper, "bussiness").size());
        // Reopening the stored record rebuilds the operation list from the saved business.
        FormView again = form("fcs_schedule_operparam", oper.getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList("audit", "save"), items(again, "operatekey"));
        assertEquals("tst_sched audit", again.getModel().getValue("bussiness") + " " + again.getModel().getValue("operatekey"));

        FormView task = form("fcs_schdule_taskparam", null);
        assertEquals(Arrays.asList("fcs", "fcs_ext"), items(task, "scheappid"));
        assertEquals("job", task.getModel().getValue("tasktype"));
        // Picking a job fills the app with the job's appid, and clearing the job resets the app to
        // an empty string.
        task.setValue("classname", job.getPkValue());
        assertEquals("fcs_ext", task.getModel().getValue("scheappid"));
        task.setValue("classname", null);
        assertEquals("", task.getModel().getValue("scheappid"));
        task.setValue("classname", job.getPkValue());
        task.invokeOperation("save");
        FormView stored = form("fcs_schdule_taskparam", task.getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList("fcs", "fcs_ext"), items(stored, "scheappid"));
    }

    @Test
    public void theListOpensTheFormOfTheTypeAndExportsTheInsertScripts() {
        // A job definition with one parameter row, plus an operation definition whose number holds
        // a quote so that SQL quoting shows in the export.
        DynamicObject taskDef = obj("fcs_schedule_param", "number", "T1", "name", "作业参数", "tasktype", "job", "classname", job);
        row(taskDef, "entryentity", "param", "days", "paramname", "天数", "paramtype", "int", "paramdesc", "往前的天数");
        save(taskDef);
        DynamicObject operDef = saved("fcs_schedule_param", "number", "O'1", "tasktype", "operation", "bizapp", app,
                "bussiness", "tst_sched", "operatekey", "audit");
        ListView list = list("fcs_schedule_param");
        // The new items open the form of each type, and showBill picks the form by the stored task
        // type.
        list.clickItem("operate");
        assertEquals("fcs_schedule_operparam", list.getChildren().get(0).getFormShowParameter().getFormId());
        list.clickItem("task");
        assertEquals("fcs_schdule_taskparam", list.getChildren().get(1).getFormShowParameter().getFormId());
        assertEquals("T1", list.showBill(taskDef.getPkValue()).getModel().getValue("number"));
        assertEquals("fcs_schdule_taskparam", list.getChildren().get(2).getFormShowParameter().getFormId());
        assertEquals("fcs_schedule_operparam", list.showBill(operDef.getPkValue()).getFormShowParameter().getFormId());

        // Exporting with nothing selected downloads nothing.
        list.clickItem("exportksql");
        assertTrue(list.getDownloads().isEmpty());
        list.select(taskDef.getPkValue(), operDef.getPkValue());
        list.clickItem("exportksql");
        String url = list.getDownloads().get(0);
        assertTrue(url.endsWith("scheduleparam.sql"));
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        String script;
        // The \A delimiter reads the whole stream as one token.
        try (Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            script = sc.next();
        }
        Object t = taskDef.getPkValue();
        Object e = load(taskDef).getDynamicObjectCollection("entryentity").get(0).getPkValue();
        // Blank lines are dropped, and quoted timestamps beginning with 20 collapse to 'T', so the
        // create and modify times need not be known.
        List<String> lines = Arrays.stream(script.split("\r?\n")).filter(l -> !l.isEmpty()).map(l -> l.replaceAll("'20\\d\\d-[^']*'", "'T'"))
                .collect(Collectors.toList());
        // The job definition gives a main row, a zh_CN name row, and an entry row with its zh_CN
        // row for its one parameter (FSEQ 1); it has no app, so FBIZAPP is 0.
        assertEquals(Arrays.asList(
                "INSERT INTO t_fcs_scheduleparam (FID,FBUSSINESS,FMASTERID,FSTATUS,FCLASSNAMEID,FNUMBER,FNAME,FOPERATEKEY,FCREATETIME,FENABLE,"
                        + "FBIZAPP,FMODIFYTIME,FTASKTYPE) VALUES (" + t + ", '', 0, 'A', " + job.getPkValue() + ", 'T1', '作业参数', '', 'T', '1', 0, 'T', 'job');",
                "INSERT INTO T_FCS_SCHEDULEPARAM_L (FID,FPKID,FLOCALEID,FCOMMENT,FNAME) VALUES (" + t + ", '" + t + "_zh_CN', 'zh_CN', '', '作业参数');",
                "INSERT INTO T_FCS_SCHPARAMENTRY (FID,FREQUIRE,FPARAMTYPE,FPARAMVAL,FENTRYID,FSEQ,FPARAM) VALUES (" + t + ", '0', 'int', '', "
                        + e + ", 1, 'days');",
                "INSERT INTO T_FCS_SCHPARAMENTRY_L (FPKID,FLOCALEID,FPARAMDESC,FCOMBOVAL,FENTRYID,FPARAMNAME) VALUES ('" + e
                        + "_zh_CN', 'zh_CN', '往前的天数', '', " + e + ", '天数');"), lines.subList(0, 4));
        // Six lines means two for the operation definition after the job one's four; its main row
        // doubles the quote as O''1 and carries the app id.
        assertEquals(6, lines.size());
        assertTrue(lines.get(4).contains("'O''1', '', 'audit'") && lines.get(4).contains(", " + app.getPkValue() + ", 'T', 'operation');"));
    }

    @Test
    public void theTreeOfCloudsAndAppsFiltersTheDefinitions() {
        // Two gray app strings, an empty one and the JSON of app g1 in cloud TMC; only g1 shows up
        // in the tree below.
        MetadataService.setGrayApps(Arrays.asList("", "{\"id\":\"g1\",\"number\":\"gray\",\"cloudId\":\"" + tmc.getPkValue()
                + "\",\"name\":{\"localeValue\":\"灰度应用\"}}"));
        // cas lies in a second cloud, FI; gl lies in cloud ESC with no type set, and ESC gets no
        // tree node.
        DynamicObject casApp = saved("bos_devportal_bizapp", "number", "cas", "name", "出纳",
                "bizcloud", saved("bos_devportal_bizcloud", "number", "FI", "name", "财务云"), "type", "0");
        saved("bos_devportal_bizapp", "number", "gl", "name", "总账", "bizcloud", saved("bos_devportal_bizcloud", "number", "ESC"));
        // One definition by job and one per operation app; the job one belongs to fcs_ext through
        // J1's appid.
        Object byJob = saved("fcs_schedule_param", "tasktype", "job", "classname", job).getPkValue();
        Object byApp = saved("fcs_schedule_param", "tasktype", "operation", "bizapp", app).getPkValue();
        Object byCas = saved("fcs_schedule_param", "tasktype", "operation", "bizapp", casApp).getPkValue();

        ListView list = list("fcs_schedule_param");
        // The list offers no new, edit or delete buttons.
        assertFalse(list.isVisible("btnnew") || list.isVisible("btnedit") || list.isVisible("btndel"));
        TreeNode root = list.getTreeModel().getRoot();
        assertEquals("-1 全部", root.getId() + " " + root.getText());
        assertEquals(Arrays.asList("cloud_" + tmc.getPkValue(), "cloud_" + casApp.getDynamicObject("bizcloud").getPkValue()),
                root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
        // Expanding TMC lists fcs, its extension and the gray app; fcs and fcs_ext each carry both
        // numbers, so either node matches the definitions of both apps.
        List<TreeNode> apps = list.expandTreeNode("cloud_" + tmc.getPkValue());
        assertEquals(Arrays.asList("app_" + app.getPkValue(), "app_" + ext.getPkValue(), "app_g1"),
                apps.stream().map(TreeNode::getId).collect(Collectors.toList()));
        assertEquals("[fcs, fcs_ext] [fcs, fcs_ext] [gray]", apps.stream().map(n -> ((Map<?, ?>) n.getData()).get("numberList")
                .toString()).collect(Collectors.joining(" ")));
        assertEquals(3, rows(list).size());
        // Focusing fcs_ext returns the job definition and fcs's operation definition, FI's node
        // returns only the cas one, g1 matches none, and the root shows all three again.
        list.focusTreeNode("app_" + ext.getPkValue());
        assertEquals(Arrays.asList(byJob, byApp), rows(list));
        list.focusTreeNode("cloud_" + casApp.getDynamicObject("bizcloud").getPkValue());
        assertEquals(Arrays.asList(byCas), rows(list));
        list.focusTreeNode("app_g1");
        assertTrue(rows(list).isEmpty());
        list.focusTreeNode("-1");
        assertEquals(3, rows(list).size());
    }
}
