/*
 * Tests the schedule helpers against an in-memory data store. It checks which entities and
 * operations the schedule form's combos offer, how job and operation parameter definitions become
 * DynamicParamBean objects, which apps a schedule may pick, and the scripts and download files
 * made for an operation rule set. setUp clears the store and the metadata tables, then creates a
 * TMC cloud with a main app and an extension app that points to it. Both combo tests call metaData
 * first, because the helpers read the entity, relation, design, convert rule and DAP rows it
 * inserts.
 */
package kd.tmc.fcs.common.helper;

import static kd.tmc.fcs.common.helper.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.DataStore;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.tmc.fcs.common.model.DynamicParamBean;

/** The schedule helpers: combos of entities and operations, parameter definitions, apps, log links, SQL scripts. */
public class ScheduleHelperTest {
    /**
     * Main app under the TMC cloud, type 0, created again before every test.
     */
    private DynamicObject app;
    /**
     * Extension app, type 1; selecting it instead of app changes which operations the combo
     * offers.
     */
    private DynamicObject extApp;

    @Before
    public void setUp() {
        // Clears stored objects so that ids saved by an earlier test cannot reach the combo or app
        // lists.
        DataStore.clear();
        // The tables the tests fill by SQL are emptied as well, so every test sees only the rows
        // it inserts.
        for (String t : new String[] {"t_meta_entity", "t_meta_bizunitrelform", "t_meta_formdesign", "t_meta_entitydesign",
                "t_meta_entitydesign_l", "t_botp_convertrule", "t_meta_opbizruleset", "t_meta_opbizrulesetentry"}) {
            sql("DELETE FROM " + t);
        }
        DynamicObject tmc = saved("bos_devportal_bizcloud", "number", "TMC", "name", "财务云");
        app = saved("bos_devportal_bizapp", "number", "fcs", "name", "资金安全", "bizcloud", tmc, "type", "0");
        // masterid takes app's primary key, so app has to be saved first.
        extApp = saved("bos_devportal_bizapp", "number", "fcs_ext", "name", "资金安全扩展", "bizcloud", tmc, "type", "1",
                "masterid", app.getPkValue().toString());
    }

