/*
 * Tests the suspected-duplicate forms: the match scheme editor, the suspect bill list, the confirm
 * list opened for given bills, and the message form. setUp resets with cas_paybill and saves
 * payment bills P1 and P2. It then saves four suspect records. S1 and S2 are on P1 with ctrltype
 * landing, S3 is on P2 with control, and S4 is on P2 with warning. Each holds one entry naming P2
 * as the suspect bill. The list, confirm and message tests all read these records.
 */
package kd.tmc.fcs.formplugin.suspect;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Html;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.list.ListShowParameter;

/** The match scheme, the suspect lists and the suspect message. */
public class SuspectFormTest {
    /**
     * p1 and p2 are the payment bills the suspect records point at. p2 must be saved before the
     * first suspect() call, since every entry row reads it.
     */
    private DynamicObject p1;
    private DynamicObject p2;
    private DynamicObject s1;
    private DynamicObject s2;
    private DynamicObject s3;

    @Before
    public void setUp() {
        reset("cas_paybill");
        p1 = saved("cas_paybill", "billno", "P1");
        p2 = saved("cas_paybill", "billno", "P2");
        s1 = suspect("S1", p1, "landing", "第一行\n第二行");
        s2 = suspect("S2", p1, "landing", "<table><tr><td>\n</td></tr></table>");
        s3 = suspect("S3", p2, "control", "x");
        suspect("S4", p2, "warning", "x");
    }

    /**
     * Builds a suspect record on the given bill with one entry row and saves it. The entry always
     * names P2 as the suspect bill, whatever bill is passed, and carries the given description.
     */
    private DynamicObject suspect(String billNo, DynamicObject bill, String ctrlType, String describe) {
        DynamicObject s = obj("fcs_suspectbill", "billno", billNo, "billentity", "cas_paybill", "billid", bill.getPkValue(),
                "ctrltype", ctrlType);
        row(s, "suspectentry", "suspectbillentity", "cas_paybill", "suspectbillid", p2.getPkValue(), "suspectdescribe", describe);
        return save(s);
    }

