// Stand-in for the platform, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a hyperlink column of a list (source: the list control). */
public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
