package kd.tmc.fcs.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data for the pay-access and repeat-control tests: a payment bill (cas_paybill) pushed from a
 * payment request (ap_payapply, head links) or an AP bill (ap_finapbill, entry links), or made by code.
 */
public final class TestData {
    public static final String SRC = "ap_payapply";
    public static final String ENTRY_SRC = "ap_finapbill";
    public static final String DEST = "cas_paybill";

    private TestData() {
    }

    public static void reset() {
        DataStore.clear();
        MQFactory.clear();
        RequestContext.set(new RequestContext());
        for (String[] e : new String[][] {{SRC, "付款申请单"}, {ENTRY_SRC, "财务应付单"}, {DEST, "付款单"}}) {
            for (String entity : new String[] {"bos_entityobject", "bos_billmainentity"}) {
                DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                o.set("id", e[0]);
                o.set("number", e[0]);
                o.set("name", e[1]);
                save(o);
            }
        }
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess_newparam");
        param.set("number", "NEW_PARAM");
        param.set("param", "fcs_newparam");
        save(param);
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("tmc", "fcs", service, method, args);
    }

    /** A saved source bill with the head amount and one entry row an entry amount. */
    public static DynamicObject srcBill(String entity, int amount, int... entryAmounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", entity + "-" + DataStore.newId());
        bill.set("amount", amount);
        for (int a : entryAmounts) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_amount", a);
        }
        return save(bill);
    }

    /** A saved payment bill pushed from the source bill's head (head link row). */
    public static DynamicObject pushed(DynamicObject src, int amount, int... entryAmounts) {
        DynamicObject bill = codeBill(amount, entryAmounts);
        link(bill, null, src, null);
        return save(bill);
    }

    /** A saved payment bill pushed from the source bill's entry rows, row by row. */
    public static DynamicObject pushedByEntry(DynamicObject src) {
        DynamicObject bill = codeBill(0);
        for (DynamicObject srcRow : src.getDynamicObjectCollection("entry")) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_amount", srcRow.get("e_amount"));
            link(bill, row, src, srcRow);
        }
        return save(bill);
    }

    /** Links the bill's head (row null) or an entry row to the source bill's head (srcRow null) or entry row. */
    public static void link(DynamicObject bill, DynamicObject row, DynamicObject src, DynamicObject srcRow) {
        String lkName = row == null ? "billhead_lk" : "entry_lk";
        String srcEntity = src.getDynamicObjectType().getName();
        DynamicObject lk = (row == null ? bill : row).getDynamicObjectCollection(lkName).addNew();
        lk.set(lkName + "_stableid", EntityMetadataCache.loadTableDefine(srcEntity, srcRow == null ? srcEntity : "entry").getTableId());
        lk.set(lkName + "_sbillid", src.getPkValue());
        lk.set(lkName + "_sid", srcRow == null ? src.getPkValue() : srcRow.getPkValue());
    }

    /** An unsaved payment bill made by code, with no link rows. */
    public static DynamicObject codeBill(int amount, int... entryAmounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(DEST);
        bill.set("billno", "FK-" + DataStore.newId());
        bill.set("amount", amount);
        for (int a : entryAmounts) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_amount", a);
        }
        return bill;
    }

    /** An enabled pay-access row from src to the payment bill. */
    public static DynamicObject payAccess(String src, boolean botp) {
        DynamicObject access = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess");
        access.set("number", "PA-" + src);
        access.set("name", src + "->" + DEST);
        access.set("srcentity", src);
        access.set("destentity", DEST);
        access.set("isbotpadd", botp);
        access.set("enable", "1");
        access.set("destlkpkfield", "sourcebillid");
        access.set("destlkfield", "sourcebillid");
        access.set("srclkprop", "1");
        return save(access);
    }

    /** An enabled repeat-control setting of the payment bill for the access, checking on submit. */
    public static DynamicObject checkCtrl(DynamicObject access, String src) {
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("fcs_checkctrl");
        ctrl.set("number", "CC-" + src);
        ctrl.set("payaccess", access);
        ctrl.set("ctrlentity", DEST);
        ctrl.set("srcentity", src);
        ctrl.set("enable", "1");
        ctrl.set("repeatop", ",submit,");
        ctrl.set("ctrlamtop", ",submit,");
        ctrl.set("repeatmessage", "重复付款");
        ctrl.set("ctrlmessage", "超额付款");
        return save(ctrl);
    }

    /** The enabled control node. */
    public static DynamicObject node(boolean fullLink, boolean async, boolean apiPass) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess_set");
        node.set("number", "NODE");
        node.set("enable", "1");
        node.set("isfulllink", fullLink);
        node.set("async", async);
        node.set("apipass", apiPass);
        return save(node);
    }

    public static DynamicObject blackList() {
        DynamicObject black = BusinessDataServiceHelper.newDynamicObject("fcs_payaccess_blacklist");
        black.set("number", "BL-" + DEST);
        black.set("destentity", DEST);
        black.set("enable", "1");
        return save(black);
    }

    public static Map<String, String> vars(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public static BigDecimal dec(int v) {
        return BigDecimal.valueOf(v);
    }
}