    /**
     * Opens the confirm list for the given bill ids with executeOperate submit. The confirm test
     * expects that value echoed in the return data.
     */
    private static ListView confirmList(Object... billIds) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("fcs_suspectconfirm");
        p.setCustomParam("billid", Arrays.asList(billIds));
        p.setCustomParam("executeOperate", "submit");
        return FormView.open(p);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> returned(FormView view) {
        return SerializationUtils.fromJsonString((String) view.getReturnData(), Map.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void matchSchemeLoadsRowsPicksFieldsAndReturnsThem() {
        // matchrecord_tag preloads one billno row with short name 号, and its match rule starts as
        // =.
        FormView scheme = open("fcs_matchscheme", "destentity", "cas_paybill", "checkentity", "cas_paybill", "matchrecord_tag",
                "[{\"destname\":\"单据编号\",\"destkey\":\"billno\",\"checkname\":\"单据编号\",\"checkkey\":\"billno\",\"shortname\":\"号\"}]");
        assertEquals("=", scheme.getModel().getValue("matchrule", 0));
        scheme.getModel().createNewEntryRow("matchentity");
        scheme.click("destfieldname");
        FormView picker = scheme.getChild("tmc_selectfield");
        assertTrue(((String) picker.getFormShowParameter().getCustomParam("treenodes")).contains("\"entry.e_amount\""));
        // The field picker returns key and name as "amount,金额", which becomes a second row with
        // destkey amount and destname 金额.
        picker.returnDataToParent("amount,金额");
        picker.close();
        // ok returns every row as a JSON list (the preset first, the picked field second) and
        // closes the form.
        scheme.clickItem("ok");
        List<Map<String, String>> back = SerializationUtils.fromJsonStringToList((String) scheme.getReturnData(), Map.class)
                .stream().map(m -> (Map<String, String>) m).collect(Collectors.toList());
        assertEquals("billno 号", back.get(0).get("destkey") + " " + back.get(0).get("shortname"));
        assertEquals("amount 金额", back.get(1).get("destkey") + " " + back.get(1).get("destname"));
        assertTrue(scheme.isClosed());
    }

    @Test
    public void suspectListShowsLandingAndControlRowsAndOpensTheirBills() {
        ListView list = list("fcs_suspectbill");
        // Three of the four records are listed; S4, the warning one, is left out.
        assertEquals(3, list.getBillList().getCurrentListAllRowCollection().size());
        list.hyperLinkClick("billno", s3.getPkValue());
        assertEquals("P2", list.getChild("cas_paybill").getModel().getValue("billno"));
        // The entry link opens the entry's suspect bill P2 as a second child after the one opened
        // by the billno link.
        list.entryHyperLinkClick("suspectbillno", s1.getPkValue(), s1.getDynamicObjectCollection("suspectentry").get(0).getPkValue());
        assertEquals(2, list.getChildren().size());
        assertEquals("P2", list.getChildren().get(1).getModel().getValue("billno"));

        list.select(s1.getPkValue(), s2.getPkValue());
        list.clickItem("confirm");
        // The list's confirm marks both ticked records as confirmed.
        assertTrue(load(s1).getBoolean("confirm") && load(s2).getBoolean("confirm"));
    }

    @Test
    public void confirmListConfirmsAllRowsOfABillThroughTheServiceAndCloses() {
        ListView confirm = confirmList(p1.getPkValue(), p2.getPkValue());
        assertEquals(2, confirm.getBillList().getCurrentListAllRowCollection().size());
        // Confirming with nothing ticked gives the first message. Ticking only S1 while S2 on the
        // same bill is unconfirmed gives the second.
        confirm.clickItem("confirm");
        confirm.select(s1.getPkValue());
        confirm.clickItem("confirm");
        assertEquals(Arrays.asList("请先勾选疑似重复记录后再操作。", "存在没有全部确认的疑似重复单据记录，请全部确认。"), confirm.getMessages());
        confirm.hyperLinkClick("billno", s1.getPkValue());
        assertEquals("P1", confirm.getChild("cas_paybill").getModel().getValue("billno"));

        confirm.select(s1.getPkValue(), s2.getPkValue());
        confirm.clickItem("confirm");
        assertTrue(load(s1).getBoolean("confirm") && load(s2).getBoolean("confirm"));
        Map<String, Object> back = returned(confirm);
        // Once every row of the bills is confirmed, the return carries the operation, the echoed
        // executeOperate, the bill entity and an empty list of unconfirmed bill ids.
        assertEquals("confirm submit cas_paybill []", back.get("operate") + " " + back.get("executeOperate") + " "
                + back.get("billentity") + " " + back.get("notConfirmBilllIds"));
        assertTrue(confirm.isClosed());

        ListView closing = confirmList(p1.getPkValue());
        // Reopening for P1 lists nothing, as its records are now confirmed.
        assertEquals("confirmed rows are not listed", 0, closing.getBillList().getCurrentListAllRowCollection().size());
        save(set(load(s3), "ctrltype", "landing"));
        closing = confirmList(p2.getPkValue());
        // close returns operate close with P2 in the unconfirmed bill ids, and closes the list.
        closing.clickItem("close");
        back = returned(closing);
        assertEquals("close " + Arrays.asList(p2.getPkValue()), back.get("operate") + " " + back.get("notConfirmBilllIds"));
        assertTrue(closing.isClosed());
    }

    @Test
    public void messageShowsTheFirstSuspectRowsDescription() {
        Html html = open("fcs_suspectcontent", "pkId", s1.getPkValue().toString()).getControl("content");
        // In a plain description each newline becomes <br/>.
        assertEquals("第一行<br/>第二行", html.getConent());
        html = open("fcs_suspectcontent", "pkId", s2.getPkValue().toString()).getControl("content");
        // A description with table markup is shown unchanged, newline included.
        assertEquals("<table><tr><td>\n</td></tr></table>", html.getConent());
    }
}
