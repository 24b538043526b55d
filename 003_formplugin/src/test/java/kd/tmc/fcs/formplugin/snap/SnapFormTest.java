/*
 * Drives the snapshot forms through the test host as a user would: the snapshot scheme editor and
 * its default-value popup, the schedule form, the scheme list, the export scheme with its export
 * dialog, and the snapshot data list. setUp first calls reset(). It then makes org O1 the
 * request's org and saves report F1 (number tst_report). It saves four filter schemes: one created
 * by the current user, one shared, one with neither, and one shared scheme of another form. Last
 * it saves the enabled scheme S1 on F1 with FS1 as its query scheme. Each test reads the views'
 * models, messages, child views and downloads, and builds any further records through the
 * FormTestData helpers.
 */
package kd.tmc.fcs.formplugin.snap;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.SnapDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** The snapshot forms, opened through the host and used as a user would. */
public class SnapFormTest {
    /**
     * The org saved in setUp; snapshots are saved and looked up by its primary key.
     */
    private DynamicObject org;
    /**
     * Report form F1, whose number tst_report is what the filter schemes' formid and the snapshot
     * lookups match.
     */
    private DynamicObject form;
    /**
     * Enabled scheme S1 on F1 with query scheme FS1 and comment 每日; the list, export and snapshot
     * tests build on it.
     */
    private DynamicObject s1;

    @Before
    public void setUp() {
        reset();
        org = saved("bos_org", "number", "O1", "name", "总部");
        // The list test expects only the schemes of this org, so S3 under O2 is not shown there.
        RequestContext.get().setOrgId((Long) org.getPkValue());
        form = saved("bos_formmeta", "id", "F1", "number", "tst_report", "name", "资金日报", "inheritpath", "0a1b,a4312e19000000ac");
        // FS1 has the current user as creator, FS2 is shared and FS3 has neither. The scheme
        // editor offers only FS1 and FS2, while the schedule lists all three.
        saved("bos_filterscheme", "id", "FS1", "name", "我的", "formid", "tst_report", "creator", RequestContext.get().getCurrUserId());
        saved("bos_filterscheme", "id", "FS2", "name", "共享", "formid", "tst_report", "shared", true);
        saved("bos_filterscheme", "id", "FS3", "name", "他人", "formid", "tst_report");
        // FS4 is shared but belongs to tst_other, so no test expects it among the offered schemes.
        saved("bos_filterscheme", "id", "FS4", "name", "别表", "formid", "tst_other", "shared", true);
        s1 = saved("fcs_snapscheme", "number", "S1", "name", "日报", "comment", "每日", "org", org, "reportform", form,
                "queryscheme", "FS1", "enable", "1");
    }

