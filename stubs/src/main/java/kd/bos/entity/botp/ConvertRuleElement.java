// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private final LinkEntityPolicy linkEntityPolicy = new LinkEntityPolicy();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }
}
