/*
 * Drives the payment repeat-check home card and its cover-rate child forms through FormTestData,
 * then the cover-rate form on its own and the schedule execution card. The fixture saves three
 * payment bills with a source id and one without. It also saves repeat-check logs whose types,
 * duplicates and creation time produce the asserted numbers: three logs in the default period and
 * four once the period widens to the recent month. Every count is read back from the drawn charts,
 * entries and child forms of the views each test opens.
 */
package kd.tmc.fcs.formplugin.home;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.Container;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.util.DateUtils;

/** The pay-repeat card with its cover-rate pies, and the schedule card. */
public class HomeCardTest {
    /**
     * Bills with a nonzero source id, whose primary keys the cover-rate list and the logs are
     * compared against.
     */
    private DynamicObject b1;
    private DynamicObject b2;
    private DynamicObject b3;

    @Before
    public void setUp() {
        // Clearing both entities first keeps rows saved by other tests out of the bar and pie
        // numbers.
        reset("cas_paybill", "fcs_checkctrl");
        saved("fcs_payaccess_blacklist", "number", "cas_paybill", "name", "付款单", "destentity", "cas_paybill");
        // A disabled blacklist entry, which the entity picker at the end must leave out so that it
        // lists one row.
        saved("fcs_payaccess_blacklist", "number", "fcs_checkctrl", "name", "停用", "destentity", "fcs_checkctrl", "enable", "0");
        b1 = saved("cas_paybill", "billno", "P1", "sourcebillid", 11L);
        b2 = saved("cas_paybill", "billno", "P2", "sourcebillid", 12L);
        b3 = saved("cas_paybill", "billno", "P3", "sourcebillid", 13L);
        // Source id 0 keeps P4 out of the cover-rate total, which the slices show as 2 + 1 = 3
        // rather than 4.
        saved("cas_paybill", "billno", "P4", "sourcebillid", 0L);
        // b1 is logged twice, so the bar counts 3 logs while the pie counts 2 distinct covered
        // bills, b1 and b2.
        for (DynamicObject bill : new DynamicObject[] {b1, b1, b2}) {
            saved("fcs_repeatctrllog", "logtype", "repeatctrl", "destbilltype", "cas_paybill", "destbillid", bill.getPkValue());
        }
        // A payaccess log is not a repeat-check log, so it neither adds to the bar nor covers b3.
        saved("fcs_repeatctrllog", "logtype", "payaccess", "destbilltype", "cas_paybill", "destbillid", b3.getPkValue());
        // Created earlier than today, this log falls outside the default period but inside the
        // recent month, where the bar becomes 4 and b3 counts as covered (3 of 3, 100%).
        saved("fcs_repeatctrllog", "logtype", "repeatctrl", "destbilltype", "cas_paybill", "destbillid", b3.getPkValue(),
                "createtime", DateUtils.getLastDay(new Date(), 3));
    }

    @Test
    public void payRepeatCardDrawsCountsRankingAndOneCoverRatePieAnEntity() {
        FormView card = open("fcs_payrepeatcard");
        Chart bars = card.getControl("histogramchartap");
        assertEquals(Arrays.asList("付款单"), bars.getXAxis().getCategorys());
        assertEquals(Arrays.asList(3), ((BarSeries) bars.getSeries().get(0)).getData());
        DynamicObject rank = card.getModel().getEntryEntity("cardentry").get(0);
        assertEquals("1 付款单 3", rank.get("rank") + " " + rank.get("entitytype") + " " + rank.get("count"));
        FormView pie = card.getChild("fcs_coverrate");
        assertEquals("cas_paybill", pie.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("付款单", pie.getModel().getValue("textfield"));
        PieChart chart = pie.getControl("piechartap");
        // 2 covered of 3 is 66.67%, shown as 66%, so the title drops the fraction instead of
        // rounding it.
        assertEquals("66%", chart.getOptions().get("title.text"));
        ItemValue[] slices = ((PieSeries) chart.getSeries().get(0)).getData();
        assertEquals("已进行支付防重校验=2,未参与支付防重校验=1",
                slices[0].getName() + "=" + slices[0].getValue() + "," + slices[1].getName() + "=" + slices[1].getValue());

        // Clicking the uncovered slice opens a plain, non-lookup payment list that holds only b3.
        pie.clickChart("piechartap", "未参与支付防重校验");
        ListView bills = (ListView) pie.getChild("cas_paybill");
        assertFalse(((ListShowParameter) bills.getFormShowParameter()).isLookUp());
        assertEquals(b3.getPkValue(), bills.getBillList().getCurrentListAllRowCollection().get(0).getPrimaryKeyValue());
        assertEquals(1, bills.getBillList().getCurrentListAllRowCollection().size());

        // Widening the period to the recent month brings in b3's older repeat-check log.
        card.setValue("time", "rescentmonth");
        assertEquals(Arrays.asList(4), ((BarSeries) bars.getSeries().get(0)).getData());
        assertEquals("100%", ((PieChart) card.getChild("fcs_coverrate").getControl("piechartap")).getOptions().get("title.text"));
        card.click("btn_refresh");
        assertEquals("the last draw's panels are removed", 1, ((Container) card.getControl("piechartflexap")).getItems().size());

        // The entity picker lists one row, the enabled blacklist entry.
        ListView picker = (ListView) card.openF7("checkentity", -1);
        assertEquals("enabled only", 1, picker.getBillList().getCurrentListAllRowCollection().size());
    }

    @Test
    public void anEmptyCoverRateAndTheScheduleCard() {
        // With zero bills in total the title reads 0%, and a click on a slice other than the two
        // named ones opens no child form.
        FormView pie = open("fcs_coverrate", "number", "cas_paybill", "name", "付款单", "totalcount", 0, "covercount", 0,
                "coverbill", "[]", "nocoverbill", "[]");
        assertEquals("0%", ((PieChart) pie.getControl("piechartap")).getOptions().get("title.text"));
        pie.clickChart("piechartap", "其他");
        assertTrue(pie.getChildren().isEmpty());

        // After refresh the schedule card holds two child forms, each drawn into its content
        // container.
        FormView card = open("fcs_scheduleexeccard");
        card.click("btn_refresh");
        assertEquals(2, card.getChildren().size());
        for (FormView today : card.getChildren()) {
            assertEquals("fcs_schedule_today", today.getFormShowParameter().getFormId());
            assertEquals("content", today.getFormShowParameter().getOpenStyle().getTargetKey());
        }
    }
}
