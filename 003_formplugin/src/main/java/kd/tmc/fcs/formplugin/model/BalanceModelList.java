/*
 * On the template list, clicking the "tblmodelquery" toolbar item opens the "fcs_model_query" form
 * as a modal dialog and passes the selected row's id as "billid". If no row is selected, nothing
 * is opened here.
 */
package kd.tmc.fcs.formplugin.model;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * @Description 余额表模板：列表页面插件
 */
public class BalanceModelList extends AbstractTmcBillBaseList {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tblmodelquery".equals(itemKey)) {
            Long selectedId = super.getSelectedId();
            if (selectedId != null) {
                FormShowParameter showForm = new FormShowParameter();
                showForm.setFormId("fcs_model_query");
                showForm.setCustomParam("billid", selectedId);
                showForm.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showForm);
            }
        }
    }
}
