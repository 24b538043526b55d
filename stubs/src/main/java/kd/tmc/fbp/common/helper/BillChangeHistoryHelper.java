// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/** Keeps a bill's values as they are before a change, as a tmc_billchangehistory row. */
public class BillChangeHistoryHelper {
    public static void addChangeHistory(DynamicObject changeBill, String changeReason, String changeDesc,
            String version, String changeType, DynamicObject bill) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("tmc_billchangehistory");
        history.set("billentity", bill.getDataEntityType().getName());
        history.set("billid", bill.getPkValue());
        history.set("changebillid", changeBill == null ? null : changeBill.getPkValue());
        history.set("changereason", changeReason);
        history.set("changedesc", changeDesc);
        history.set("version", version);
        history.set("changetype", changeType);
        history.set("content", DynamicObjectSerializeUtil.serialize(new Object[] {bill}, bill.getDataEntityType()));
        SaveServiceHelper.save(new DynamicObject[] {history});
    }
}
