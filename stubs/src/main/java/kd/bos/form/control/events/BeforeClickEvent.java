// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Before a click on a control (the source); a cancel stops the click. */
public class BeforeClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
