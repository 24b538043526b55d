// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.log.bean;

import java.io.Serializable;

public class SuspectRepeatDetail implements Serializable {
    private static final long serialVersionUID = 1L;
    private String destBillType;
    private Long destBillId;
    private String destNumber;

    public String getDestBillType() {
        return destBillType;
    }

    public void setDestBillType(String destBillType) {
        this.destBillType = destBillType;
    }

    public Long getDestBillId() {
        return destBillId;
    }

    public void setDestBillId(Long destBillId) {
        this.destBillId = destBillId;
    }

    public String getDestNumber() {
        return destNumber;
    }

    public void setDestNumber(String destNumber) {
        this.destNumber = destNumber;
    }
}
