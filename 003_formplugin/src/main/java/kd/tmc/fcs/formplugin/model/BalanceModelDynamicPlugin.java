/*
 * Shows a balance model as a row of cards created at run time inside "contentpanel". afterBindData
 * can hide the operation bars. Unless a bean list is supplied, it copies the model, account and
 * currency ids from the form parameters into the model. It then calls loadCardInfo, which a
 * successful refresh calls again. loadCardInfo removes the cards of the previous load using keys
 * kept in the page cache, builds the beans and opens each as a child form in its own flex panel.
 */
package kd.tmc.fcs.formplugin.model;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.tmc.fbp.common.bean.BalanceModelBean;
import kd.tmc.fbp.common.helper.BalanceModelHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 余额模型-动态表单插件
 */
public class BalanceModelDynamicPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //隐藏关闭及刷新操作栏
        String operatePanel = (String) this.getView().getFormShowParameter().getCustomParam("operatepanel");
        if ("hidden".equals(operatePanel)) {
            // Only the value "hidden" hides them, and the operation and title panels are hidden
            // together.
            this.getView().setVisible(false, "operatepanel", "titlepanel");
        }
        //获取参数
        String showFormModel = (String) this.getView().getFormShowParameter().getCustomParam("showformmodel");
        //未传入模型数据-需要赋值
        if (!"true".equals(showFormModel)) {
            //计算模型Id
            String balanceModelId = (String) this.getView().getFormShowParameter().getCustomParam("balanceModelId");
            // The ids arrive as strings and go through Long.parseLong, so each must be present and
            // numeric whenever showformmodel is not "true".
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "billid", Long.parseLong(balanceModelId));
            //账号
            String accountId = (String) this.getView().getFormShowParameter().getCustomParam("accountId");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "accountbank", Long.parseLong(accountId));
            //币别
            String currencyId = (String) this.getView().getFormShowParameter().getCustomParam("currencyId");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", Long.parseLong(currencyId));
        }
        loadCardInfo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        //刷新
        if ("refresh".equals(operateKey) && opResult.isSuccess()) {
            this.loadCardInfo();
        }
    }

    private void loadCardInfo() {
        //流式布局容器
        Container control = this.getControl("contentpanel");
        String keyStr = this.getPageCache().get("keyList");
        // Panels from the last load are deleted first; without this a refresh would add card0,
        // card1 and so on again beside existing panels with the same keys.
        if (EmptyUtil.isNoEmpty(keyStr)) {
            List<String> keyList = SerializationUtils.fromJsonString(keyStr, List.class);
            control.deleteControls(keyList.toArray(new String[0]));
            this.getPageCache().remove("keyList");
        }
        //更新时间
        String time = DateUtils.formatString(DateUtils.getCurrentTime(), "yyyy-MM-dd HH:mm:ss");
        Label timeLabel = this.getControl("time");
        timeLabel.setText(ResManager.loadKDString("（更新时间：%s）", "BalanceModelDynamicPlugin_0", "tmc-fcs-formplugin", time));
        //组装数据
        List<BalanceModelBean> beanLists;
        //获取参数
        String showFormModel = (String) this.getView().getFormShowParameter().getCustomParam("showformmodel");
        // With showformmodel "true" the beans arrive ready-made as a JSONArray; otherwise they are
        // computed from the bill id, account and currency that afterBindData put into the model.
        if ("true".equals(showFormModel)) {
            JSONArray jsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("balancemodelbean");
            beanLists = jsonArray.toJavaList(BalanceModelBean.class);
        } else {
            /// 计算模型
            Long billid = (Long) this.getModel().getValue("billid");
            //账号
            DynamicObject accountBank = (DynamicObject) this.getModel().getValue("accountbank");
            long accountId = accountBank.getLong("id");
            //币别
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            long currencyId = currency.getLong("id");
            beanLists = BalanceModelHelper.getBalaceModelBeanList(billid, accountId, currencyId);
        }
        //模板的title  即选择模型的视为模板的title
        String title = beanLists.stream().filter(s -> !s.isCalCard()).map(BalanceModelBean::getBalanceType).findFirst().orElse(null);
        Label titleLabel = this.getControl("title");
        titleLabel.setText(title);
        //用于释放
        List<String> keyList = new ArrayList<>(10);
        //动态创建卡片
        for (int i = 0; i < beanLists.size(); i++) {
            FlexPanelAp flex = new FlexPanelAp();
            BalanceModelBean bean = beanLists.get(i);
            // Keys follow the list index, e.g. three beans give card0, card1 and card2, and each
            // key is recorded so the next load can delete its panel.
            String key = "card" + i;
            keyList.add(key);
            flex.setKey(key);
            // 不可被拉伸 不可被压缩
            flex.setGrow(0);
            flex.setShrink(0);
            control.addControls(Collections.singletonList(flex.createControl()));
            // 给卡片动态加载显示数据
            String formId = "fcs_balancemodel_card";
            // Calculation cards open fcs_balancemodel_card and the others fcs_bankmodel_card, each
            // shown inside the panel whose key matches its target key.
            if (!bean.isCalCard()) {
                formId = "fcs_bankmodel_card";
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("card" + i);
            showParameter.setCustomParam("bean", SerializationUtils.toJsonString(bean));
            //如果是第二个卡片（加减号）一个加一个线  模型和计算符号(加)为一组  特殊处理
            if (i == 1) {
                showParameter.setCustomParam("isCalCardFirst", "true");
            }
            this.getView().showForm(showParameter);
        }
        // Saved after all cards are opened so the next load or refresh knows which panels to
        // remove.
        getPageCache().put("keyList", SerializationUtils.toJsonString(keyList));
    }

}
