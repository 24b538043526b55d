/*
 * Tests SnapGenerateHelper and SnapExportExecutor by running TstReportDataPlugin over tst_fund
 * rows directly, with no client form. setUp clears the store, sets a fresh RequestContext, and
 * saves two orgs, two currencies, five funds and the filter scheme FS1, which limits org to O1.
 * Each test runs the report, then reads back the snapshot through SnapDataHelper and checks its
 * rows, headers or exported workbook. A missing scheme, a failing plugin or failing columns must
 * throw and leave no snapshot.
 */
package kd.tmc.fcs.common.helper;

import static kd.tmc.fcs.common.helper.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;

/** Report snapshots made by running the report (tst_report over tst_fund) without a client. */
public class SnapGenerateTest {
    /**
     * The helpers receive the plugin by class name, so tests pass this string or a subclass's
     * name.
     */
    private static final String PLUGIN = TstReportDataPlugin.class.getName();
    private DynamicObject org;
    private DynamicObject cny;

    @Before
    public void setUp() {
        DataStore.clear();
        // Each test gets a new context; the first test sets its org id before running.
        RequestContext.set(new RequestContext());
        org = saved("bos_org", "number", "O1", "name", "总部");
        DynamicObject org2 = saved("bos_org", "number", "O2", "name", "分部");
        cny = saved("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        DynamicObject usd = saved("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2);
        fund("F001", org, cny, "12.345", "C");
        fund("F002", org, cny, "5", "A");
        fund("F003", org2, cny, "7", "C");
        fund("F004", org, usd, "9", "C");
        // With all filters of the first test, only F001 passes: F002 has status A, F003 is under
        // O2, F004 is in USD and X005 lacks F00.
        fund("X005", org, cny, "3", "C");
        // FS1 is a common scheme whose org value is O1's id in a one-element array.
        saved("bos_filterscheme", "id", "FS1", "name", "本部", "formid", "tst_report",
                "filterscheme", "{\"_Type_\":\"common\",\"org\":[\"" + org.getPkValue() + "\"]}");
    }

    private void fund(String billno, DynamicObject o, DynamicObject currency, String amount, String status) {
        saved("tst_fund", "billno", billno, "org", o, "currency", currency, "amount", new BigDecimal(amount), "status", status);
    }

    /**
     * Collects the billno of each row in the data set's order.
     */
    private static List<String> billnos(DataSet ds) {
        List<String> list = new ArrayList<>();
        ds.forEach(r -> list.add(r.getString("billno")));
        return list;
    }

    /** The scheme's org and the custom filters reach the query; the snapshot keeps the rows and the columns as made. */
    @Test
    public void aReportRunsWithItsSchemeAndFiltersAndItsSnapshotIsSaved() throws Throwable {
        RequestContext.get().setOrgId((Long) org.getPkValue());
        // The plugin name has a leading space and still loads, so the helper trims it.
        DataSet ds = SnapGenerateHelper.snapGenerate(" " + PLUGIN, "tst_report", "FS1",
                new QFilter[] {new QFilter("currency", "=", cny), new QFilter("keyword", "=", "F00")}, "S1");
        assertEquals(Arrays.asList("F001"), billnos(ds));
        // The snapshot S1 is found under the context's org and today's date.
        DynamicObject snap = SnapDataHelper.getDataSnap("tst_report", (Long) org.getPkValue(), "S1", new Date());
        List<String> names = new ArrayList<>();
        SnapSchemeHelper.getHeaders("tst_report", snap).forEach(h -> names.add(h.getName()));
        // Four headers here against five in the actual export below, where onlyaudit is false.
        assertEquals(Arrays.asList("单号", "组织", "币别", "金额"), names);
    }

