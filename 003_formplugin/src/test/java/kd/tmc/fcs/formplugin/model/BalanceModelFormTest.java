/*
 * Exercises the balance model forms end to end: the display form, the detail links on its cards,
 * the list's query dialog and the edit form's field and condition pickers. The display draws one
 * bank card and then one calculation card per model entry row. The fixture model adds submitted
 * payment bills (status B) and subtracts all payment bills on the same account and currency. With
 * P1 100 B, P2 40 B and P3 5 A the balance is 140 - 145 = -5, and P4, which sits on another
 * account, never counts. Assertions read drawn labels, visibility and child forms.
 */
package kd.tmc.fcs.formplugin.model;

import static kd.tmc.fcs.formplugin.FormTestData.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.host.FormView;
import kd.bos.host.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.bean.BalanceModelBean;

/** The balance model's forms: the model view and its cards, the list with its query dialog and the edit form. */
public class BalanceModelFormTest {
    /**
     * Filter condition JSON in the form the apply-condition tag stores, with a single row
     * requiring status B. Only the first model row carries it, so the add side sums P1 and P2
     * only.
     */
    private static final String SUBMITTED =
            "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"status\",\"compareType\":\"=\",\"value\":[{\"value\":\"B\"}]}]}}";
    private DynamicObject account;
    private DynamicObject cny;
    private DynamicObject model;

    @Before
    public void setUp() {
        reset("cas_paybill");
        // The logo path reappears on the bank card under the attachment URL prefix.
        DynamicObject bank = saved("bd_finorginfo", "name", "招商银行", "banktype", "商业银行", "logo", "img/cmb.png");
        account = saved("am_accountbank", "number", "6225", "bank", bank, "company", saved("bos_org", "name", "一部"));
        cny = saved("bd_currency", "number", "CNY", "name", "人民币");
        // A second account makes the account filter observable: P4 on it must not reach the -5
        // balance.
        DynamicObject other = saved("am_accountbank", "number", "6226");
        // The model is built unsaved so that both entry rows exist before its single save.
        model = obj("fcs_balancemodel", "number", "M1", "modeltype", saved("fcs_balancemodeltype", "name", "可用余额"));
        row(model, "entry", "calbill", "cas_paybill", "calformula", "add", "explain", "已提交", "amountprop", "amount",
                "accountprop", "account", "currencyprop", "currency", "applycondition_tag", SUBMITTED);
        // Without a condition tag, the subtract row takes every payment bill on the account, P3 in
        // status A included.
        row(model, "entry", "calbill", "cas_paybill", "calformula", "subtract", "explain", "全部", "amountprop", "amount",
                "accountprop", "account", "currencyprop", "currency");
        save(model);
        saved("cas_paybill", "billno", "P1", "account", account, "currency", cny, "amount", 100, "status", "B");
        saved("cas_paybill", "billno", "P2", "account", account, "currency", cny, "amount", 40, "status", "B");
        saved("cas_paybill", "billno", "P3", "account", account, "currency", cny, "amount", 5, "status", "A");
        saved("cas_paybill", "billno", "P4", "account", other, "currency", cny, "amount", 1000, "status", "B");
    }

