// Stand-in for the platform, written from this project's calls.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** An operation run on a form: its key and the view it runs on. */
public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
