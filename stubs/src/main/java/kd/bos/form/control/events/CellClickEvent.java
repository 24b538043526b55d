// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a cell of an entry grid (the source): its row. */
public class CellClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;

    public CellClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
