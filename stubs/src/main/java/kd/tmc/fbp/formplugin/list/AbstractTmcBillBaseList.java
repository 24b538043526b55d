// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.formplugin.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractTmcBillBaseList extends AbstractListPlugin {
    /** The pk of the one ticked row, else of the focused row; null when there is none. */
    protected Long getSelectedId() {
        BillList list = getControl("billlistap");
        ListSelectedRowCollection selected = list.getSelectedRows();
        Object pk = selected.size() == 1 ? selected.get(0).getPrimaryKeyValue() : list.getFocusRowPkId();
        return pk == null ? null : Long.valueOf(pk.toString());
    }
}
