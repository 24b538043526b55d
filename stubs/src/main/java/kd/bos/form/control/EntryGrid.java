// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.CellClickListener;

/** The grid of an entry (its key is the entry's key): its rows and the rows the user ticked. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user ticks these rows. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }
}
