/*
 * Drives the inspection-reason form, which lists daily safety inspection rows per tenant under a
 * date filter, saves the reasons entered on them and adds selected tenants to a white list. The
 * fixture saves tenant A's report for yesterday with a double row and a blank push type. It saves
 * tenant B's report two days earlier with an over row.
 */
package kd.tmc.fcs.formplugin.safetyinspect;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** The inspection rows by date, their reasons saved by SQL and the tenant white list. */
public class InputReasonTest {
    /**
     * Yesterday cut to the start of the day, so each saved bizdate is a whole day.
     */
    private static final Date YESTERDAY = DateUtils.truncateDate(DateUtils.getLastDay(new Date(), 1));

    @Before
    public void setUp() {
        reset();
        report("租户A", "tenantA", YESTERDAY, "double", " ");
        report("租户B", "租户B", DateUtils.getLastDay(YESTERDAY, 2), "over");
    }

    /**
     * Saves one report with one repeat row per push type, each counting 2 from payment request to
     * payment bill.
     */
    private static void report(String customer, String tenant, Date day, String... pushTypes) {
        DynamicObject r = obj("fcs_safetyinspect", "customer", customer, "tenantname", tenant, "bizdate", day);
        for (String type : pushTypes) {
            row(r, "repeatentry", "pushtype", type, "count", 2, "srcbillentityname", "付款申请", "destbillentityname", "付款单");
        }
        save(r);
    }

    private static List<String> rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("customer") + "/" + r.getString("pushtype") + "/" + r.getString("reason"))
                .collect(Collectors.toList());
    }

    @Test
    public void browseByDateSaveReasonsAndWhiteListTenants() {
        FormView view = open("fcs_inputreason");
        // Without a filter only yesterday's report shows, and only its double row, because the
        // blank push type row is not listed.
        assertEquals(Arrays.asList("租户A/double/"), rows(view));
        // A filter starting five days back brings in tenant B's older report.
        view.search("filtercontainerap", Collections.singletonMap("bizdate",
                new QFilter("bizdate", ">=", DateUtils.getLastDay(YESTERDAY, 5))));
        assertEquals(Arrays.asList("租户A/double/", "租户B/over/"), rows(view));

        // Editing a row marks it entered but unsaved. Saving clears the mark, and a fresh search
        // shows the stored reason and dealer.
        view.setValue("dealer", "张三", 1);
        view.setValue("reason", "误报", 1);
        assertTrue(view.getModel().getEntryEntity("entryentity").get(1).getBoolean("inputandnosave"));
        view.clickItem("save");
        assertFalse(view.getModel().getEntryEntity("entryentity").get(1).getBoolean("inputandnosave"));
        view.search("filtercontainerap", Collections.emptyMap());
        assertEquals(Arrays.asList("租户A/double/", "租户B/over/误报"), rows(view));
        assertEquals("张三", view.getModel().getValue("dealer", 1));

        ((EntryGrid) view.getControl("entryentity")).selectRows(0, 1);
        // Clicking twice still leaves a single white list row, tenantA, and tenant B's row adds
        // nothing.
        view.clickItem("setwhite");
        view.clickItem("setwhite");
        assertEquals(Arrays.asList("tenantA"), QueryServiceHelper.query("fcs_tenantwhite", "tenant", new QFilter[0])
                .stream().map(w -> w.getString("tenant")).collect(Collectors.toList()));
    }

    @Test
    public void aReasonFilledOnARowThatHasNoFocusIsSavedToo() {
        FormView view = open("fcs_inputreason");
        view.search("filtercontainerap", Collections.singletonMap("bizdate",
                new QFilter("bizdate", ">=", DateUtils.getLastDay(YESTERDAY, 5))));
        // A reason set straight on the model, without a dealer or a focus change, is still saved.
        view.getModel().setValue("reason", "误报", 1);
        view.clickItem("save");
        view.search("filtercontainerap", Collections.emptyMap());
        assertEquals(Arrays.asList("租户A/double/", "租户B/over/误报"), rows(view));
    }
}
