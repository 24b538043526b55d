// Stand-in for the platform, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

/** Before an operation runs (source: the FormOperate); a cancel stops it. */
public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