    /**
     * Reads a Label control's text; a key naming any other control type fails with a
     * ClassCastException.
     */
    private static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    public void modelViewShowsTheBankCardAndOneCalcCardARowWithTheirDetails() {
        // The display takes the model, account and currency ids as strings in its custom
        // parameters.
        FormView show = open("fcs_balancemodel_show", "balanceModelId", model.getPkValue().toString(),
                "accountId", account.getPkValue().toString(), "currencyId", cny.getPkValue().toString());
        assertEquals("可用余额", text(show, "title"));
        assertTrue(text(show, "time").startsWith("（更新时间："));
        // The bank card goes into card0 and the calculation cards follow in entry-row order into
        // card1 and card2, so the entry order sets the card order.
        assertEquals(Arrays.asList("fcs_bankmodel_card:card0", "fcs_balancemodel_card:card1", "fcs_balancemodel_card:card2"),
                show.getChildren().stream().map(c -> c.getFormShowParameter().getFormId() + ":"
                        + c.getFormShowParameter().getOpenStyle().getTargetKey()).collect(Collectors.toList()));
        FormView bank = show.getChildren().get(0);
        assertEquals("招商银行 商业银行 6225", text(bank, "bank") + " " + text(bank, "banktype") + " " + text(bank, "account"));
        // -5 is 140 (P1 100 + P2 40, both status B) minus 145 (P1, P2 and P3 5); compareTo ignores
        // the BigDecimal scale.
        assertEquals(0, new BigDecimal("-5").compareTo((BigDecimal) bank.getModel().getValue("amount")));
        assertEquals("http://127.0.0.1:8080/ierp/attachment/img/cmb.png", bank.getModel().getValue("banklogo"));
        assertTrue(bank.isVisible("accountname"));
        FormView add = show.getChildren().get(1);
        FormView sub = show.getChildren().get(2);
        // The first calculation card follows the bank card directly, so its operator panel is
        // hidden while the second card's panel is shown.
        assertFalse("the + after the model is not drawn", add.isVisible("leftflex"));
        assertEquals("+ 已提交 cas_paybill名", text(add, "left") + " " + text(add, "explain") + " " + text(add, "calbill"));
        assertEquals("-", text(sub, "left"));
        assertTrue(sub.isVisible("leftflex"));

        // The detail list holds only the bills the row's condition admits, P1 and P2 but not P3.
        add.click("viewdeatil");
        ListView details = (ListView) add.getChild("cas_paybill");
        assertEquals(2, details.getBillList().getCurrentListAllRowCollection().size());
        Object p2 = details.getBillList().getCurrentListAllRowCollection().get(1).getPrimaryKeyValue();
        // Returning a row selected in the detail list makes the card open that bill, in view
        // status, as its child.
        details.select(p2);
        details.returnDataToParent(details.getBillList().getSelectedRows());
        details.close();
        FormView opened = add.getChild("cas_paybill");
        assertTrue(opened.getFormShowParameter() instanceof BillShowParameter);
        assertEquals("P2", opened.getModel().getValue("billno"));
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());

