// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/** The base of the treasury lists' plug-ins. */
public class AbstractTmcListPlugin extends AbstractListPlugin {
    /** The pk of the one ticked row, else of the focused row; null when there is none. */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        BillList list = getControl("billlistap");
        Object pk = ids.size() == 1 ? ids.get(0) : list.getFocusRowPkId();
        return pk == null ? null : Long.valueOf(pk.toString());
    }

    /** The pks of the ticked rows, once each. */
    protected List<Long> getSelectedIdList() {
        BillList list = getControl("billlistap");
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : list.getSelectedRows()) {
            Long id = Long.valueOf(row.getPrimaryKeyValue().toString());
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
