/*
 * Tests snapshot reading and export: snapshots are saved directly through
 * SnapDataHelper.saveDataSet with hand-built column lists, then SnapExportExecutor in history mode
 * writes them to a workbook with one sheet per export entry. The helpers build plain, grouped,
 * combo, multi-combo and hidden columns, snap schemes with one data set, and export schemes whose
 * entries come in triples. Tests check the sheet layout, notes for disabled or missing snapshots,
 * failure when nothing can be written, and how SnapSchemeHelper.parseFilter turns scheme
 * parameters into filters.
 */
package kd.tmc.fcs.common.helper;

import static kd.tmc.fcs.common.helper.TestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.MulComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;

/** Report snapshots: their filters, headers and data, and their export to a workbook. */
public class SnapHelperTest {
    /**
     * One fixed time for saving and exporting, so the export finds today's snapshots and the date
     * strings in cells match.
     */
    private static final Date NOW = new Date();
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject form;

    @Before
    public void setUp() {
        DataStore.clear();
        org = saved("bos_org", "number", "O1", "name", "总部");
        cny = saved("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        form = saved("bos_formmeta", "id", "F1", "number", "tst_report", "name", "资金日报");
    }

    /**
     * Returns the same column so that a subclass can be set up in one expression and cast back.
     */
    private static ReportColumn col(ReportColumn c, String key, String type, String caption) {
        c.setFieldKey(key);
        c.setFieldType(type);
        c.setCaption(new LocaleString(caption));
        return c;
    }

    /**
     * Takes value and caption in turn, so (A, 暂存, B, 已提交) gives two items; an odd count would
     * index past the end.
     */
    private static List<ValueMapItem> comboItems(String... items) {
        List<ValueMapItem> list = new ArrayList<>();
        for (int i = 0; i < items.length; i += 2) {
            list.add(new ValueMapItem(null, items[i], new LocaleString(items[i + 1])));
        }
        return list;
    }

    /** A scheme and a snapshot of it saved now, with the given columns and one column a field of the rows. */
    private DynamicObject snap(String number, List<AbstractReportColumn> columns, String[] fields, Object[]... rows) {
        DynamicObject scheme = saved("fcs_snapscheme", "number", number, "name", number, "reportform", form, "org", org);
        // Every field is AnyType, so rows may mix strings, numbers, dates and booleans.
        Field[] f = new Field[fields.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(fields[i], DataType.AnyType);
        }
        DataSetBuilder builder = Algo.create("test").createDataSetBuilder(new RowMeta(f));
        Arrays.stream(rows).forEach(builder::append);
        // Stores the data set under the org and the scheme number; columns may be null, as the
        // broken snapshot below uses.
        SnapDataHelper.saveDataSet("tst_report", (Long) org.getPkValue(), number, builder.build(), columns);
        return scheme;
    }

    /**
     * Columns: billno, org, currency, group amt holding amount and qty, combo status, multi-combo
     * types, bizdate, hidden memo and checkbox flag.
     */
    private DynamicObject fullSnap(String number) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey("amt");
        group.setCaption(new LocaleString("金额信息"));
        ReportColumn amount = col(new ReportColumn(), "amount", "amount", "金额");
        amount.setCurrencyField("currency");
        group.getChildren().add(amount);
        group.getChildren().add(col(new ReportColumn(), "qty", "integer", "数量"));
        ComboReportColumn status = (ComboReportColumn) col(new ComboReportColumn(), "status", "combo", "状态");
        status.setComboItems(comboItems("A", "暂存", "B", "已提交"));
        MulComboReportColumn types = (MulComboReportColumn) col(new MulComboReportColumn(), "types", "mulcombo", "类型");
        types.setComboItems(comboItems("x", "甲", "y", "乙"));
        ReportColumn hidden = col(new ReportColumn(), "memo", "text", "备注");
        hidden.setHide(true);
        List<AbstractReportColumn> columns = Arrays.asList(col(new ReportColumn(), "billno", "text", "单号"),
                col(new ReportColumn(), "org", "basedata", "组织"), col(new ReportColumn(), "currency", "currency", "币别"),
                group, status, types, col(new ReportColumn(), "bizdate", "date", "日期"), hidden,
                col(new ReportColumn(), "flag", "checkbox", "标记"));
        // One row: amount 12.345 to show rounding, status B and types y,x to show caption lookup
        // and ordering.
        return snap(number, columns, new String[] {"billno", "org", "currency", "amount", "qty", "status", "types", "bizdate",
                "memo", "flag"}, new Object[] {"B001", org.getPkValue(), cny.getPkValue(), new BigDecimal("12.345"), 3L, "B",
                "y,x", NOW, "m", true});
    }

