/*
 * Handles the confirm button of the balance-model query panel. Once both a bank account and a
 * currency are chosen, it opens fcs_balancemodel_show as a modal form. The three custom parameters
 * are strings: the balance model id received from the caller, and the primary keys of the account
 * and the currency.
 */
package kd.tmc.fcs.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 余额模型查询：选择银行账号及币别后查看模型余额
 */
public class BalanceModelQueryPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for btnok.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            // If either value is empty, the method shows a tip and returns, so no form opens.
            if (EmptyUtil.isAnyoneEmpty(accountBank, currency)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择银行账号及币别。", "BalanceModelQueryPlugin_0", "tmc-fcs-formplugin"));
                return;
            }
            //列表选中的余额模型
            Object billId = this.getView().getFormShowParameter().getCustomParam("billid");
            //余额模型展示：模型、账号、币别以文本传入
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fcs_balancemodel_show");
            // billid must be present in the caller's parameters, because toString is called on it
            // directly.
            showParameter.setCustomParam("balanceModelId", billId.toString());
            showParameter.setCustomParam("accountId", accountBank.getPkValue().toString());
            showParameter.setCustomParam("currencyId", currency.getPkValue().toString());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }
}
