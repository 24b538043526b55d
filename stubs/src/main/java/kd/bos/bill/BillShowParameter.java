// Stand-in for the platform, written from this project's calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a bill: with a pk the stored bill is loaded, without one a new bill is made. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
