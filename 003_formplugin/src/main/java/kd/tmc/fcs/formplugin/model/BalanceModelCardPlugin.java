/*
 * Shows one calculation card of a balance model and opens its source details on demand.
 * afterCreateNewData reads a BalanceModelBean from the "bean" JSON parameter and fills the symbol,
 * explanation, bill name, time, amount and currency. The "viewdeatil" button parses the same
 * parameter again and opens the bank journal report, a list filtered by id, or a single bill. When
 * a list is opened with a close callback, closedCallBack opens the bill of the first row the user
 * returns.
 */
package kd.tmc.fcs.formplugin.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.bean.BalanceModelBean;
import kd.tmc.fbp.common.enums.CalFormulaEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 余额模型卡片信息-计算类
 */
public class BalanceModelCardPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click reacts only to this key, so the key registered here and the one checked there must
        // stay identical, spelling included.
        this.addClickListeners("viewdeatil");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取参数
        String json = (String) this.getView().getFormShowParameter().getCustomParam("bean");
        BalanceModelBean bean = SerializationUtils.fromJsonString(json, BalanceModelBean.class);
        //计算公式
        String calFormula = bean.getCalFormula();
        //是否一个加一个线的卡片
        String isCalCardFirst = (String) this.getView().getFormShowParameter().getCustomParam("isCalCardFirst");
        //是否显示详情查看按钮
        boolean isShowDetail = bean.isShowDetail();
        this.getView().setVisible(isShowDetail, "viewdeatil");
        //计算符号
        Label left = getControl("left");
        left.setText(CalFormulaEnum.getSymbol(calFormula));
        //如果左侧是选择模型 计算方式为加，则不显示加号
        if ("true".equals(isCalCardFirst) && CalFormulaEnum.ADD.getValue().equals(calFormula)) {
            this.getView().setVisible(false, "leftflex");
        }
        //公式
        Label explain = getControl("explain");
        explain.setText(bean.getExplain());
        //计算单据
        Label calBill = getControl("calbill");
        calBill.setText(bean.getCalBillName());
        //最新时间
        Label lastTime = getControl("lasttime");
        lastTime.setText(bean.getLastTimeStr());
        //余额
        getModel().setValue("amount", bean.getAmount());
        //币别
        getModel().setValue("currency", bean.getCurrency());
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            //查看明细
            if ("viewdeatil".equals(key)) {
                //获取参数
                String json = (String) this.getView().getFormShowParameter().getCustomParam("bean");
                // The bean is parsed again from the form parameter rather than kept in a field, so
                // each click sees what the card was opened with.
                BalanceModelBean bean = SerializationUtils.fromJsonString(json, BalanceModelBean.class);
                String detailEntity = bean.getDetailEntity();
                Set<Long> detailIds = bean.getDetailIds();
                //银行存款日记账
                if ("cas_bankjournalformrpt".equals(detailEntity) && bean.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                    //报表
                    ReportShowParameter showParameter = new ReportShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setFormId("cas_bankjournalformrpt");
                    //动态表单自定义查询参数, 用于报表插件 BankJournalInitQueryReportPlugin 在初始化报表之前进行过滤
                    FilterInfo filterInfo = new FilterInfo();
                    //组织
                    filterInfo.addFilterItem("org", bean.getCompanyId());
                    //账户
                    filterInfo.addFilterItem("accountbank", bean.getAccountId());
                    //币别
                    filterInfo.addFilterItem("currency", bean.getCurrency());
                    //时间类型
                    filterInfo.addFilterItem("datetype", "2");
                    //起始日期
                    filterInfo.addFilterItem("begindate", DateUtils.getCurrentDate());
                    //结束日期
                    filterInfo.addFilterItem("enddate", DateUtils.getCurrentDate());
                    showParameter.setCustomParam("balance_filter", SerializationUtils.serializeToBase64(filterInfo));
                    //初始化参数
                    showParameter.addCustPlugin("kd.bos.ext.tmc.plugin.BankJournalInitQueryReportPlugin");
                    this.getView().showForm(showParameter);
                } else if (EmptyUtil.isNoEmpty(detailEntity) && EmptyUtil.isNoEmpty(detailIds)) {
                    //单条明细直接跳转卡片，银行余额表明细始终打开列表
                    if (detailIds.size() > 1 || ("bei_bankbalance".equals(detailEntity))) {
                        ListShowParameter showParameter = ShowFormHelper.createShowListForm(detailEntity, false);
                        List<QFilter> qFilters = new ArrayList<>();
                        qFilters.add(new QFilter("id", "in", detailIds));
                        showParameter.getListFilterParameter().setQFilters(qFilters);
                        if (!("bei_bankbalance".equals(detailEntity))) {
                            // The action id carries the button key and the entity, e.g.
                            // "viewdeatil;" followed by the entity, so closedCallBack can
                            // recognise it and recover the form id; the bank balance list gets no
                            // callback, so rows chosen there open nothing.
                            showParameter.setCloseCallBack(new CloseCallBack(this, key + ";" + detailEntity));
                        }
                        this.getView().showForm(showParameter);
                    } else {
                        showBillParameter(detailEntity, detailIds.iterator().next());
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only callbacks whose id contains the button key are handled, and the entity is the text
        // after the first ';'.
        if (actionId.contains("viewdeatil")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // Closing the list without a selection opens nothing; with several rows only the first
            // is shown, and its primary key is cast to Long.
            if (EmptyUtil.isNoEmpty(rows)) {
                Long pkValue = (Long) rows.get(0).getPrimaryKeyValue();
                showBillParameter(actionId.split(";")[1], pkValue);
            }
        }
    }

    /**
     * Opens one record of the given entity in a new main tab in view status, so it is shown
     * read-only.
     */
    private void showBillParameter(String detailEntity, Long pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(detailEntity);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

}
