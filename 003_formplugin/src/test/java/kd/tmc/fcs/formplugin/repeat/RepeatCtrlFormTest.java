package kd.tmc.fcs.formplugin.repeat;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;

/** The repeat-check setting's amount tab (J18) with the condition dialog it opens (J7). */
public class RepeatCtrlFormTest {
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

    /** Clicks a picker field and returns what the opened dialog returns. */
    private FormView pick(String key, Object returned) {
        ctrl.click(key);
        FormView dialog = ctrl.getChildren().get(ctrl.getChildren().size() - 1);
        dialog.returnDataToParent(returned);
        dialog.close();
        return dialog;
    }

    @Test
    public void amountFieldsConditionsAndRulesAreChosenThroughTheirDialogs() {
        FormView tree = pick("srcamtfieldname", "amount");
        String nodes = tree.getFormShowParameter().getCustomParam("treenodes");
        assertTrue(nodes.contains("\"e_amount\"") && nodes.contains("\"count\"") && !nodes.contains("\"billno\""));
        assertEquals("amount", model.getValue("srcamtfield"));
        assertEquals("金额", model.getValue("srcamtfieldname"));
        pick("targetamtfieldname", "entry.e_amount");
        assertEquals("明细.分录金额", model.getValue("targetamtfieldname"));
        ctrl.setValue("srcrule", "EntrySingle");
        ctrl.setValue("srcrule", "Head");
        ctrl.setValue("targetrule", "Head");
        ctrl.setValue("targetrule", "EntrySum");
        assertEquals(Arrays.asList("第1行金额字段与采集规则不一致。", "第1行金额字段与采集规则不一致。"), ctrl.getMessages());

        String desc = "金额大于一百且组织为一部" + String.join("", Collections.nCopies(50, "字"));
        FormView cond = pick("srcconditiondesc", "{\"exprDesc\":\"" + desc + "\"}");
        assertEquals("true", cond.getFormShowParameter().getCustomParam("onlyheadfield"));
        assertTrue("the expression tab shows", cond.isVisible("tabpageap_expression"));
        assertEquals(desc.substring(0, 40) + "......", model.getValue("srcconditiondesc"));
        ctrl.setValue("srcconditiondesc", "");
        assertEquals("", model.getValue("srccondition_tag"));

        pick("srcmulamtdesc", "[{\"FN\":\"金额\",\"CR\":\"+\"},{\"FN\":\"分录金额\",\"CR\":\"+\"}]");
        assertEquals("金额+分录金额", model.getValue("srcmulamtdesc"));
        ctrl.setValue("issrcmulamt", true);
        assertEquals("", model.getValue("srcamtfield"));
        ctrl.setValue("issrcmulamt", false);
        assertEquals("", model.getValue("srcmulamt_tag"));
    }

    @Test
    public void subEntryTargetsControlSwitchAndEntityChange() {
        model.createNewEntryRow("subentryentity");
        ctrl.click("othertargetamtfieldname");
        assertEquals("请先选择目标单据。", ctrl.getMessages().get(0));
        ctrl.setValue("othertargetentity", "cas_paybill", 0);
        pick("othertargetamtfieldname", "amount");
        assertEquals("amount", model.getValue("othertargetamtfield", 0, 0));
        ctrl.setValue("othertargetamtfieldname", "", 0);
        assertEquals("", model.getValue("othertargetamtfield", 0, 0));

        assertFalse(ctrl.isMustInput("ctrlamtop"));
        ctrl.setValue("isctrlamt", true);
        assertEquals(",save,submit,", model.getValue("ctrlamtop"));
        assertTrue(ctrl.isMustInput("ctrlamtop") && ctrl.isMustInput("srcrule") && ctrl.isMustInput("ctrlrule"));
        ctrl.setValue("isctrlamt", false);
        assertEquals("", model.getValue("ctrlamtop"));

        ctrl.setValue("ctrlentity", "fcs_checkctrl");
        assertEquals(0, model.getEntryEntity("entryentity").size());
    }
}
