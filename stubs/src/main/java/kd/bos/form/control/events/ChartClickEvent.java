// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a chart item (source: the chart), with the clicked item's name. */
public class ChartClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String name;

    public ChartClickEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
