/*
 * Plain data holder for one interception tally of the payment safety check: source and target bill
 * entities, the interception type code and how often it occurred, with only getters and setters.
 */
package kd.tmc.fcs.common.model;

/**
 * 支付安全巡检拦截情况
 */
public class SafetyRepeatBean {
    /**
     * 源单实体
     */
    private String srcbillentity;
    /**
     * 目标单实体
     */
    private String destbillentity;
    /**
     * 拦截类型：double 重复，over 超额，bizcheck 业务校验
     */
    private String pushtype;
    /**
     * 拦截次数
     */
    private int count;

    public String getSrcbillentity() {
        return srcbillentity;
    }

    public void setSrcbillentity(String srcbillentity) {
        this.srcbillentity = srcbillentity;
    }

    public String getDestbillentity() {
        return destbillentity;
    }

    public void setDestbillentity(String destbillentity) {
        this.destbillentity = destbillentity;
    }

    public String getPushtype() {
        return pushtype;
    }

    public void setPushtype(String pushtype) {
        this.pushtype = pushtype;
    }

    public int getCount() {
        return count;
    }

    /**
     * Any int is stored as given; nothing rejects zero or a negative count.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
