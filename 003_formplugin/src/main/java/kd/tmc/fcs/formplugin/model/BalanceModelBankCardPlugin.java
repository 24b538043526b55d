/*
 * Fills a read-only bank card from a BalanceModelBean passed as JSON in the "bean" custom
 * parameter when the form's new data is created. Label controls get the balance type, bank type,
 * bank and account text, while amount, currency and the bank logo go into model fields.
 */
package kd.tmc.fcs.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.bean.BalanceModelBean;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BalanceModelBankCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取参数
        String json = (String) this.getView().getFormShowParameter().getCustomParam("bean");
        BalanceModelBean bean = SerializationUtils.fromJsonString(json, BalanceModelBean.class);
        //余额类型
        Label balanceType = getControl("balancetype");
        balanceType.setText(bean.getBalanceType());
        //余额
        getModel().setValue("amount", bean.getAmount());
        //币别
        getModel().setValue("currency", bean.getCurrency());
        //银行类型
        Label bankType = getControl("banktype");
        bankType.setText(bean.getBankType());
        //银行
        Label bank = getControl("bank");
        bank.setText(bean.getBank());
        //账号
        Label account = getControl("account");
        String accountName = bean.getAccount();
        account.setText(accountName);
        // The account label keeps the "&nbsp;" placeholder text, but the account-name area is
        // hidden whenever the account is exactly that placeholder.
        this.getView().setVisible(!"&nbsp;".equals(accountName), "accountname");
        //银行图标赋值
        if (EmptyUtil.isNoEmpty(bean.getBankLogo())) {
            getModel().setValue("banklogo", TmcAttachmentHelper.getRealPath(bean.getBankLogo()));
        }
    }
}