    private static DynamicObject exportScheme(String name, Object... entries) {
        DynamicObject scheme = obj("fcs_exportscheme", "name", name);
        // Entries come in triples of snap scheme, status and sheet name; a trailing partial triple
        // would index past the end.
        for (int i = 0; i < entries.length; i += 3) {
            // Each entry copies reportform from its scheme.
            row(scheme, "snapscheme_entry", "snapscheme", entries[i], "schemestatus", entries[i + 1], "exportname",
                    entries[i + 2], "reportform", ((DynamicObject) entries[i]).get("reportform"));
        }
        return scheme;
    }

    private static XSSFWorkbook export(DynamicObject scheme) throws Exception {
        // history mode reads the snapshots stored for NOW's date.
        String url = new SnapExportExecutor(scheme, "history", NOW).snapExport();
        // The file name must be the export scheme's name, an underscore, eight date digits, an
        // underscore, the time as two-digit h, m and s parts, and .xlsx.
        assertTrue(url, url.matches(".*name=" + scheme.getString("name") + "_\\d{8}_\\d\\dh\\d\\dm\\d\\ds\\.xlsx"));
        return new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    /**
     * Formatted text of each cell up to the last, null for a gap, and an empty list for a missing
     * row, so blank merged cells stay visible.
     */
    private static List<String> cells(Sheet sheet, int row) {
        List<String> list = new ArrayList<>();
        Row r = sheet.getRow(row);
        for (int i = 0; r != null && i < r.getLastCellNum(); i++) {
            Cell c = r.getCell(i);
            list.add(c == null ? null : new DataFormatter().formatCellValue(c));
        }
        return list;
    }

    /** One sheet a scheme, from its history snapshot; notes for a disabled or missing one. */
    @Test
    public void anExportWritesOneSheetASchemeFromItsSnapshot() throws Exception {
        // s2 and s3 have no snapshot; s2 is disabled with status 0, while s3 is enabled.
        DynamicObject s1 = fullSnap("S1");
        DynamicObject s2 = saved("fcs_snapscheme", "number", "S2", "reportform", form);
        DynamicObject s3 = saved("fcs_snapscheme", "number", "S3", "reportform", form);
        XSSFWorkbook book = export(exportScheme("日报", s1, "1", "一", s2, "0", "二", s3, "1", "三"));
        // Every entry gets a sheet, including the disabled and missing ones.
        assertEquals(3, book.getNumberOfSheets());
        Sheet sheet = book.getSheet("一");
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(SnapDataHelper.getDataSnap("tst_report", null, "S1", NOW)
                .getDate("createtime"));
        assertEquals("快照日期：" + created, cells(sheet, 0).get(0));
        // The date line is merged over A1:I1, nine columns, because memo is hidden and not
        // written.
        assertEquals("A1:I1", sheet.getMergedRegion(0).formatAsString());
        assertEquals(Arrays.asList("单号", "组织", "币别", "金额信息", null, "状态", "类型", "日期", "标记"), cells(sheet, 1));
        // The group caption spans D2:E2, and its child captions sit on the next row with blanks
        // beneath the other columns.
        assertEquals("D2:E2", sheet.getMergedRegion(1).formatAsString());
        assertEquals(Arrays.asList(null, null, null, "金额", "数量"), cells(sheet, 2));
        // Ids show as names, 12.345 rounds to 12.35, B shows as 已提交, and y,x shows as captions in
        // item order, each followed by a space; the date uses yyyy-MM-dd HH:mm:ss and the checkbox
        // shows true.
        assertEquals(Arrays.asList("B001", "总部", "人民币", "12.35", "3", "已提交", "甲 乙 ",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(NOW), "true"), cells(sheet, 3));
        assertEquals("快照方案已禁用。", cells(book.getSheet("二"), 0).get(0));
        assertEquals("未找到" + new SimpleDateFormat("yyyy-MM-dd").format(NOW) + "的数据快照。", cells(book.getSheet("三"), 0).get(0));
    }

    /** Each sheet shows its own scheme's snapshot, and a report of one column is written as well. */
    @Test
    public void aSheetTakesItsOwnSchemesHeadersAndMayHaveOneColumn() throws Exception {
        DynamicObject s1 = fullSnap("S1");
        // Waits briefly so that S4's snapshot is saved at a later moment than S1's.
        Thread.sleep(5);
        ReportColumnGroup group = new ReportColumnGroup();
        group.setFieldKey("g");
        group.setCaption(new LocaleString("单据"));
        group.getChildren().add(col(new ReportColumn(), "billno", "text", "单号"));
        // S4's only column is a group with one child, and the sheet's header row shows just the
        // group caption.
        DynamicObject s4 = snap("S4", Arrays.asList(group), new String[] {"billno"}, new Object[] {"B009"});
        XSSFWorkbook book = export(exportScheme("日报", s1, "1", "一", s4, "1", "四"));
        assertEquals(Arrays.asList("B001", "总部"), cells(book.getSheet("一"), 3).subList(0, 2));
        assertEquals(Arrays.asList("单据"), cells(book.getSheet("四"), 1));
        assertEquals(Arrays.asList("B009"), cells(book.getSheet("四"), 3));
    }

    /** An export fails when every scheme is disabled, every snapshot is missing, or every scheme fails. */
    @Test
    public void anExportWithNothingToWriteFails() throws Exception {
        DynamicObject s2 = saved("fcs_snapscheme", "number", "S2", "reportform", form);
        // S5 is saved with null columns and its snap_tag is then set to bad, so reading it back
        // fails.
        DynamicObject broken = snap("S5", null, new String[] {"billno"}, new Object[] {"B1"});
        SaveServiceHelper.save(new DynamicObject[] {set(SnapDataHelper.getDataSnap("tst_report", null, "S5", NOW), "snap_tag", "bad")});
        // Both entries use s2, which has no snapshot: status 0 on all gives the disabled message,
        // and 1 on all gives the not-found message.
        String[][] cases = {{"0", "导出失败，当前导出方案的所有快照方案都为禁用状态，无法生成数据快照。"},
                {"1", "导出失败，当前导出方案在指定快照日期未找到任何数据快照，请检查相关快照方案和后台调度。"}};
        for (String[] c : cases) {
            try {
                export(exportScheme("日报", s2, c[0], "二", s2, c[0], "二二"));
                fail();
            } catch (KDBizException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        try {
            export(exportScheme("日报", broken, "1", "五"));
            fail();
        } catch (KDBizException e) {
            // A failing scheme's error starts with its sheet name; the cause text after it is not
            // checked.
            assertTrue(e.getMessage(), e.getMessage().startsWith("五: 获取历史快照信息失败："));
        }
    }

    /** The scheme's parameters as filters: base data loaded, booleans parsed, the rest as entered. */
    @Test
    public void schemeParametersBecomeFilters() {
        DynamicObject scheme = obj("fcs_snapscheme", "number", "S1");
        row(scheme, "param_entry", "paramname", "org", "paramtype", "8",
                "basedatainfo", "{\"basedatavalue\":{\"number\":\"bos_org\",\"id\":\"" + org.getPkValue() + "\"}}");
        row(scheme, "param_entry", "paramname", "onlyaudit", "paramtype", "7", "paramvalue", "TRUE");
        row(scheme, "param_entry", "paramname", "withsub", "paramtype", "7", "paramvalue", "1");
        row(scheme, "param_entry", "paramname", "days", "paramtype", "1", "paramvalue", "30");
        // Four param rows give four filters in entry order.
        QFilter[] filters = SnapSchemeHelper.parseFilter(scheme.getDynamicObjectCollection("param_entry"));
        assertEquals(4, filters.length);
        assertEquals("org", filters[0].getProperty());
        // Type 8 loads the org object from basedatainfo, so the value is the saved org with its
        // name.
        assertEquals("总部", ((DynamicObject) filters[0].getValue()).getString("name"));
        // Type 7 gives true for TRUE but false for 1; type 1 keeps 30 as a string.
        assertEquals(Arrays.asList(true, false, "30"), Arrays.asList(filters[1].getValue(), filters[2].getValue(),
                filters[3].getValue()));
        // A null snapshot gives null headers, not an empty list.
        assertNull(SnapSchemeHelper.getHeaders("tst_report", null));
    }
}
