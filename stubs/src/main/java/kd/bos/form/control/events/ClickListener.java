// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    /** Before the click; a cancel stops it. */
    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}
