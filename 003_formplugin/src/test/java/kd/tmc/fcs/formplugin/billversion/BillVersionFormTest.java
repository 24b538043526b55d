/*
 * Tests three forms. The first is the default-value dialog fcs_changeapply_cdv, whose single
 * visible editor depends on propType. The second is the batch-change bill fcs_billbatchchange: its
 * changefield choices come from the fcs_billversion_set record for the entity, and each row's
 * value is typed, picked from a list or set through the dialog. The third is the version-setting
 * bill, whose combos list the chosen entity's fields and whose name fields follow the picked
 * values.
 */
package kd.tmc.fcs.formplugin.billversion;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormView;
import kd.bos.host.ListView;

/** The default-value dialog, the batch-change bill and the version setting. */
public class BillVersionFormTest {
    /**
     * visible returns those of the four editors that are shown, in this order.
     */
    private static final String[] EDITORS = {"comboxvalue", "mulcomboxvalue", "datevalue", "datetimevalue"};

    @Before
    public void setUp() {
        reset("cas_paybill", "fcs_billversion_set");
    }

    private static List<String> visible(FormView view) {
        return Arrays.stream(EDITORS).filter(view::isVisible).collect(Collectors.toList());
    }

    /**
     * Renders combo items as "value:caption" so whole lists can be compared.
     */
    private static List<String> items(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).getComboItems().stream()
                .map(i -> i.getValue() + ":" + i.getCaption()).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void defaultValueDialogForComboAndMultiCombo() {
        // comBoxValue holds comma-separated "value:caption" pairs; "1:是,0:否" gives two items in
        // that order.
        FormView combo = open("fcs_changeapply_cdv", "propType", "combox", "comBoxValue", "1:是,0:否");
        assertEquals(Arrays.asList("comboxvalue"), visible(combo));
        assertEquals(Arrays.asList("1:是", "0:否"), items(combo, "comboxvalue"));
        combo.click("btnok");
        // Confirming without a value gives this message and nothing is returned.
        assertEquals(Arrays.asList("请选择默认值。"), combo.getMessages());
        combo.setValue("comboxvalue", "0");
        combo.click("btnok");
        Map<String, String> back = (Map<String, String>) combo.getReturnData();
        assertEquals("0", back.get("defaultvalue"));
        // defaultname is the caption of the chosen value.
        assertEquals("否", back.get("defaultname"));
        assertTrue(combo.isClosed());

        FormView multi = open("fcs_changeapply_cdv", "propType", "mulcombox", "comBoxValue", "a:甲,b:乙,c:丙");
        assertEquals(Arrays.asList("mulcomboxvalue"), visible(multi));
        // A value of commas only counts as no choice, so the dialog stays open.
        multi.setValue("mulcomboxvalue", ",,");
        multi.click("btnok");
        assertFalse("commas only are no choice", multi.isClosed());
        // Outer commas are dropped: ",a,c," returns "a,c", and the captions are joined with ";" as
        // "甲;丙".
        multi.setValue("mulcomboxvalue", ",a,c,");
        multi.click("btnok");
        back = (Map<String, String>) multi.getReturnData();
        assertEquals("a,c", back.get("defaultvalue"));
        assertEquals("甲;丙", back.get("defaultname"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void defaultValueDialogForDatesAndABrokenParameter() {
        FormView date = open("fcs_changeapply_cdv", "propType", "date");
        assertEquals(Arrays.asList("datevalue"), visible(date));
        date.setValue("datevalue", date("2024-05-06"));
        date.click("btnok");
        // A date is returned as a yyyy-MM-dd string.
        assertEquals("2024-05-06", ((Map<String, String>) date.getReturnData()).get("defaultvalue"));
        FormView time = open("fcs_changeapply_cdv", "propType", "datetime");
        assertEquals(Arrays.asList("datetimevalue"), visible(time));
        time.setValue("datetimevalue", "2024-05-06 07:08:09");
        // Changing the datetime editor copies the value, seconds included, into defaultvalue.
        assertEquals("2024-05-06 07:08:09", time.getModel().getValue("defaultvalue"));
        // combox without comBoxValue reports a message and leaves all four editors hidden.
        FormView broken = open("fcs_changeapply_cdv", "propType", "combox");
        assertEquals(Arrays.asList("弹窗显示异常。"), broken.getMessages());
        assertTrue(visible(broken).isEmpty());
    }

    @Test
    public void batchChangeTakesTypedPickedAndDialogValuesThenChangesTheBills() {
        DynamicObject org1 = saved("bos_org", "number", "O1", "name", "一部");
        DynamicObject org2 = saved("bos_org", "number", "O2", "name", "二部");
        // O3 is disabled, so the org picker below lists only two orgs.
        saved("bos_org", "number", "O3", "name", "停用", "enable", "0");
        DynamicObject b1 = saved("cas_paybill", "billno", "P1", "amount", 1, "status", "A");
        DynamicObject b2 = saved("cas_paybill", "billno", "P2", "amount", 2, "status", "A");
        // changeprop holds comma-wrapped keys and showfieldsdesc holds ";"-separated names in the
        // same order. The combo pairs them by position, so amount gets 金额.
        saved("fcs_billversion_set", "bizentity", "cas_paybill", "changeprop", ",amount,org,tags,status,billno,approved,",
                "showfieldsdesc", "金额;组织;标签;状态;单据编号;已审批");
        FormView change = open("fcs_billbatchchange", "entityname", "cas_paybill",
                "idsetstr", SerializationUtils.toJsonString(Arrays.asList(b1.getPkValue(), b2.getPkValue())));
        assertEquals("cas_paybill", change.getModel().getValue("entityname"));
        assertEquals(Arrays.asList("amount:金额", "org:组织", "tags:标签", "status:状态", "billno:单据编号", "approved:已审批"),
                items(change, "changefield"));

        // Four rows, one per input route: typed amount, a single org pick, a multi-pick for tags,
        // and the dialog for status.
        change.getModel().batchCreateNewEntryRow("entry", 4);
        change.setValue("changefield", "amount", 0);
        // Typed numeric text becomes both the shown value and the stored value, "12.5=12.5".
        change.setValue("afterchange", "12.5", 0);
        change.setValue("changefield", "org", 1);
        // Clicking afterchange on an org row opens the bos_org list.
        change.click("afterchange");
        ListView orgs = (ListView) change.getChild("bos_org");
        assertEquals("enabled orgs only", 2, orgs.getBillList().getCurrentListAllRowCollection().size());
        orgs.select(org2.getPkValue());
        orgs.click("btnok");
        // For tags, both the names and the primary keys of the picked orgs are joined with ";".
        change.setValue("changefield", "tags", 2);
        change.click("afterchange");
        orgs = (ListView) change.getChild("bos_org");
        orgs.select(org1.getPkValue(), org2.getPkValue());
        orgs.click("btnok");
        change.setValue("changefield", "status", 3);
        change.click("afterchange");
        FormView dialog = change.getChild("fcs_changeapply_cdv");
        // The dialog's items are the entity's status combo items, A and B.
        assertEquals(Arrays.asList("A:暂存", "B:已提交"), items(dialog, "comboxvalue"));
        dialog.setValue("comboxvalue", "B");
        dialog.click("btnok");

        List<String> rows = change.getModel().getEntryEntity("entry").stream()
                .map(r -> r.getString("afterchange") + "=" + r.getString("afterchangeval")).collect(Collectors.toList());
        assertEquals(Arrays.asList("12.5=12.5", "二部=" + org2.getPkValue(),
                "一部;二部=" + org1.getPkValue() + ";" + org2.getPkValue(), "已提交=B"), rows);
        // After a pick, the basedata helper field on that row is empty.
        assertNull("the helper field is cleared", change.getModel().getValue("basedata", 1));

        // batchchange applies all four rows to both bills, which are then read back from the
        // store.
        change.invokeOperation("batchchange");
        for (DynamicObject bill : new DynamicObject[] {load(b1), load(b2)}) {
            // compareTo is used instead of equals so that a difference in scale does not matter.
            assertEquals(0, new BigDecimal("12.5").compareTo(bill.getBigDecimal("amount")));
            assertEquals(org2.getPkValue(), bill.getDynamicObject("org").getPkValue());
            assertEquals(2, bill.getDynamicObjectCollection("tags").size());
            assertEquals("B", bill.getString("status"));
        }
    }

    @Test
    public void batchChangeRefusesDuplicatesWrongTypesAndUnsupportedInput() {
        saved("fcs_billversion_set", "bizentity", "cas_paybill", "changeprop", ",amount,count,billno,approved,",
                "showfieldsdesc", "金额;笔数;单据编号;已审批");
        // An empty id list "[]" is enough to test input checks.
        FormView change = open("fcs_billbatchchange", "entityname", "cas_paybill", "idsetstr", "[]");
        change.getModel().batchCreateNewEntryRow("entry", 2);
        // Typing before a field is chosen gives the first message, "请先维护变更属性。".
        change.setValue("afterchange", "1", 0);
        change.setValue("changefield", "amount", 0);
        // "abc" on a numeric field is refused with the format message, and afterchange is left as
        // "".
        change.setValue("afterchange", "abc", 0);
        change.setValue("changefield", "amount", 1);
        // Choosing amount again is refused as a duplicate; count is then chosen for the same row.
        change.setValue("changefield", "count", 1);
        // "1.5" on count is also refused with the format message.
        change.setValue("afterchange", "1.5", 1);
        change.setValue("changefield", "billno", 1);
        // Clicking on billno gives "当前类型请直接输入。", because that field takes typed input.
        change.click("afterchange");
        change.setValue("changefield", "approved", 1);
        // Typing into approved gives "当前类型不支持直接输入。", and the row keeps approved as its field.
        change.setValue("afterchange", "1", 1);
        assertEquals(Arrays.asList("请先维护变更属性。", "数值字段格式不正确。", "变更属性已经存在,请重新选择。",
                "数值字段格式不正确。", "当前类型请直接输入。", "当前类型不支持直接输入。"), change.getMessages());
        assertEquals("", change.getModel().getValue("afterchange", 0));
        assertEquals("approved", change.getModel().getValue("changefield", 1));
    }

    @Test
    public void versionSettingListsTheEntitysFieldsAndNamesTheChoices() {
        // No primary key is set, so the setting opens as a new bill.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fcs_billversion_set");
        FormView set = FormView.open(p);
        set.setValue("bizentity", "cas_paybill");
        // controlprop offers only the combo fields status and paytype; a set is compared because
        // item order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("status:状态", "paytype:付款类型")), new HashSet<>(items(set, "controlprop")));
        // Entry fields appear as "entry.field", and their captions are joined with ".".
        assertTrue(items(set, "changeprop").contains("entry.e_amount:明细.分录金额"));
        set.setValue("changeprop", ",billno,entry.e_amount,");
        // showfieldsdesc holds the chosen fields' captions joined with ";" in chosen order.
        assertEquals("单据编号;明细.分录金额", set.getModel().getValue("showfieldsdesc"));
        set.setValue("controlprop", "status");
        assertEquals("状态", set.getModel().getValue("controlpropname"));
        // ",A,B," maps to "暂存;已提交" through the status combo captions.
        set.setValue("controldetail", ",A,B,");
        assertEquals("暂存;已提交", set.getModel().getValue("controldetailname"));
        // Switching controlprop reloads the detail items and empties both the detail value and its
        // names.
        set.setValue("controlprop", "paytype");
        assertEquals(Arrays.asList("1:普通", "2:加急"), items(set, "controldetail"));
        assertEquals("", set.getModel().getValue("controldetail"));
        assertEquals("the old names go with the old values", "", set.getModel().getValue("controldetailname"));

        // Switching bizentity clears both changeprop and controlprop.
        set.setValue("bizentity", "fcs_billversion_set");
        assertEquals("", set.getModel().getValue("changeprop"));
        assertEquals("", set.getModel().getValue("controlprop"));
        // After saving, the bill is reopened by primary key; it opens without messages, and
        // changeprop is rebuilt from the saved bizentity.
        set.invokeOperation("save");
        FormView reopened = bill(set.getModel().getDataEntity());
        assertTrue(reopened.getMessages().isEmpty());
        assertTrue(items(reopened, "changeprop").contains("bizentity:业务实体"));
    }
}