    /**
     * Collects the primary key of every row of the billlistap list control, in list order, so it
     * can be compared with Arrays.asList.
     */
    private static List<Object> rows(ListView list) {
        return ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    /** The report first, then the user's and the shared schemes of it; the report's data plug-in; the parameter rows checked on save. */
    @Test
    public void aSchemeTakesItsReportQuerySchemeAndCheckedParameters() {
        FormView view = open("fcs_snapscheme");
        // Opening the query scheme F7 before a report is chosen returns no view and leaves the
        // message read at index 0 below.
        assertNull(view.openF7("queryscheme", -1));
        assertEquals(Arrays.asList("请先选择报表。"), view.getMessages());
        assertEquals("报表列表", view.openF7("reportform", -1).getFormShowParameter().getCaption());
        // FS3 is set before the report, and choosing the report then clears it.
        view.setValue("queryscheme", "FS3");
        view.setValue("reportform", "F1");
        assertNull(view.getModel().getValue("queryscheme"));
        // Choosing the report fills the plugin field with the report's data plug-in class name.
        assertEquals("tst.report.FundDailyDataPlugin", view.getModel().getValue("plugin"));
        assertEquals(Arrays.asList("FS1", "FS2"), rows((ListView) view.openF7("queryscheme", -1)));

        view.setValue("number", "S2");
        // Each pass adds a row with name keyword and type 0. It saves before the default value is
        // filled, so each of these saves fails on the required fields. The second row repeats
        // keyword, which makes the final save fail as a duplicate.
        for (int i = 0; i < 2; i++) {
            view.getModel().createNewEntryRow("param_entry");
            view.setValue("paramname", "keyword", i);
            view.setValue("paramtype", "0", i);
            view.invokeOperation("save");
            view.setValue("paramvalue", "F0", i);
        }
        view.invokeOperation("save");
        // subList(1, 4) skips the F7 message at index 0 and takes the three save messages.
        // distinct() folds the repeated required-field message, leaving two.
        assertEquals(Arrays.asList("保存失败。参数名称、参数类型、默认值为必录项，如果不设置参数，请将分录行删除。", "保存失败。参数名称keyword重复，请修改。"),
                view.getMessages().subList(1, 4).stream().distinct().collect(Collectors.toList()));
        // Renaming the second row removes the duplicate, so the save now succeeds.
        view.setValue("paramname", "onlyaudit", 1);
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    /** A parameter's default value is edited in a popup by its type; base data keep their type and record. */
    @Test
    public void aDefaultValueIsEditedInItsPopup() {
        // Form meta BD1 is the base data type picked in the second row's popup, and cny is the
        // record picked under it.
        saved("bos_formmeta", "id", "BD1", "number", "bd_currency", "name", "币别");
        DynamicObject cny = saved("bd_currency", "number", "CNY", "name", "人民币");
        FormView view = open("fcs_snapscheme");
        view.getModel().createNewEntryRow("param_entry");
        // Clicking before a type is set only gives the 请先选择参数类型。 message checked below.
        view.click("paramvalue");
        view.setValue("paramtype", "7", 0);
        // With type 7 the popup shows booleantype, starting at 0.
        view.click("paramvalue");
        FormView popup = view.getChild("fcs_scheme_params");
        assertEquals(Arrays.asList("请先选择参数类型。", "0", true), Arrays.asList(view.getMessages().get(0),
                popup.getModel().getValue("booleantype"), popup.isVisible("booleantype")));
        popup.setValue("booleantype", "1");
        popup.click("confirm");
        // Confirming with booleantype 1 writes the string true into the row.
        assertEquals("true", view.getModel().getValue("paramvalue", 0));
        view.setValue("paramtype", "6", 0);
        // Changing the type clears the value already in the row.
        assertEquals("", view.getModel().getValue("paramvalue", 0));
        view.click("paramvalue");
        popup = view.getChild("fcs_scheme_params");
        // 3725 seconds is 1×3600 + 2×60 + 5, which the popup writes back as 01:02:05.
        popup.setValue("timetype", 3725);
        popup.click("confirm");
        assertEquals("01:02:05", view.getModel().getValue("paramvalue", 0));
        view.setValue("paramtype", "0", 0);
        view.setValue("paramvalue", "x", 0);
        view.click("paramvalue");
        popup = view.getChild("fcs_scheme_params");
        // An empty text confirmed in the popup replaces x with the empty string.
        popup.setValue("texttype", "");
        popup.click("confirm");
        assertEquals("", view.getModel().getValue("paramvalue", 0));

        view.getModel().createNewEntryRow("param_entry");
        view.setValue("paramtype", "8", 1);
        view.click("paramvalue");
        popup = view.getChild("fcs_scheme_params");
        // The base data value F7 opens nothing until a base data type is set.
        assertNull(popup.openF7("basedatavalue", -1));
        popup.setValue("basedatatype", "BD1");
        popup.setValue("basedatavalue", cny.getPkValue());
        popup.click("confirm");
        // The expected basedatainfo holds number and id for both the type (bos_formmeta BD1) and
        // the record (bd_currency and cny's key). The row itself shows the record's name. The JSON
        // is compared parsed, so key order does not matter.
        String info = "{\"basedatatype\":{\"number\":\"bos_formmeta\",\"id\":\"BD1\"},\"basedatavalue\":{\"number\":\"bd_currency\",\"id\":"
                + cny.getPkValue() + "}}";
        assertEquals(Arrays.asList("人民币", JSON.parseObject(info)), Arrays.asList(view.getModel().getValue("paramvalue", 1),
                JSON.parseObject((String) view.getModel().getValue("basedatainfo", 1))));
        // Reopening the popup loads the stored record back into basedatavalue.
        view.click("paramvalue");
        popup = view.getChild("fcs_scheme_params");
        assertEquals("人民币", ((DynamicObject) popup.getModel().getValue("basedatavalue")).getString("name"));
        popup.click("cancel");
        // Clearing the value drops only the record's id from basedatainfo and keeps the type and
        // the record's number.
        view.setValue("paramvalue", "", 1);
        assertEquals(JSON.parseObject(info.replace(",\"id\":" + cny.getPkValue(), "")),
                JSON.parseObject((String) view.getModel().getValue("basedatainfo", 1)));
    }

    /** A report's schemes to choose from (none once it is cleared), and its kind. */
    @Test
    public void aScheduleOffersTheReportsSchemes() {
        FormView view = open("fcs_snapschedule");
        // A query parameter set before the report is cleared when the report changes.
        view.setValue("queryparam", "{\"org\":1}");
        view.setValue("reportform", "F1");
        // The reporttype assertion reads qing for report F1.
        assertEquals(Arrays.asList("qing", ""), Arrays.asList(view.getModel().getValue("reporttype"), view.getModel().getValue("queryparam")));
        // The combo offers every scheme whose formid is tst_report, including FS3, which the
        // editor's F7 leaves out. FS4 of the other form is not offered.
        assertEquals(Arrays.asList("FS1:我的", "FS2:共享", "FS3:他人"), ((ComboEdit) view.getControl("queryitem")).getComboItems().stream()
                .map(i -> i.getValue() + ":" + i.getCaption().getLocaleValue()).collect(Collectors.toList()));
        // Clearing the report empties the combo.
        view.setValue("reportform", null);
        assertTrue(((ComboEdit) view.getControl("queryitem")).getComboItems().isEmpty());
    }

    /** The rows of the test report: the orgs. */
    public static class OrgRows extends AbstractReportListDataPlugin {
        /**
         * Queries the number of every bos_org with no filter and no order. S1 takes this class as
         * its plug-in so that its snapshot can be built.
         */
        @Override
        public DataSet query(ReportQueryParam param, Object selectedObj) {
            return QueryServiceHelper.queryDataSet("t", "bos_org", "number", null, null);
        }
    }

    /** The list opens on the user's org; gensnap snaps the ticked schemes and names the failing ones; enabling and disabling keeps the export rows in step. */
    @Test
    public void theSchemeListKeepsTheExportRowsInStep() {
        // Points S1 at OrgRows so that gensnap succeeds for it.
        save(set(s1, "plugin", OrgRows.class.getName()));
        // S2's plug-in name does not resolve to a class, and the gensnap message below quotes it
        // as the failure reason.
        DynamicObject s2 = saved("fcs_snapscheme", "number", "S2", "name", "周报", "org", org, "enable", "1", "reportform", form,
                "queryscheme", "FS1", "plugin", "kd.tmc.NoSuchPlugin");
        // S3 belongs to org O2, so the list, which opens on O1, leaves it out.
        saved("fcs_snapscheme", "number", "S3", "org", saved("bos_org", "number", "O2"), "enable", "1");
        // Export scheme with both S1 and S2 enabled; the disable and enable steps below are
        // checked against its row statuses.
        DynamicObject export = obj("fcs_exportscheme", "name", "组合");
        row(export, "snapscheme_entry", "snapscheme", s1, "schemestatus", "1");
        row(export, "snapscheme_entry", "snapscheme", s2, "schemestatus", "1");
        save(export);
        ListView list = list("fcs_snapscheme");
        assertEquals(Arrays.asList(s1.getPkValue(), s2.getPkValue()), rows(list));
        // gensnap with no rows ticked fails outright.
        assertFalse(list.invokeOperation("gensnap").isSuccess());
        list.select(s1.getPkValue(), s2.getPkValue());
        list.clickItem("gensnap");
        // Only S2 fails. The message names the scheme by its name 周报 and ends with a newline.
        assertEquals(Arrays.asList("周报报表生成快照错误，错误信息：生成快照数据失败，失败原因：kd.tmc.NoSuchPlugin。\n"), list.getMessages());
        // S1's snapshot is stored under the report number, the org and the scheme number for the
        // current date.
        assertNotNull(SnapDataHelper.getDataSnap("tst_report", (Long) org.getPkValue(), "S1", new Date()));
        // Both ticked schemes leave a manual log, the failing one included, so the count is 2.
        assertEquals(2, QueryServiceHelper.query("fcs_snaplog", "id", new QFilter("type", "=", "manual").toArray()).size());
        list.select(s1.getPkValue());
        list.clickItem("disable");
        // Disabling S1 alone sets only its export row to 0, and the rows keep their order.
        assertEquals(Arrays.asList("0", "1"), statuses(export));
        list.select(s1.getPkValue(), s2.getPkValue());
        list.clickItem("disable");
        assertEquals(Arrays.asList("0", "0"), statuses(export));
        list.clickItem("enable");
        assertEquals(Arrays.asList("1", "1"), statuses(export));
    }

    /**
     * Reloads the export scheme so that statuses written by list operations are seen, then reads
     * schemestatus in row order.
     */
    private static List<String> statuses(DynamicObject export) {
        return load(export).getDynamicObjectCollection("snapscheme_entry").stream().map(r -> r.getString("schemestatus"))
                .collect(Collectors.toList());
    }

    /** A chosen scheme fills its row; the rows are checked on save. */
    @Test
    public void anExportSchemeCopiesItsSchemesAndChecksThemOnSave() {
        FormView view = open("fcs_exportscheme");
        // The notice label states the rule that several snapshots export as one Excel file with
        // several sheets.
        assertEquals("温馨提示：多个报表快照将按1份Excel文件多个Sheet页导出。", ((Label) view.getControl("notice")).getText());
        view.setValue("name", "组合");
        // Saving with no rows gives the first of the three messages checked below.
        view.invokeOperation("save");
        view.getModel().createNewEntryRow("snapscheme_entry");
        // A row with no scheme gives the second message.
        view.invokeOperation("save");
        // Choosing the scheme copies its number, report, query scheme, comment (into cmnt), status
        // 1 and name (into exportname) into the row.
        view.setValue("snapscheme", s1.getPkValue(), 0);
        DynamicObject row = view.getModel().getEntryEntity("snapscheme_entry").get(0);
        assertEquals(Arrays.asList("S1", "F1", "FS1", "每日", "1", "日报"), Arrays.asList(row.getString("snapschemenumber"),
                row.getDynamicObject("reportform").getPkValue(), row.getDynamicObject("queryscheme").getPkValue(),
                row.getString("cmnt"), row.getString("schemestatus"), row.getString("exportname")));
        view.getModel().createNewEntryRow("snapscheme_entry");
        // A second row with the same scheme gives the duplicate message on save.
        view.setValue("snapscheme", s1.getPkValue(), 1);
        view.invokeOperation("save");
        assertEquals(Arrays.asList("保存失败，“快照方案组合”分录至少需有一行数据。", "保存失败，快照方案为必录项，如果不设置，请将分录行删除。",
                "保存失败，快照方案S1重复，请修改。"), view.getMessages());
        // Deleting the duplicate row lets the save succeed.
        view.getModel().deleteEntryRow("snapscheme_entry", 1);
        assertTrue(view.invokeOperation("save").isSuccess());
    }

    /** Export asks for the kind and date, then downloads one sheet a scheme (a disabled export scheme does nothing). */
    @Test
    public void anExportAsksForTheDateAndDownloadsTheWorkbook() throws Exception {
        // Saves a snapshot for S1 under org with one column billno and one row F001; the workbook
        // check at the end reads it back.
        ReportColumn col = new ReportColumn();
        col.setFieldKey("billno");
        col.setCaption(new LocaleString("单号"));
        DataSetBuilder b = Algo.create("t").createDataSetBuilder(new RowMeta(new Field[] {new Field("billno", DataType.StringType)}));
        b.append(new Object[] {"F001"});
        SnapDataHelper.saveDataSet("tst_report", (Long) org.getPkValue(), "S1", b.build(), Arrays.<AbstractReportColumn>asList(col));
        DynamicObject export = obj("fcs_exportscheme", "name", "组合", "org", org);
        row(export, "snapscheme_entry", "snapscheme", s1, "schemestatus", "1", "exportname", "日报", "reportform", form);
        save(export);
        // Disabled export scheme; exporting it must open nothing.
        DynamicObject off = saved("fcs_exportscheme", "name", "停用", "org", org, "enable", "0");
        ListView list = list("fcs_exportscheme");
        // exportsnap with nothing selected, and then with only the disabled scheme, opens no
        // child, as the assertion below checks.
        list.clickItem("exportsnap");
        list.select(off.getPkValue());
        list.clickItem("exportsnap");
        assertTrue(list.getChildren().isEmpty());

        list.select(export.getPkValue());
        list.clickItem("exportsnap");
        FormView params = list.getChild("fcs_exoprt_params");
        Date today = DateUtils.getCurrentDate();
        // The dialog starts with the date DateUtils.getLastDay(today, 1) returns. Choosing actual
        // sets today, and history leaves the date editable.
        assertEquals(DateUtils.getLastDay(today, 1), params.getModel().getValue("date"));
        params.setValue("getdatatype", "actual");
        assertEquals(today, params.getModel().getValue("date"));
        params.setValue("getdatatype", "history");
        params.setValue("date", null);
        // Confirming with no date keeps the dialog open; a date is required.
        params.invokeOperation("confirm");
        assertFalse(params.isClosed());
        params.setValue("date", today);
        params.invokeOperation("confirm");
        assertTrue(params.isClosed());
        // The first download is a key in the temp file cache. The workbook has a sheet named by
        // the row's exportname, and its first data value is at row index 2, column 0.
        XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(list.getDownloads().get(0)));
        assertEquals("F001", new DataFormatter().formatCellValue(book.getSheet("日报").getRow(2).getCell(0)));
    }

    /** The list leaves out the decision-analysis snapshots; a snapshot shows its rows. */
    @Test
    public void aSnapshotShowsItsRows() {
        // Two snapshots with the same two rows and no columns: one for S1 and one for DecAnls1.
        // The list must show only one of them.
        for (String number : new String[] {"S1", "DecAnls1"}) {
            DataSetBuilder b = Algo.create("t").createDataSetBuilder(new RowMeta(new Field[] {new Field("billno", DataType.StringType)}));
            b.append(new Object[] {"F001"});
            b.append(new Object[] {"F002"});
            SnapDataHelper.saveDataSet("tst_report", (Long) org.getPkValue(), number, b.build(), null);
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fcs_snapdata");
        // The fcs_snapdata list opens with no custom parameters.
        ListView list = FormView.open(p);
        List<Object> pks = rows(list);
        assertEquals(1, pks.size());
        // Opening the listed snapshot shows form fcs_datasnap.
        FormView view = list.showBill(pks.get(0));
        assertEquals("fcs_datasnap", view.getFormShowParameter().getFormId());
        // Each row is rendered as a paragraph of [field=value] pairs, one line each. The view is
        // opened without being marked changed.
        assertEquals("<p>[billno=F001]</p>\n<p>[billno=F002]</p>\n", ((RichTextEditor) view.getControl("snapdata")).getText());
        assertFalse(view.getModel().isDataChanged());
    }
}
