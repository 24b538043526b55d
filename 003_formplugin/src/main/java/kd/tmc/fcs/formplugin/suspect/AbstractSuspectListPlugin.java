/*
 * Opens the source bill that the focused suspect record points to, in view mode on a new main tab,
 * for the list plugins that extend this class.
 */
package kd.tmc.fcs.formplugin.suspect;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

public class AbstractSuspectListPlugin extends AbstractTmcListPlugin {

    /**
     * Takes the focused row's key from the list control and loads only id, billentity and billid
     * of that suspect record. It then opens billid as the bill key, with the billentity's number
     * as the form.
     */
    void showDestBill() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // 打开目标单据界面
        DynamicObject suspectBill = TmcDataServiceHelper.loadSingle(primaryKeyValue, "fcs_suspectbill", "id,billentity,billid");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setPkId(suspectBill.getLong("billid"));
        parameter.setFormId(suspectBill.getDynamicObject("billentity").getString("number"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
