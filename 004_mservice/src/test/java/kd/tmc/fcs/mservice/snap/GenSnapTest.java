/*
 * Checks snapshot generation for the tst_report report. setUp seeds two orgs, a currency, the
 * report form, a filter scheme FS1 limited to the first org, and three tst_fund rows. scheme(...)
 * saves fcs_snapscheme rows that name a plugin class and carry three parameters. Each test runs
 * GenSnapScheduleTask or GenSnapService.genSnap, then reads the results back through
 * SnapSchemeHelper, SnapDataHelper and fcs_snaplog.
 */
package kd.tmc.fcs.mservice.snap;

import static kd.tmc.fcs.mservice.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.host.Scheduler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fcs.common.helper.SnapSchemeHelper;
import kd.tmc.fcs.mservice.snap.task.GenSnapScheduleTask;

/** Snapshots of a report (tst_report over tst_fund) made by the snapshot schemes. */
public class GenSnapTest {
    private DynamicObject org;
    private DynamicObject org2;
    private DynamicObject cny;
    private DynamicObject form;

    @Before
    public void setUp() {
        // Clears the store and installs a fresh RequestContext so that org ids and saved rows do
        // not carry over between tests.
        DataStore.clear();
        RequestContext.set(new RequestContext());
        org = obj("bos_org", "number", "O1", "name", "总部");
        org2 = obj("bos_org", "number", "O2", "name", "分部");
        cny = obj("bd_currency", "number", "CNY", "name", "人民币");
        form = obj("bos_formmeta", "id", "F1", "number", "tst_report", "name", "资金日报");
        obj("bos_filterscheme", "id", "FS1", "name", "本部", "formid", "tst_report",
                "filterscheme", "{\"org\":[\"" + org.getPkValue() + "\"]}");
        // Only F001 both starts with the keyword F00 and has status C, which is why the snapshot
        // of S1 is expected to hold F001 alone.
        for (String[] f : new String[][] {{"F001", "C"}, {"F002", "A"}, {"X003", "C"}}) {
            obj("tst_fund", "billno", f[0], "org", org, "currency", cny, "amount", BigDecimal.ONE, "status", f[1]);
        }
    }

    /**
     * The values are name and value pairs; an odd count would make values[i + 1] go out of bounds.
     */
    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return save(obj);
    }

    /** A snapshot scheme of tst_report with a base data, a text and a boolean parameter. */
    private DynamicObject scheme(String number, DynamicObject schemeOrg, String plugin, String enable) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("fcs_snapscheme");
        Object[] values = {"number", number, "name", "方案" + number, "org", schemeOrg, "reportform", form, "queryscheme", "FS1",
            "plugin", plugin, "enable", enable};
        for (int i = 0; i < values.length; i += 2) {
            scheme.set((String) values[i], values[i + 1]);
        }
        // Each parameter is a name, a type code and a value; the type codes are stored as strings
        // as they stand, and basedatainfo is set on every row, including the text and boolean
        // rows.
        String[][] params = {{"currency", "8", null}, {"keyword", "0", "F00"}, {"onlyaudit", "7", "true"}};
        for (String[] p : params) {
            DynamicObject row = scheme.getDynamicObjectCollection("param_entry").addNew();
            row.set("paramname", p[0]);
            row.set("paramtype", p[1]);
            row.set("paramvalue", p[2]);
            row.set("basedatainfo", "{\"basedatavalue\":{\"number\":\"bd_currency\",\"id\":\"" + cny.getPkValue() + "\"}}");
        }
        return save(scheme);
    }

    private static List<String> billnos(Long schemeId) {
        List<String> list = new ArrayList<>();
        // Reads the history snapshot of the scheme for the current date and keeps only each row's
        // billno.
        SnapSchemeHelper.getDataBySnapScheme(schemeId, "history", new Date()).forEach(r -> list.add(r.getString("billno")));
        return list;
    }

    /** Every enabled scheme runs its report under its org (the caller's org stays) and is saved; the failing one is named. */
    @Test
    public void theTaskSnapsEveryEnabledSchemeAndNamesTheFailingOnes() {
        // S1 runs under the second org, S2 names a plugin class that does not exist, and S3 is
        // disabled with enable set to 0.
        DynamicObject s1 = scheme("S1", org2, TstReportDataPlugin.class.getName(), "1");
        scheme("S2", org, "kd.tmc.NoSuchPlugin", "1");
        scheme("S3", org, TstReportDataPlugin.class.getName(), "0");
        // Captured so it can be shown that running each scheme under its own org leaves the
        // caller's org unchanged afterwards.
        long orgId = RequestContext.get().getOrgId();
        try {
            Scheduler.runTask(GenSnapScheduleTask.class.getName(), null);
            fail();
        } catch (KDBizException e) {
            // The task throws once, after all enabled schemes have run, naming S2; S1's snapshot
            // is still saved.
            assertEquals("方案S2报表生成快照错误，错误信息：生成快照数据失败，失败原因：kd.tmc.NoSuchPlugin。。\n", e.getMessage());
        }
        assertEquals(orgId, RequestContext.get().getOrgId());
        assertEquals(Arrays.asList("F001"), billnos((Long) s1.getPkValue()));
        assertNotNull(SnapDataHelper.getDataSnap("tst_report", (Long) org2.getPkValue(), "S1", new Date()));
        assertNull(SnapDataHelper.getDataSnap("tst_report", null, "S3", new Date()));
        // Ordered by scheme number; S3 leaves no log, so there are two rows, and S1's has type
        // schedule and an empty exception.
        DynamicObject[] logs = BusinessDataServiceHelper.load("fcs_snaplog", "snapscheme,type,exception", null, "snapscheme.number");
        assertEquals(2, logs.length);
        assertEquals(Arrays.asList("S1", "schedule", ""), Arrays.asList(logs[0].getDynamicObject("snapscheme").getString("number"),
                logs[0].getString("type"), logs[0].get("exception")));
    }

    /** A failing generation leaves a log row with its stack trace (the first 255 characters, and all of it in the tag). */
    @Test
    public void aFailingGenerationIsLoggedWithItsTrace() {
        DynamicObject s2 = scheme("S2", org, "kd.tmc.NoSuchPlugin", "1");
        try {
            // A manual run of the failing scheme throws straight away with the plugin class name
            // in the message.
            new GenSnapService().genSnap(s2, "manual");
            fail();
        } catch (KDBizException e) {
            assertEquals("生成快照数据失败，失败原因：kd.tmc.NoSuchPlugin。", e.getMessage());
        }
        DynamicObject log = BusinessDataServiceHelper.load("fcs_snaplog", "report,type,exception,exception_tag,costtime", null)[0];
        String trace = log.getString("exception_tag");
        assertTrue(trace, trace.length() > 255 && trace.contains("TypesContainer"));
        // The exception column holds the first 255 characters of the trace stored in full in
        // exception_tag.
        assertEquals(Arrays.asList(trace.substring(0, 255), "manual", "tst_report"),
                Arrays.asList(log.getString("exception"), log.getString("type"), log.getDynamicObject("report").getString("number")));
    }
}
