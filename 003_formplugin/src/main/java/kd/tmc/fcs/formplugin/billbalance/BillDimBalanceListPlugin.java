/*
 * Gives the bill balance dimension list two actions, both keyed on the selected row's id; with no
 * row selected, neither does anything. "querybalance" runs after its operation and opens the list
 * of the balance entity stored on the selected record. "updatebalance" runs before its operation
 * and opens the rebuild dialog modally, passing the record's bill entity number and filter tag.
 * When that dialog closes with data, the plugin runs the "rebuildbalance" operation on the
 * selected record with the returned dates and bill ids, then refreshes the list.
 */
package kd.tmc.fcs.formplugin.billbalance;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * <p>单据余额维度表 - 列表插件</p>
 */
public class BillDimBalanceListPlugin extends AbstractTmcBillBaseList {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners("querybalance", "updatebalance");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        switch (formOperate.getOperateKey()) {
            case "updatebalance":
                // The operation is not cancelled here; the rebuild itself only runs later, from
                // closedCallBack, once the dialog returns data.
                showRebuildBalanceForm();
                break;
            default:
                break;
        }
    }

    // 打开重建单据余额表界面
    private void showRebuildBalanceForm() {
        Long selectedId = this.getSelectedId();
        // getSelectedId gives null when no row is selected, so no dialog opens.
        if (selectedId == null)
            return;

        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("fcs_rebuildbillbalance");
        QFilter qFilter = new QFilter("id", "=", selectedId);
        String selectFields = String.join(",", Arrays.asList("billentity.number", "billfilter_tag"));
        // These two values become custom params that RebuildBillBalancePlugin.openBillForm reads
        // back under the same keys.
        DynamicObject billDim = QueryServiceHelper.queryOne("fcs_billdimbalance", selectFields, qFilter.toArray());
        parameter.setCustomParam("billentity", billDim.getString("billentity.number"));
        parameter.setCustomParam("billfilter_tag", billDim.getString("billfilter_tag"));
        // closedCallBack matches this action id to start the rebuild.
        parameter.setCloseCallBack(new CloseCallBack(this, "rebuildbalance"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        switch (formOperate.getOperateKey()) {
            case "querybalance":
                showBillBalanceListForm();
                break;
            default:
                break;
        }
    }

    // 显示单据余额表列表
    private void showBillBalanceListForm() {
        Long selectedId = this.getSelectedId();
        if (selectedId == null)
            return;
        QFilter qFilter = new QFilter("id", "=", selectedId);
        DynamicObject billDim = QueryServiceHelper.queryOne("fcs_billdimbalance", "billbalentity.number", qFilter.toArray());
        // The list opened is for the entity whose number is stored in billbalentity on the
        // selected dimension record.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(
                billDim.getString("billbalentity.number"), true, 0, false);
        this.getView().showForm(parameter);
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        switch (evt.getActionId()) {
            case "rebuildbalance":
                // The dialog only returns data after a successful ok operation, so closing it any
                // other way leaves nothing to rebuild.
                if (EmptyUtil.isEmpty(returnData))
                    return;
                
                rebuildBillBalance((Map<String, Object>)returnData);
                // Refreshes the list so it reflects the result of the rebuild.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    // 重建单据余额表
    private void rebuildBillBalance(Map<String, Object> returnData) {
        // Keys match those set in RebuildBillBalancePlugin.afterDoOperation, where each is added
        // only if present, so any of these may be null. Dates arrive as "yyyy-MM-dd" strings and
        // billIds as comma-joined keys such as "101,102".
        String beginDate = (String)returnData.get("beginDate");
        String endDate = (String)returnData.get("endDate");
        String selBillIds = (String)returnData.get("billIds");
        // The selection is read again at callback time, so the operation targets whichever row is
        // selected when the dialog closes.
        Long selectedId = this.getSelectedId();
        OperateOption option = OperateOption.create();
        option.setVariableValue("beginDate", beginDate);
        option.setVariableValue("endDate", endDate);
        option.setVariableValue("billIds", selBillIds);
        // The three values reach the rebuildbalance operation only as option variables, not as
        // fields of the record.
        TmcOperateServiceHelper.execOperate("rebuildbalance", "fcs_billdimbalance",
                new Long[]{selectedId}, option);
    }
}
