/*
 * Drives the fcs services through DispatchServiceHelper. main saves metadata rows for two
 * entities, a source payment request and a payment bill linked to it, then calls checkPayAccess
 * three times, printing each result. Between those calls it saves first the fcs_payaccess row and
 * then the fcs_checkctrl binding, so the three printouts show the bill before registration, after
 * it, and after binding. It then saves a blacklist row and calls savePayAccessAndCheckRepeat and
 * checkRepeat. Last, it prints the categories and first series data of a chart in the
 * fcs_payrepeatcard form.
 */
package kd.tmc.fcs.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Starts the stand-in host, registers a pay access from a payment request to a payment bill, pushes a
 * payment bill and asks the pay-access service whether it may be created; then checks it for a repeat
 * and opens the app's pay-repeat home card, which counts the checks.
 */
public class Example {

    public static void main(String[] args) {
        // Each entity is saved as both a bos_entityobject and a bos_billmainentity row, with id
        // and number equal to the entity key.
        for (String[] e : new String[][] {{"ap_payapply", "付款申请单"}, {"cas_paybill", "付款单"}}) {
            for (String entity : new String[] {"bos_entityobject", "bos_billmainentity"}) {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                o.set("id", e[0]);
                o.set("number", e[0]);
                o.set("name", e[1]);
                save(o);
            }
        }
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("ap_payapply");
        src.set("billno", "FKSQ-001");
        src.set("amount", 100);
        save(src);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", "FK-001");
        bill.set("amount", 100);
        // The billhead_lk row links the bill to src: the table id of ap_payapply, and the source
        // bill's key in both billhead_lk_sbillid and billhead_lk_sid.
        DynamicObject lk = bill.getDynamicObjectCollection("billhead_lk").addNew();
        lk.set("billhead_lk_stableid", EntityMetadataCache.loadTableDefine("ap_payapply", "ap_payapply").getTableId());
        lk.set("billhead_lk_sbillid", src.getPkValue());
        lk.set("billhead_lk_sid", src.getPkValue());
        save(bill);

        // The same variables map is passed to every pay-access call below.
        Map<String, String> variables = new HashMap<>();
        System.out.println("未注册支付准入: " + check(bill, variables));
        DynamicObject access = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess");
        access.set("number", "PA-001");
        access.set("name", "付款申请单->付款单");
        access.set("srcentity", "ap_payapply");
        access.set("destentity", "cas_paybill");
        access.set("isbotpadd", true);
        save(access);
        System.out.println("未绑定防重服务: " + check(bill, variables));
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("fcs_checkctrl");
        ctrl.set("number", "CC-001");
        // Binds repeat control for cas_paybill from ap_payapply to the access object saved just
        // above.
        ctrl.set("payaccess", access);
        ctrl.set("ctrlentity", "cas_paybill");
        ctrl.set("srcentity", "ap_payapply");
        save(ctrl);
        System.out.println("已注册并绑定: " + check(bill, variables));

        DynamicObject black = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess_blacklist");
        black.set("number", "cas_paybill");
        black.set("name", "付款单");
        black.set("destentity", "cas_paybill");
        save(black);
        DispatchServiceHelper.invokeBizService("tmc", "fcs", "payAccessService", "savePayAccessAndCheckRepeat",
                new DynamicObject[] {bill}, "save", variables);
        DispatchServiceHelper.invokeBizService("tmc", "fcs", "payAccessRepeatCtrlService", "checkRepeat",
                new DynamicObject[] {bill}, "save", false);
        FormShowParameter card = new FormShowParameter();
        card.setFormId("fcs_payrepeatcard");
        // histogramchartap is the chart control read from the opened form. Its first series is
        // cast to BarSeries to print its data.
        Chart bars = FormView.open(card).getControl("histogramchartap");
        System.out.println("支付防重校验卡片: " + bars.getXAxis().getCategorys() + " "
                + ((BarSeries) bars.getSeries().get(0)).getData());
    }

    /**
     * After the bills, the arguments are the variables map and the flags true and false, unchanged
     * on every check.
     */
    private static Object check(DynamicObject bill, Map<String, String> variables) {
        return DispatchServiceHelper.invokeBizService("tmc", "fcs", "payAccessService", "checkPayAccess",
                new DynamicObject[] {bill}, variables, true, false);
    }

    /**
     * Saves one object at a time, wrapped in a one-element array for SaveServiceHelper.
     */
    private static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }
}
