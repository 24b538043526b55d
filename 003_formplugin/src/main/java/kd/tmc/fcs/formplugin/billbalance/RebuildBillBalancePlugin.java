/*
 * Collects the parameters for a bill balance rebuild in a dialog and hands them back to the
 * opener. Clicking selbill opens a list of the bill entity named in the custom params, filtered by
 * the filter tag when one is given. When that list closes, the chosen primary keys go into the
 * page cache and their display numbers into the selbill field. After a successful ok, the cached
 * ids and the two dates go into a map that is returned to the parent, and the dialog closes. If no
 * bills were picked before ok, billIds is left out of the map.
 */
package kd.tmc.fcs.formplugin.billbalance;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.selectprop.EntityFilterHelper;

/**
 * <p>重建单据余额表</p>
 */
public class RebuildBillBalancePlugin extends AbstractFormPlugin {
    
    /**
     * One key serves as the field, the clickable control and the close callback action id.
     */
    private static final String PROP_SELBILL = "selbill";
    /**
     * Page cache key holding the selected primary keys, comma-joined.
     */
    private static final String PARAM_SELBILLID = "selbillid";
    private static final String OP_OK = "ok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        // click only acts on selbill; ok is handled in afterDoOperation.
        this.addClickListeners(PROP_SELBILL, OP_OK);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Ignores click sources that are not controls before casting.
        if (!(source instanceof Control))
            return;
        
        String key = ((Control)evt.getSource()).getKey();
        if (PROP_SELBILL.equals(key)) {
            openBillForm();
        }
    }

    // 选择单据弹出列表
    private void openBillForm() {
        FormShowParameter param = this.getView().getFormShowParameter();
        Map<String, Object> customParams = param.getCustomParams();
        String billEntity = (String)customParams.get("billentity");
        ListShowParameter paramter = ShowFormHelper.createShowListForm(billEntity, true);
        
        String billFilterTag = (String)customParams.get("billfilter_tag");
        // The filter is only applied when a tag was passed; otherwise every bill of the entity is
        // listed.
        if (EmptyUtil.isNoEmpty(billFilterTag)) {
            QFilter billFilter = EntityFilterHelper.getFilterGridFilter(billFilterTag, billEntity);
            paramter.getListFilterParameter().setFilter(billFilter);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, PROP_SELBILL);
        paramter.setCloseCallBack(closeCallBack);
        this.getView().showForm(paramter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (PROP_SELBILL.equals(actionId)) {
            ListSelectedRowCollection selectedRow = (ListSelectedRowCollection)evt.getReturnData();
            // Cancelling the selection list returns nothing, so the earlier selection stays.
            if (EmptyUtil.isEmpty(selectedRow))
                return;
            
            List<Object> billIds = selectedRow.stream()
                    .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Each label prefers the bill number and falls back to the number, so rows labelled
            // "A1" (bill number) and "N2" (number only) show as "A1,N2".
            List<String> billNos = selectedRow.stream()
                    .map(d -> EmptyUtil.isNoEmpty(d.getBillNo())? d.getBillNo() : d.getNumber())
                    .collect(Collectors.toList());
            String selBillIds = billIds.stream().map(Object::toString).collect(Collectors.joining(","));
            String selBillNos = String.join(",", billNos);
            // Ids are cached apart from the field because the field shows display numbers, not
            // keys.
            this.getPageCache().put(PARAM_SELBILLID, selBillIds);
            // Sets the text without firing data-changed handling, then refreshes the view to show
            // it.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), PROP_SELBILL, selBillNos);
            this.getView().updateView();
            
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult opResult = args.getOperationResult();
        // Only a successful ok produces return data; a failed ok leaves the dialog open.
        if (opResult != null && opResult.isSuccess()) {
            if (OP_OK.equals(args.getOperateKey())) {
                Map<String, Object> returnData = new HashMap<>();
                String selBillId = this.getPageCache().get(PARAM_SELBILLID);
                // Keys are added only when present, so the parent must allow any of them to be
                // missing.
                if (EmptyUtil.isNoEmpty(selBillId))
                    returnData.put("billIds", selBillId);
                
                Date beginDate = (Date)this.getModel().getValue("beginDate");
                // Formatted as text, e.g. 1 March 2024 becomes "2024-03-01", which the parent
                // casts to String.
                if (beginDate != null)
                    returnData.put("beginDate", DateUtils.formatString(beginDate, "yyyy-MM-dd"));
                    
                Date endDate = (Date)this.getModel().getValue("endDate");
                if (endDate != null)
                    returnData.put("endDate", DateUtils.formatString(endDate, "yyyy-MM-dd"));
                
                // The parent receives this map in its closedCallBack under its own action id.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
