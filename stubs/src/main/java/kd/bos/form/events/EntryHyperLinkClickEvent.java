// Stand-in for the platform, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a hyperlink of an entry column in a list: the row's pk and entry pk. */
public class EntryHyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object pk;
    private final Object entryPk;

    public EntryHyperLinkClickEvent(Object source, String fieldName, Object pk, Object entryPk) {
        super(source);
        this.pk = pk;
        this.entryPk = entryPk;
    }

    public Object getPk() {
        return pk;
    }

    public Object getEntryPk() {
        return entryPk;
    }
}
