/*
 * Drives the payment repeat-check setting form: amount fields, conditions and multi-amount rules
 * picked through dialogs, hints when a prerequisite is missing, and fields cleared when a choice
 * they depend on changes. Each test starts from a new setting whose source and control bills are
 * both cas_paybill and which has one amount row. The last test passes the saved multi-amount
 * setting to HeadToHeadMatchRule to check that the rule reads it as the dialog wrote it.
 */
package kd.tmc.fcs.formplugin.repeat;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormView;
import kd.tmc.fcs.mservice.repeat.ctrl.HeadToHeadMatchRule;

/** The repeat-check setting's amount tab with the condition and multi-amount dialogs it opens. */
public class RepeatCtrlFormTest {
    /**
     * The open setting form and its model, rebuilt before each test.
     */
    private FormView ctrl;
    private IDataModel model;

    @Before
    public void setUp() {
        reset("cas_paybill");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fcs_checkctrl");
        ctrl = FormView.open(p);
        model = ctrl.getModel();
        ctrl.setValue("srcentity", "cas_paybill");
        ctrl.setValue("ctrlentity", "cas_paybill");
        model.createNewEntryRow("entryentity");
    }

    /** Clicks a picker field, has the opened dialog return the given data and returns that dialog. */
    private FormView pick(String key, Object returned) {
        // The newest child is taken because dialogs opened earlier in the test are still listed.
        ctrl.click(key);
        FormView dialog = ctrl.getChildren().get(ctrl.getChildren().size() - 1);
        dialog.returnDataToParent(returned);
        dialog.close();
        return dialog;
    }

    @Test
    public void amountFieldsConditionsAndRulesAreChosenThroughTheirDialogs() {
        // The amount tree offers numeric head and entry fields (e_amount, count) and leaves out
        // text fields such as billno. Picking amount stores the key and shows its caption.
        FormView tree = pick("srcamtfieldname", "amount");
        String nodes = tree.getFormShowParameter().getCustomParam("treenodes");
        assertTrue(nodes.contains("\"e_amount\"") && nodes.contains("\"count\"") && !nodes.contains("\"billno\""));
        assertEquals("amount", model.getValue("srcamtfield"));
        assertEquals("金额", model.getValue("srcamtfieldname"));
        // Entry fields are stored by path and shown as entry caption, a dot and the field caption.
        pick("targetamtfieldname", "entry.e_amount");
        assertEquals("明细.分录金额", model.getValue("targetamtfieldname"));
        // Amount is a head field, so EntrySingle is refused with a hint and Head is accepted. The
        // entry target field refuses Head and accepts EntrySum, which gives two identical hints
        // for row 1.
        ctrl.setValue("srcrule", "EntrySingle");
        ctrl.setValue("srcrule", "Head");
        ctrl.setValue("targetrule", "Head");
        ctrl.setValue("targetrule", "EntrySum");
        assertEquals(Arrays.asList("第1行金额字段与采集规则不一致。", "第1行金额字段与采集规则不一致。"), ctrl.getMessages());

        // 12 characters plus 50 padding ones make 62, and the shown description keeps the first 40
        // and appends six dots.
        String desc = "金额大于一百且组织为一部" + String.join("", Collections.nCopies(50, "字"));
        FormView cond = pick("srcconditiondesc", "{\"exprDesc\":\"" + desc + "\"}");
        assertEquals("true", cond.getFormShowParameter().getCustomParam("onlyheadfield"));
        assertTrue("the expression tab shows", cond.isVisible("tabpageap_expression"));
        assertEquals(desc.substring(0, 40) + "......", model.getValue("srcconditiondesc"));
        // Emptying the description also empties its hidden condition tag.
        ctrl.setValue("srcconditiondesc", "");
        assertEquals("", model.getValue("srccondition_tag"));

        // The description joins each entry's FN with its CR and drops the last CR, giving 金额 +
        // 分录金额.
        pick("srcmulamtdesc", "[{\"FN\":\"金额\",\"CR\":\"+\"},{\"FN\":\"分录金额\",\"CR\":\"+\"}]");
        assertEquals("金额+分录金额", model.getValue("srcmulamtdesc"));
        // Switching to multiple amounts clears the single amount field, and switching back clears
        // the multi-amount tag.
        ctrl.setValue("issrcmulamt", true);
        assertEquals("", model.getValue("srcamtfield"));
        ctrl.setValue("issrcmulamt", false);
        assertEquals("", model.getValue("srcmulamt_tag"));
    }

    @Test
    public void subEntryTargetsControlSwitchAndEntityChange() {
        // The sub entry's amount picker needs its target bill first.
        model.createNewEntryRow("subentryentity");
        ctrl.click("othertargetamtfieldname");
        assertEquals("请先选择目标单据。", ctrl.getMessages().get(0));
        ctrl.setValue("othertargetentity", "cas_paybill", 0);
        pick("othertargetamtfieldname", "amount");
        assertEquals("amount", model.getValue("othertargetamtfield", 0, 0));
        // Clearing the shown name clears the stored field of the same sub row.
        ctrl.setValue("othertargetamtfieldname", "", 0);
        assertEquals("", model.getValue("othertargetamtfield", 0, 0));

        assertFalse(ctrl.isMustInput("ctrlamtop"));
        // Turning amount control on defaults the controlled operations to save and submit and
        // makes the rule fields required. Turning it off clears the operations.
        ctrl.setValue("isctrlamt", true);
        assertEquals(",save,submit,", model.getValue("ctrlamtop"));
        assertTrue(ctrl.isMustInput("ctrlamtop") && ctrl.isMustInput("srcrule") && ctrl.isMustInput("ctrlrule"));
        ctrl.setValue("isctrlamt", false);
        assertEquals("", model.getValue("ctrlamtop"));

        // Changing the control bill drops every amount row.
        ctrl.setValue("ctrlentity", "fcs_checkctrl");
        assertEquals(0, model.getEntryEntity("entryentity").size());
    }

