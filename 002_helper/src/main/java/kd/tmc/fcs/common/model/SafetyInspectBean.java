/*
 * Collects one day's payment security inspection figures for a customer and tenant. These are
 * counts of repeat, excess, suspected, transaction-detail and bank-log interceptions, plus entry
 * lists for bill usage, interceptions and source-bill usage. Callers fill it through setters and
 * send what toString returns, which is fastjson's serialization of the whole bean, nested lists
 * included. Counts start at zero and lists at null until they are set.
 */
package kd.tmc.fcs.common.model;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * 支付安全巡检上报报文
 */
public class SafetyInspectBean {
    /**
     * 客户
     */
    private String customer;
    /**
     * 业务日期
     */
    private Date bizDate;
    /**
     * 是否首次统计
     */
    private boolean firststat;
    /**
     * 重复拦截数
     */
    private int repeatCount;
    /**
     * 超额拦截数
     */
    private int excessCount;
    /**
     * 疑似重复数
     */
    private int suspectCount;
    /**
     * 交易明细拦截数
     */
    private int flowingCount;
    /**
     * 银行日志拦截数
     */
    private int logCount;
    /**
     * 租户名称
     */
    private String tenantname;
    /**
     * 单据使用情况
     */
    private List<SafetyUsageConditionBean> useEntry;
    /**
     * 拦截情况
     */
    private List<SafetyRepeatBean> repeatEntry;
    /**
     * 源单使用情况
     */
    private List<SafetySrcUsageConditionBean> srcUseEntry;

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public boolean isFirststat() {
        return firststat;
    }

    public void setFirststat(boolean firststat) {
        this.firststat = firststat;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public int getExcessCount() {
        return excessCount;
    }

    public void setExcessCount(int excessCount) {
        this.excessCount = excessCount;
    }

    public int getSuspectCount() {
        return suspectCount;
    }

    public void setSuspectCount(int suspectCount) {
        this.suspectCount = suspectCount;
    }

    public int getFlowingCount() {
        return flowingCount;
    }

    public void setFlowingCount(int flowingCount) {
        this.flowingCount = flowingCount;
    }

    public int getLogCount() {
        return logCount;
    }

    public void setLogCount(int logCount) {
        this.logCount = logCount;
    }

    public String getTenantname() {
        return tenantname;
    }

    public void setTenantname(String tenantname) {
        this.tenantname = tenantname;
    }

    public List<SafetyUsageConditionBean> getUseEntry() {
        return useEntry;
    }

    public void setUseEntry(List<SafetyUsageConditionBean> useEntry) {
        this.useEntry = useEntry;
    }

    public List<SafetyRepeatBean> getRepeatEntry() {
        return repeatEntry;
    }

    public void setRepeatEntry(List<SafetyRepeatBean> repeatEntry) {
        this.repeatEntry = repeatEntry;
    }

    public List<SafetySrcUsageConditionBean> getSrcUseEntry() {
        return srcUseEntry;
    }

    public void setSrcUseEntry(List<SafetySrcUsageConditionBean> srcUseEntry) {
        this.srcUseEntry = srcUseEntry;
    }

    /**
     * 上报报文：JSON格式
     */
    @Override
    public String toString() {
        // fastjson reads the getters, so the boolean appears as firststat (from isFirststat) and
        // each list under its getter's name. By default fastjson leaves out null fields, so unset
        // lists and strings are omitted, while the int counts are always written. bizDate uses
        // fastjson's default date form unless global settings change it.
        return JSON.toJSONString(this);
    }
}
