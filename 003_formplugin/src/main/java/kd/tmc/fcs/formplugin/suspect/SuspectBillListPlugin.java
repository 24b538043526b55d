/*
 * Lists suspect-duplicate records of the landing and control types and opens related bills from
 * hyperlinks. A billno link opens the bill the suspect record points to. An entry link opens the
 * bill referenced by that suspect entry row. After confirm or cancelconfirm, the list refreshes.
 */
package kd.tmc.fcs.formplugin.suspect;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.SuspectCtrlTypeEnum;

public class SuspectBillListPlugin extends AbstractSuspectListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // Rows of any other control type never appear in this list.
        QFilter qFilter = new QFilter("ctrltype", QCP.in, Arrays.asList( SuspectCtrlTypeEnum.LANDING.getValue(),
                SuspectCtrlTypeEnum.CONTROL.getValue()));
        e.getQFilters().add(qFilter);
    }

    @Override
    public void entryHyperLinkClick(EntryHyperLinkClickEvent evt) {
        // Loads the suspect record with its entry fields and picks the entry row whose key equals
        // the clicked entry key. It opens that row's suspectbillid, in view mode, with the form
        // number of suspectbillentity. If no record or matching row is found, nothing opens.
        super.entryHyperLinkClick(evt);
        // 源单ID
        long billPK = Long.parseLong(evt.getPk().toString());
        // 目标单据分录ID
        Object entryPk = evt.getEntryPk();
        // 打开目标单据界面
        QFilter qFilter = new QFilter("id", QCP.equals, billPK);
        DynamicObject[] suspectBills = BusinessDataServiceHelper.load("fcs_suspectbill",
                "id,suspectentry,suspectentry.suspectbillno,suspectentry.suspectbillid,suspectentry.suspectbillentity"
                , new QFilter[] {qFilter});
        if (!EmptyUtil.isEmpty(suspectBills)){
            DynamicObjectCollection suspectentry = suspectBills[0].getDynamicObjectCollection("suspectentry");
            // Matching relies on equals between the clicked key object and each row's key value.
            List<DynamicObject> selectedEntry = suspectentry.stream().filter(e -> entryPk.equals(e.getPkValue())).collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(selectedEntry)){
                BillShowParameter parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setPkId(selectedEntry.get(0).getLong("suspectbillid"));
                parameter.setFormId(selectedEntry.get(0).getDynamicObject("suspectbillentity").getString("number"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default link handling is cancelled for every field. Only billno opens a bill, so links
        // on other fields do nothing.
        args.setCancel(true);
        if ("billno".equals(args.getFieldName())) {
            showDestBill();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey){
            // Both operations change confirm state, so the list is reloaded to show the new
            // values.
            case "confirm":
            case "cancelconfirm":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }
}
