/*
 * Holds the outcome of a pay-access check: the source entity, the destination entity and the check
 * result. It has getters and setters a JSON serializer can read, and a no-argument constructor.
 */
package kd.tmc.fcs.mservice.payaccess;

/**
 * 支付准入检查结果，按JSON返回给调用方
 */
public class PayAccessCheckResult {

    /**
     * 源单实体（BOTP源单、代码生单源单或自定义标识）
     */
    private String srcEntity;

    /**
     * 目标单实体
     */
    private String destEntity;

    /**
     * 检查结果：PayAccessCheckEnum的值或提示信息
     */
    private String checkResult;

    public PayAccessCheckResult() {
    }

    /**
     * Leaves destEntity null, so callers that need it must set it afterwards.
     */
    public PayAccessCheckResult(String srcEntity, String checkResult) {
        this.srcEntity = srcEntity;
        this.checkResult = checkResult;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getDestEntity() {
        return destEntity;
    }

    public void setDestEntity(String destEntity) {
        this.destEntity = destEntity;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }
}
