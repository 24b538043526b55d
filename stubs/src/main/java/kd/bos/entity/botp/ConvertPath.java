// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.botp;

/** A convert path: source and target entity (number, name, app) of a convert rule. */
public class ConvertPath {
    private String sourceEntityNumber;
    private String sourceEntityName;
    private String targetEntityNumber;
    private String targetEntityName;
    private String bizAppId;
    private String sourceBizAppId;
    private String targetBizAppId;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public void setSourceBizAppId(String sourceBizAppId) {
        this.sourceBizAppId = sourceBizAppId;
    }

    public void setTargetBizAppId(String targetBizAppId) {
        this.targetBizAppId = targetBizAppId;
    }
}
