// Stand-in for the platform, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** The user searched in a list's filter panel. */
public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
