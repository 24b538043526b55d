// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control.events;

/** Before a toolbar item's click; a cancel stops the click and its operation. */
public class BeforeItemClickEvent extends ItemClickEvent {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }

    /** The operation of the item: the host binds an item to the operation of its key. */
    public String getOperationKey() {
        return getItemKey();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