    @Test
    public void withoutTheBillsTheAmountRowsGiveHints() {
        // With both bills cleared, the pickers show hints and open no dialog.
        ctrl.setValue("srcentity", null);
        ctrl.setValue("ctrlentity", null);
        model.createNewEntryRow("entryentity");
        ctrl.setValue("srcrule", "Head");
        ctrl.click("srcamtfieldname");
        ctrl.click("targetconditiondesc");
        assertEquals(Arrays.asList("请先选择源单据。", "请先选择控制单据。"), ctrl.getMessages());
        assertTrue(ctrl.getChildren().isEmpty());
    }

    /**
     * Values of the amount combo that the rule dialog offers.
     */
    private static List<String> offered(FormView dialog) {
        return ((ComboEdit) dialog.getControl("amtfield")).getComboItems().stream().map(i -> i.getValue())
                .collect(Collectors.toList());
    }

    /** Whether the source's multi-amount covers a payment of the amount, as the head-to-head rule reads the setting. */
    private boolean covers(DynamicObject src, int paid) {
        // Each call saves a new payment, so the rule compares against that payment's own amount.
        DynamicObject pay = saved("cas_paybill", "amount", paid);
        HeadToHeadMatchRule rule = new HeadToHeadMatchRule();
        // The rule reads the setting header and its first amount row.
        rule.init(pay, model.getDataEntity(), model.getEntryEntity("entryentity").get(0));
        return rule.isMatch(new DynamicObject[] {obj("fcs_payaccess_record", "srcentity", "cas_paybill",
                "srcbillpkid", src.getPkValue(), "destentity", "cas_paybill", "destbillpkid", pay.getPkValue())});
    }

    @Test
    public void multiAmountRulesArePickedInTheirDialogAndReadByTheMatchRules() {
        // Under the Head rule only head amount fields are offered.
        ctrl.setValue("srcrule", "Head");
        ctrl.setValue("issrcmulamt", true);
        ctrl.click("srcmulamtdesc");
        FormView dialog = ctrl.getChild("fcs_amtrule");
        assertEquals(Arrays.asList("amount", "count"), offered(dialog));
        // Confirming with no rows is refused.
        dialog.click("btnok");
        assertEquals("请选择金额字段。", dialog.getMessages().get(0));
        // Row 1 keeps the default + rule; count has no caption, so its FN is the key itself.
        dialog.getModel().batchCreateNewEntryRow("entryentity", 2);
        dialog.setValue("amtfield", "amount", 0);
        dialog.setValue("calrule", "-", 0);
        dialog.setValue("amtfield", "count", 1);
        dialog.click("btnok");
        assertEquals(SerializationUtils.fromJsonString("[{\"F\":\"amount\",\"FN\":\"金额\",\"CR\":\"-\"},"
                + "{\"F\":\"count\",\"FN\":\"count\",\"CR\":\"+\"}]", List.class),
                SerializationUtils.fromJsonString((String) model.getValue("srcmulamt_tag"), List.class));
        assertEquals("金额-count", model.getValue("srcmulamtdesc"));
        // Reopening loads the saved rules back into the dialog rows.
        ctrl.click("srcmulamtdesc");
        IDataModel again = ctrl.getChild("fcs_amtrule").getModel();
        assertEquals(Arrays.asList("amount", "-", "count", "+"), Arrays.asList(again.getValue("amtfield", 0),
                again.getValue("calrule", 0), again.getValue("amtfield", 1), again.getValue("calrule", 1)));

        ctrl.setValue("targetrule", "Head");
        pick("targetamtfieldname", "amount");
        // The source's multi amount is 100 - 30 = 70, so a payment of 70 matches and one of 71
        // does not.
        DynamicObject src = saved("cas_paybill", "amount", 100, "count", 30);
        assertTrue(covers(src, 70));
        assertFalse(covers(src, 71));

        // Under EntrySum entry fields are offered too. A set holding only the head amount is
        // refused, and adding entry.e_amount lets it through.
        ctrl.setValue("targetrule", "EntrySum");
        ctrl.setValue("istargetmulamt", true);
        ctrl.click("targetmulamtdesc");
        dialog = ctrl.getChild("fcs_amtrule");
        assertEquals(Arrays.asList("amount", "count", "entry.e_amount"), offered(dialog));
        dialog.getModel().createNewEntryRow("entryentity");
        dialog.setValue("amtfield", "amount", 0);
        dialog.click("btnok");
        assertEquals("分录采集规则请选择同一分录的金额字段。", dialog.getMessages().get(0));
        dialog.getModel().createNewEntryRow("entryentity");
        dialog.setValue("amtfield", "entry.e_amount", 1);
        dialog.click("btnok");
        assertEquals("金额+明细.分录金额", model.getValue("targetmulamtdesc"));
    }
}