    /** Boolean fields start at their default, others empty, then the scheme's values; a missing scheme stops the run. */
    @Test
    public void theQueryParameterStartsFromTheDefaultsAndTheScheme() throws Throwable {
        // Builds the parameter without running the report, from FS1 and the tst_report entity
        // type.
        ReportQueryParam param = SnapGenerateHelper.getBaseReportQueryParam("tst_report", "FS1",
                EntityMetadataCache.getDataEntityType("tst_report"));
        // onlyaudit starts at true, keyword stays null and org comes from FS1 as a string id.
        assertEquals(Arrays.asList(true, null, String.valueOf(org.getPkValue())), Arrays.asList(
                param.getFilter().getValue("onlyaudit"), param.getFilter().getValue("keyword"), param.getFilter().getValue("org")));
        Map<String, Object> custom = new HashMap<>();
        custom.put("formid", "tst_report");
        custom.put("appid", "tst");
        // The custom parameter carries formid and appid and nothing else.
        assertEquals(custom, param.getCustomParam());
        try {
            // FS9 does not exist, so the run stops with a business exception before any snapshot
            // is written.
            SnapGenerateHelper.snapGenerate(PLUGIN, "tst_report", "FS9", new QFilter[0], "S1");
            fail();
        } catch (KDBizException e) {
            assertEquals("没有可用的查询方案。", e.getMessage());
        }
        // A null org still finds a saved snapshot in the export test, so null here means that
        // nothing was written.
        assertNull(SnapDataHelper.getDataSnap("tst_report", null, "S1", new Date()));
        // columns that fail stop the run: no snapshot is saved without them
        try {
            SnapGenerateHelper.snapGenerate(NoColumns.class.getName(), "tst_report", "FS1", new QFilter[0], "S2");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("no columns", e.getMessage());
        }
        assertNull(SnapDataHelper.getDataSnap("tst_report", null, "S2", new Date()));
    }

    /**
     * getColumns throws, so a run with this plugin must fail and save no snapshot.
     */
    public static class NoColumns extends TstReportDataPlugin {
        @Override
        public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
            throw new IllegalStateException("no columns");
        }
    }

    /** An "actual" export: the scheme's parameters (base data, text, boolean) run the report now, and it is saved. */
    @Test
    public void anActualExportRunsTheReportWithTheSchemesParameters() throws Exception {
        DynamicObject form = saved("bos_formmeta", "id", "F1", "number", "tst_report", "name", "资金日报");
        // Snap scheme S1 on form F1 with FS1 and the test plugin; its param rows supply the run's
        // filter values.
        DynamicObject scheme = obj("fcs_snapscheme", "number", "S1", "name", "日报", "reportform", form, "queryscheme", "FS1",
                "plugin", PLUGIN);
        row(scheme, "param_entry", "paramname", "currency", "paramtype", "8",
                "basedatainfo", "{\"basedatavalue\":{\"number\":\"bd_currency\",\"id\":\"" + cny.getPkValue() + "\"}}");
        row(scheme, "param_entry", "paramname", "keyword", "paramtype", "0", "paramvalue", "F00");
        // onlyaudit false is what lets F002, status A, into the sheet.
        row(scheme, "param_entry", "paramname", "onlyaudit", "paramtype", "7", "paramvalue", "false");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        DynamicObject export = obj("fcs_exportscheme", "name", "日报");
        row(export, "snapscheme_entry", "snapscheme", scheme, "schemestatus", "1", "exportname", "一", "reportform", form);
        // actual mode runs the report now rather than reading a stored snapshot, and the run still
        // saves one.
        String url = new SnapExportExecutor(export, "actual", new Date()).snapExport();
        // The sheet is named by the entry's exportname.
        XSSFSheet sheet = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheet("一");
        // Headers are on row 1 and data starts at row 2.
        assertEquals(Arrays.asList("单号", "组织", "币别", "金额", "状态"), cells(sheet.getRow(1)));
        // 12.345 shows as 12.35 under CNY's amount precision 2, and status C shows as its caption.
        assertEquals(Arrays.asList("F001", "总部", "人民币", "12.35", "已审核"), cells(sheet.getRow(2)));
        assertEquals(Arrays.asList("F002", "总部", "人民币", "5.00", "暂存"), cells(sheet.getRow(3)));
        // No fourth data line: F003, F004 and X005 stay out through org, currency and keyword.
        assertNull(sheet.getRow(4));
        assertNotNull(SnapDataHelper.getDataSnap("tst_report", null, "S1", new Date()));
        // Points the scheme at a class that does not exist and saves it, so the next export fails.
        SaveServiceHelper.save(new DynamicObject[] {set(scheme, "plugin", "kd.tmc.NoSuchPlugin")});
        try {
            new SnapExportExecutor(export, "actual", new Date()).snapExport();
            fail();
        } catch (KDBizException e) {
            // The message starts with the sheet's export name and ends with a newline.
            assertEquals("一: 获取实时快照信息失败：kd.tmc.NoSuchPlugin。\n", e.getMessage());
        }
    }

    /**
     * Formats each present cell of the row as its displayed text.
     */
    private static List<String> cells(Row row) {
        List<String> list = new ArrayList<>();
        row.forEach(c -> list.add(new DataFormatter().formatCellValue(c)));
        return list;
    }
}