        // Refresh redraws the cards in place, so the content panel still holds 3 items and not 6.
        show.invokeOperation("refresh");
        assertEquals(3, ((Container) show.getControl("contentpanel")).getItems().size());
    }

    @Test
    public void cardsOfOneDetailTheBankJournalAndABlankAccount() {
        // A card can be opened from a serialized bean alone, without a saved model.
        BalanceModelBean bean = new BalanceModelBean();
        bean.setCalCard(true);
        bean.setCalFormula("add");
        bean.setShowDetail(true);
        bean.setAmount(new BigDecimal("5"));
        bean.setDetailEntity("cas_bankjournalformrpt");
        bean.setAccountId(7L);
        bean.setCompanyId(8L);
        FormView card = open("fcs_balancemodel_card", "bean", SerializationUtils.toJsonString(bean));
        assertTrue(card.isVisible("viewdeatil") && card.isVisible("leftflex"));
        // With the bank journal report as the detail entity, the link opens the report. It passes
        // account 7, company 8 and datetype 2 in a Base64-serialized FilterInfo under
        // balance_filter, together with a custom query plugin.
        card.click("viewdeatil");
        ReportShowParameter report = (ReportShowParameter) card.getChild("cas_bankjournalformrpt").getFormShowParameter();
        FilterInfo filter = (FilterInfo) SerializationUtils.deSerializeFromBase64(report.getCustomParam("balance_filter"));
        assertEquals("2 7 8", filter.getValue("datetype") + " " + filter.getValue("accountbank") + " " + filter.getValue("org"));
        assertEquals(Arrays.asList("kd.bos.ext.tmc.plugin.BankJournalInitQueryReportPlugin"), report.getCustPlugins());

        // With exactly one detail id, the link opens that bill itself instead of a list.
        DynamicObject p3 = BusinessDataServiceHelper.loadSingle("cas_paybill", "id", new QFilter("billno", "=", "P3").toArray());
        bean.setDetailEntity("cas_paybill");
        bean.setDetailIds(Collections.singleton((Long) p3.getPkValue()));
        card = open("fcs_balancemodel_card", "bean", SerializationUtils.toJsonString(bean));
        card.click("viewdeatil");
        assertEquals("P3", card.getChild("cas_paybill").getModel().getValue("billno"));

        BalanceModelBean blank = new BalanceModelBean();
        // An account of &nbsp; counts as blank, so the bank card hides the account name.
        blank.setAccount("&nbsp;");
        assertFalse(open("fcs_bankmodel_card", "bean", SerializationUtils.toJsonString(blank)).isVisible("accountname"));
    }

    @Test
    public void listQueriesTheSelectedModelsBalancesByAccountAndCurrency() {
        ListView models = list("fcs_balancemodel");
        // With no model selected, the query button opens nothing.
        models.clickItem("tblmodelquery");
        assertTrue(models.getChildren().isEmpty());
        models.select(model.getPkValue());
        models.clickItem("tblmodelquery");
        FormView query = models.getChild("fcs_model_query");
        assertEquals(model.getPkValue(), query.getFormShowParameter().getCustomParam("billid"));
        // Confirming with only the account set is refused with a hint, and no display form opens.
        query.setValue("accountbank", account.getPkValue());
        query.click("btnok");
        assertEquals(Arrays.asList("请选择银行账号及币别。"), query.getMessages());
        query.setValue("currency", cny.getPkValue());
        query.click("btnok");
        // Once both are set, the display opens with model, account and currency ids as strings and
        // draws the same -5 balance as the direct open.
        FormView show = query.getChild("fcs_balancemodel_show");
        assertEquals(Arrays.asList(model.getPkValue().toString(), account.getPkValue().toString(), cny.getPkValue().toString()),
                Arrays.asList(show.getFormShowParameter().getCustomParam("balanceModelId"),
                        show.getFormShowParameter().getCustomParam("accountId"), show.getFormShowParameter().getCustomParam("currencyId")));
        assertEquals("可用余额", text(show, "title"));
        assertEquals(0, new BigDecimal("-5").compareTo((BigDecimal) show.getChildren().get(0).getModel().getValue("amount")));
    }

    @Test
    public void editPicksFieldsAndConditionsAndClearsWhatDependsOnAChange() {
        FormView edit = bill(model);
        IDataModel m = edit.getModel();
        // The model already has two rows, so this new row has index 2 and no calculation bill, and
        // the amount picker refuses to open for it.
        m.createNewEntryRow("entry");
        edit.click("calamount");
        assertEquals("请选择【参与计算单据（或基础资料）】。", edit.getMessages().get(0));
        // Row 1 is the subtract row on cas_paybill; its currency picker tree offers currency
        // fields and leaves out amount.
        m.setEntryCurrentRowIndex("entry", 1);
        edit.click("calcurrency");
        FormView picker = edit.getChild("botp_selectfield");
        String nodes = picker.getFormShowParameter().getCustomParam("treenodes");
        assertTrue(nodes.contains("\"currency\"") && !nodes.contains("\"amount\""));
        picker.returnDataToParent("currency");
        picker.close();
        assertEquals("currency", m.getValue("currencyprop", 1));
        // The condition dialog opens with head fields only and without the expression tab, and the
        // row keeps the exprDesc text of the returned JSON.
        edit.click("applyconditiondesc");
        FormView cond = edit.getChild("fcs_ctrlcondition");
        assertFalse(cond.isVisible("tabpageap_expression"));
        assertEquals("true", cond.getFormShowParameter().getCustomParam("onlyheadfield"));
        cond.returnDataToParent("{\"exprDesc\":\"状态等于暂存\"}");
        cond.close();
        assertEquals("状态等于暂存", m.getValue("applyconditiondesc", 1));
        // Clearing a picker's display field clears its stored property too.
        edit.setValue("calcurrency", "", 1);
        assertEquals("", m.getValue("currencyprop", 1));
        // Switching a row's calculation bill to another entity clears every property picked from
        // the old one, the condition tag included.
        edit.setValue("calbill", "fcs_balancemodel", 0);
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(m.getValue("amountprop", 0), m.getValue("accountprop", 0),
                m.getValue("applycondition_tag", 0)));

        // The business bill set keeps the same rules: without a bill no picker opens, and changing
        // the bill clears the picked account field.
        m.createNewEntryRow("bizbillset");
        edit.click("accountbank");
        assertEquals("请选择【适用业务单据】。", edit.getMessages().get(1));
        edit.setValue("bizbill", "cas_paybill");
        edit.click("accountbank");
        picker = edit.getChild("botp_selectfield");
        picker.returnDataToParent("account");
        picker.close();
        assertEquals("account", m.getValue("accountbankprop"));
        edit.setValue("bizbill", "fcs_balancemodel");
        assertEquals("", m.getValue("accountbankprop"));
    }

    @Test
    public void customRowsTakeAMicroServiceAndThePreviewFollowsTheRows() {
        // On a new, unsaved model the preview panel stays hidden until the first save.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("fcs_balancemodel");
        FormView edit = FormView.open(p);
        IDataModel m = edit.getModel();
        assertFalse(edit.isVisible("fp_model"));
        assertFalse(edit.isVisible("balancetype") || edit.isMustInput("balancetype"));
        // Turning partcal on defaults balancetype to book and makes it visible and required.
        edit.setValue("partcal", true);
        assertEquals("book", m.getValue("balancetype"));
        assertTrue(edit.isVisible("balancetype") && edit.isMustInput("balancetype"));
        edit.setValue("modeltype", model.getDynamicObject("modeltype"));

        m.createNewEntryRow("entry");
        // The microservice dialog opens only for custom rows, and for a custom row the bill picker
        // returns null with a hint instead.
        edit.click("microservice");
        assertEquals("“是否自定义”为否时，不允许维护微服务。", edit.getMessages().get(0));
        edit.setValue("custom", true, 0);
        assertNull(edit.openF7("calbill", 0));
        assertEquals("微服务开关为是不需要设置此信息。", edit.getMessages().get(1));
        edit.click("microservice");
        FormView service = edit.getChild("fcs_microservice");
        service.setValue("servicename", "balanceService");
        service.setValue("methodname", "getBalance");
        // OK writes the service name to the row and the whole config, method name included, to the
        // JSON tag.
        service.clickItem("ok");
        assertEquals("balanceService", m.getValue("microservice", 0));
        assertTrue(((String) m.getValue("mserviceconfig_tag", 0)).contains("getBalance"));
        // Turning custom off clears the stored service config.
        edit.setValue("custom", false, 0);
        assertEquals("", m.getValue("mserviceconfig_tag", 0));
        edit.setValue("calbill", "cas_paybill", 0);

        edit.setValue("calformula", "subtract", 0);
        edit.setValue("explain", "付款", 0);
        // Saving draws the preview into recordcontain without its operate panel. The first
        // calculation card reads + 即时余额 and is followed by the row's - 付款.
        edit.invokeOperation("save");
        assertTrue(edit.isVisible("fp_model"));
        FormView preview = edit.getChild("fcs_balancemodel_show");
        assertEquals("recordcontain", preview.getFormShowParameter().getOpenStyle().getTargetKey());
        assertFalse(preview.isVisible("operatepanel"));
        assertEquals("可用余额", text(preview.getChildren().get(0), "balancetype"));
        assertEquals(Arrays.asList("+ 即时余额", "- 付款"), preview.getChildren().subList(1, 3).stream()
                .map(c -> text(c, "left") + " " + text(c, "explain")).collect(Collectors.toList()));
    }
}
