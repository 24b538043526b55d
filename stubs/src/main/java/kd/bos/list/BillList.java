// Stand-in for the platform, written from this project's calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.EntryHyperLinkClickListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.FormView;
import kd.bos.host.MetadataLoader;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The grid of a list: the entity's rows that pass its filters (none for an entity this project does not
 * define), the rows the user ticked and the focused one.
 */
public class BillList extends Control {
    private String entityId;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<EntryHyperLinkClickListener> entryListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private ListSelectedRowCollection rows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focus;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addEntryHyperLinkClickListener(EntryHyperLinkClickListener listener) {
        entryListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public List<EntryHyperLinkClickListener> getEntryHyperLinkClickListeners() {
        return entryListeners;
    }

    /** Reloads the rows: the opener's filters, this list's, and what setFilter adds. */
    public void refreshData() {
        ListFilterParameter opened = ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(opened.getQFilters());
        filters.add(opened.getFilter());
        filters.addAll(filterParameter.getQFilters());
        SetFilterEvent e = new SetFilterEvent(this, filters);
        ((FormView) view).fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        setFilterListeners.forEach(l -> l.setFilter(e));
        rows = new ListSelectedRowCollection();
        if (!MetadataLoader.exists(entityId)) {
            return;
        }
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityId, "id", e.getQFilters().toArray(new QFilter[0]))) {
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
            row.setBillNo(obj.containsProperty("billno") ? obj.getString("billno") : null);
            row.setNumber(obj.containsProperty("number") ? obj.getString("number") : null);
            rows.add(row);
        }
        selected.removeIf(s -> find(s.getPrimaryKeyValue()) == null);
    }

    private ListSelectedRow find(Object pk) {
        for (ListSelectedRow row : rows) {
            if (kd.bos.host.Values.eq(row.getPrimaryKeyValue(), pk)) {
                return row;
            }
        }
        return null;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        all.addAll(rows);
        return all;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public Object getFocusRowPkId() {
        return focus;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus == null ? null : find(focus);
    }

    /** The user ticks these rows (by pk); the first gets the focus. */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : Arrays.asList(pks)) {
            ListSelectedRow row = find(pk);
            if (row == null) {
                throw new IllegalArgumentException("列表中没有此行: " + pk);
            }
            selected.add(row);
        }
        focus = pks.length == 0 ? null : pks[0];
    }
}
