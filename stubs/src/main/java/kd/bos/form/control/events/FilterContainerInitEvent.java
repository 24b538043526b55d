// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A filter container is being set up. */
public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