    /**
     * A fresh fcs_schedule_param view whose combos a helper fills and the test then reads back.
     */
    private static FormView paramForm() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("fcs_schedule_param");
        return FormView.open(param);
    }

    /**
     * Seeds tst_sched and tst_plain as entities of app, tst_push as a design of extApp with a
     * zh_CN name, three convert rules, and two DAP configs: tst_dap true and tst_plain false.
     */
    private void metaData() {
        String appId = app.getPkValue().toString();
        String extAppId = extApp.getPkValue().toString();
        sql("INSERT INTO t_meta_entity VALUES ('e1', 'tst_sched', 'audit'), ('e3', 'tst_plain', 'save')");
        sql("INSERT INTO t_meta_bizunitrelform VALUES ('r1', ?, 'e1'), ('r3', ?, 'e3')", appId, appId);
        sql("INSERT INTO t_meta_formdesign VALUES ('f1', 'tst_sched_f', 'e1')");
        sql("INSERT INTO t_meta_entitydesign VALUES ('d1', 'tst_sched', ?), ('d2', 'tst_push', ?)", appId, extAppId);
        sql("INSERT INTO t_meta_entitydesign_l VALUES ('l2', 'd2', 'tst_push', 'zh_CN', '下推测试单')");
        // Only c2 has tst_sched first under app; the operation test expects pushsave while app is
        // selected and not while extApp is, which matches this row.
        sql("INSERT INTO t_botp_convertrule VALUES ('c1', 'tst_push', 'tst_sched', ?, '1'), ('c2', 'tst_sched', 'tst_push', ?, '1'),"
                + " ('c3', 'tst_plain', 'tst_push', ?, '2')", extAppId, appId, appId);
        DynamicObject dapEntity = saved("bos_entityobject", "id", "tst_dap", "number", "tst_dap", "bizappid", app);
        saved("ai_dapconfig", "isdap", true, "billentity", dapEntity);
        // tst_plain is linked to app with only a save operation and a false DAP flag, and the
        // business combo leaves it out.
        saved("ai_dapconfig", "isdap", false, "billentity",
                saved("bos_entityobject", "id", "tst_plain", "number", "tst_plain", "bizappid", app));
    }

    /** The app's and its extension's entities that a schedule can run, DAP bills without a check. */
    @Test
    public void theBusinessComboOffersTheSchedulableEntitiesOfTheApps() {
        metaData();
        FormView view = paramForm();
        // Only app's id is passed, yet the expected items include tst_push, which is designed
        // under extApp, so the helper also reads the extension's entities.
        ScheduleBussinessOperateHelper.setBussinessComboItems(app.getPkValue().toString(), view);
        Map<String, String> expected = new HashMap<>();
        expected.put("tst_sched", "调度测试单");
        expected.put("tst_push", "下推测试单");
        // tst_dap has no relation or entity row and enters the combo only through its DAP config.
        expected.put("tst_dap", "DAP单");
        assertEquals(expected, items(view.<ComboEdit>getControl("bussiness").getComboItems()));
    }

    /** The operations a schedule can run on a form, push-and-save only for a convert source of the app. */
    @Test
    public void theOperationComboOffersTheSchedulableOperations() {
        metaData();
        FormView view = paramForm();
        // The helper reads the selected app from the bizapp field, so the field is set before each
        // call.
        view.getModel().setValue("bizapp", app.getPkValue());
        ScheduleBussinessOperateHelper.setOperateComboItems("tst_sched_f", view);
        Map<String, String> expected = new TreeMap<>();
        expected.put("audit", "审核");
        expected.put("pushsave", "下推并保存");
        expected.put("generatevoucher", "生成凭证");
        assertEquals(expected, new TreeMap<>(items(view.<ComboEdit>getControl("operatekey").getComboItems())));

        // With extApp selected, pushsave disappears while audit and generatevoucher stay.
        view.getModel().setValue("bizapp", extApp.getPkValue());
        ScheduleBussinessOperateHelper.setOperateComboItems("tst_sched_f", view);
        expected.remove("pushsave");
        assertEquals(expected, new TreeMap<>(items(view.<ComboEdit>getControl("operatekey").getComboItems())));

        // A DAP bill with no form design row offers only generatevoucher; comparing the toString
        // of the map also proves it is the single item.
        ScheduleBussinessOperateHelper.setOperateComboItems("tst_dap", view);
        assertEquals("{generatevoucher=生成凭证}", items(view.<ComboEdit>getControl("operatekey").getComboItems()).toString());
    }

    /** A job's parameter definition as the dialogs get it, through their JSON round trip. */
    @Test
    public void parameterDefinitionsBecomeBeansWithTheirComboValues() {
        // def's classname holds this job's primary key, and getParamList later filters on that
        // key.
        DynamicObject job = saved("sch_taskdefine", "number", "J1", "name", "作业", "classname", "kd.x.Task", "appid", "fcs");
        DynamicObject def = obj("fcs_schedule_param", "tasktype", "job", "classname", job);
        // Three rows: days is a required int, and two combo rows share the number mode with
        // different comboval JSON.
        row(def, "entryentity", "param", "days", "paramname", "天数", "paramtype", "int", "require", true, "paramval", "3");
        // The comboval keys are not sorted (z, a, m), so the combo check below can tell whether
        // their order is kept.
        row(def, "entryentity", "param", "mode", "paramname", "方式", "paramtype", "combo",
                "comboval", "{\"z\":\"末\",\"a\":\"首\",\"m\":\"中\"}");
        row(def, "entryentity", "param", "mode", "paramname", "方式2", "paramtype", "combo", "comboval", "{\"x\":\"X\"}");
        // A second, operation-type definition for app, tst_sched and audit, found later by the
        // operatekey filter.
        saved("fcs_schedule_param", "tasktype", "operation", "bizapp", app, "bussiness", "tst_sched", "operatekey", "audit");
        // def gets all three rows before it is saved, so the query sees every entry.
        SaveServiceHelper.save(new DynamicObject[] {def});

        // Filtering on the job's key returns exactly one bean, the job definition.
        List<DynamicParamBean> beans = ScheduleBussinessOperateHelper.getParamList(
                new QFilter("classname", "=", job.getPkValue()).toArray());
        assertEquals(1, beans.size());
        // Sends the bean through SerializationUtils and fastjson and back, so every field checked
        // below must survive the JSON form.
        DynamicParamBean bean = JSONObject.parseObject(SerializationUtils.toJsonString(beans.get(0)), DynamicParamBean.class);
        // A job definition has no app, and the app id comes back as an empty string, not null.
        assertEquals("", bean.getAppId());
        assertEquals(job.getPkValue().toString(), bean.getClassname());
        assertEquals(beans.get(0).getUniqueKey(), bean.getUniqueKey());
        String field = bean.getUniqueKey() + "mode";
        // This holds only if the unique key ends with a hyphen or is empty: for a key k- the field
        // is k-mode and the part after the last hyphen is mode.
        assertEquals("mode", field.substring(field.lastIndexOf('-') + 1));
        // All three rows keep their order, and the duplicate number is kept too.
        assertEquals(Arrays.asList("days", "mode", "mode"), Arrays.asList(bean.getParams().get(0).getNumber(),
                bean.getParams().get(1).getNumber(), bean.getParams().get(2).getNumber()));
        assertTrue(bean.getParams().get(0).isRequire());
        Map<String, JSONObject> combos = ScheduleBussinessOperateHelper.getParamComBoxMap(bean);
        assertEquals(1, combos.size());
        // Only one mode entry exists, and its keys are z, a, m, the first row's JSON in its own
        // order, so the first mode row is the one used.
        assertEquals(Arrays.asList("z", "a", "m"), Arrays.asList(combos.get("mode").keySet().toArray()));
        assertEquals("首", combos.get("mode").get("a"));
        // A bean without params gives an empty map instead of failing.
        assertTrue(ScheduleBussinessOperateHelper.getParamComBoxMap(new DynamicParamBean()).isEmpty());

        DynamicParamBean oper = ScheduleBussinessOperateHelper.getParamList(
                new QFilter("operatekey", "=", "audit").toArray()).get(0);
        assertEquals(app.getPkValue().toString(), oper.getAppId());
        assertEquals("tst_sched", oper.getBusiness());
        // An operation definition carries app id and business entity, and its params list is null,
        // not empty.
        assertEquals(null, oper.getParams());
        assertTrue(!oper.getUniqueKey().equals(bean.getUniqueKey()));
    }

    /** The apps a schedule may use: the TMC cloud's, cas of FI and tr of ESC. */
    @Test
    public void theAppsAreThoseOfTheTreasuryCloudsAndTwoOthers() {
        DynamicObject fi = saved("bos_devportal_bizcloud", "number", "FI", "name", "财务云");
        DynamicObject esc = saved("bos_devportal_bizcloud", "number", "ESC", "name", "供应链云");
        // The blank app name is a single space; the app counts in getApps but is left out of the
        // combo items.
        DynamicObject noName = saved("bos_devportal_bizapp", "number", "blank", "name", " ",
                "bizcloud", app.getDynamicObject("bizcloud"));
        DynamicObject cas = saved("bos_devportal_bizapp", "number", "cas", "name", "出纳", "bizcloud", fi);
        saved("bos_devportal_bizapp", "number", "gl", "name", "总账", "bizcloud", fi);
        DynamicObject tr = saved("bos_devportal_bizapp", "number", "tr", "name", "交易", "bizcloud", esc);
        // cas of FI and tr of ESC qualify, while gl of FI and cas of ESC do not, so the match
        // needs both the app number and its cloud.
        saved("bos_devportal_bizapp", "number", "cas", "name", "出纳", "bizcloud", esc);

        // Five ids: both TMC apps, the blank-named one, cas of FI and tr of ESC.
        assertEquals(new HashSet<>(Arrays.asList(app.getPkValue().toString(), extApp.getPkValue().toString(),
                noName.getPkValue().toString(), cas.getPkValue().toString(), tr.getPkValue().toString())),
                new HashSet<>(ScheduleTaskHelper.getApps()));
        Map<String, String> expected = new HashMap<>();
        expected.put("fcs", "资金安全");
        expected.put("fcs_ext", "资金安全扩展");
        expected.put("cas", "出纳");
        expected.put("tr", "交易");
        // Combo items are keyed by app number and omit the blank-named app.
        assertEquals(expected, items(ScheduleTaskHelper.getAppComboItems()));
        // getAppList has four entries, one fewer than getApps and as many as the combo.
        assertEquals(4, ScheduleTaskHelper.getAppList().size());
    }

    /** The insert scripts of an operation rule set, and files opened for download. */
    @Test
    public void theRuleSetScriptsAreGeneratedAndOpened() throws Exception {
        // s1 and s2 share the name O'K, with the quote doubled for SQL, but only s1 is on
        // tst_sched; s3 is on tst_sched under another name, so only s1 and its entry se1 may be
        // exported.
        sql("INSERT INTO t_meta_opbizruleset VALUES ('s1', 'O''K', '1', 'tst_sched'), ('s2', 'O''K', '1', 'tst_other'),"
                + " ('s3', 'other', '1', 'tst_sched')");
        sql("INSERT INTO t_meta_opbizrulesetentry VALUES ('se1', 's1', 'audit', 1), ('se2', 's2', 'save', 1),"
                + " ('se3', 's3', 'submit', 1)");
        StringBuilder meta = new StringBuilder();
        // The name is passed unquoted as O'K, and the builder writes it escaped again as O''K.
        GenSqlHelper.exportMetaSql(new PreInsDataScriptBuilder(), meta, "O'K", new HashSet<>(Arrays.asList("tst_sched")));
        // The entry insert comes before the rule set insert; each statement ends in CRLF followed
        // by two more CRLFs, and the entry row's FID is the parent s1.
        assertEquals("INSERT INTO T_META_OPBIZRULESETENTRY (FID,FOPERATIONKEY,FENTRYID,FSEQ) VALUES ('s1', 'audit', 'se1', 1);\r\n"
                + "\r\n\r\n"
                + "INSERT INTO T_META_OPBIZRULESET (FID,FOPBIZRULE,FENABLED,FOBJECTTYPEID) VALUES ('s1', 'O''K', '1', 'tst_sched');\r\n"
                + "\r\n\r\n", meta.toString());

        FormShowParameter param = new FormShowParameter();
        param.setFormId("fcs_schedule_param");
        FormView view = FormView.open(param);
        StringWriter xml = new StringWriter();
        xml.write("<文本/>");
        // Files sit under the key xml as a map from file name to a StringWriter holding the
        // content.
        HashMap<String, Object> files = new HashMap<>();
        files.put("rule.xml", xml);
        Map<String, Object> map = new HashMap<>();
        map.put("xml", files);
        GenSqlHelper.exportLongTextXml(view, map);
        GenSqlHelper.exportSql(view, meta.toString().getBytes("UTF-8"), "rule.sql");
        // Each export call adds one URL to the view in call order: the xml file first, then the
        // SQL file.
        assertEquals(2, view.getUrls().size());
        assertTrue(view.getUrls().get(0).endsWith("rule.xml"));
        // The Chinese text survives when read as UTF-8, so the xml is written in that encoding.
        assertEquals("<文本/>", read(view.getUrls().get(0)));
        assertEquals(meta.toString(), read(view.getUrls().get(1)));
    }

    /**
     * Reads a whole temp file by URL: the \A delimiter makes Scanner return all content as one
     * token, closing the stream with the scanner; an empty file would make next() throw.
     */
    private static String read(String url) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }
}
