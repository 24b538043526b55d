/*
 * Carries the text of one defect to be submitted about a payment safety interception: customer,
 * business date, source and target bill names, interception type name, count, route and contact
 * phone. Every field is a String, so the count and date arrive already formatted, and nothing here
 * parses or checks them.
 */
package kd.tmc.fcs.common.model;

/**
 * 支付安全巡检提交DMP缺陷信息
 */
public class SafetyUpBugInfo {
    /**
     * 客户
     */
    private String customer;
    /**
     * 业务日期，yyyy-MM-dd
     */
    private String bizDate;
    /**
     * 源单名称
     */
    private String srcBillEntityName;
    /**
     * 目标单名称
     */
    private String destBillEntityName;
    /**
     * 拦截类型名称
     */
    private String pushType;
    /**
     * 拦截次数
     */
    private String count;
    /**
     * 路由
     */
    private String routId;
    /**
     * 负责人电话
     */
    private String phone;

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getBizDate() {
        return bizDate;
    }

    /**
     * Stored exactly as passed; the yyyy-MM-dd format is not enforced here.
     */
    public void setBizDate(String bizDate) {
        this.bizDate = bizDate;
    }

    public String getSrcBillEntityName() {
        return srcBillEntityName;
    }

    public void setSrcBillEntityName(String srcBillEntityName) {
        this.srcBillEntityName = srcBillEntityName;
    }

    public String getDestBillEntityName() {
        return destBillEntityName;
    }

    public void setDestBillEntityName(String destBillEntityName) {
        this.destBillEntityName = destBillEntityName;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getCount() {
        return count;
    }

    /**
     * Takes the count as text, unlike the int count of SafetyRepeatBean, so a caller converts it
     * before setting it.
     */
    public void setCount(String count) {
        this.count = count;
    }

    public String getRoutId() {
        return routId;
    }

    public void setRoutId(String routId) {
        this.routId = routId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
