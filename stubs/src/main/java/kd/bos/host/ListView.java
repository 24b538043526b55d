// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * An open list of an entity (the parameter's billFormId): its grid "billlistap" holds the rows. Its
 * plug-ins are the list form's "plugins" when the form id names a list form of its own (type "list"),
 * else the entity's "listPlugins"; its operations are the list form's and the entity's, run on the ticked
 * rows. A lookup list returns the ticked rows on "btnok".
 */
public class ListView extends FormView {
    private final String entity;
    private final BillList billList = new BillList();

    ListView(ListShowParameter param, FormView parent) {
        super(param, parent, listMeta(param));
        entity = param.getBillFormId() != null ? param.getBillFormId() : meta.getString("entity");
        billList.setKey("billlistap");
        billList.setView(this);
        billList.setEntityId(entity);
        addControl(billList);
    }

    private static JSONObject listMeta(ListShowParameter param) {
        JSONObject meta = MetadataLoader.getMeta(param.getFormId());
        return meta != null && "list".equals(meta.getString("type")) ? meta : null;
    }

    @Override
    protected List<String> pluginNames() {
        return meta != null ? super.pluginNames() : names(MetadataLoader.getMeta(entity), "listPlugins");
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void bindData() {
        billList.refreshData();
    }

    @Override
    protected void refresh() {
        billList.refreshData();
    }

    /** List toolbar items reach every list plug-in, and the plug-ins registered on them. */
    @Override
    protected List<Object> itemListeners(String itemKey) {
        List<Object> targets = new ArrayList<>(plugins);
        for (Object l : super.itemListeners(itemKey)) {
            if (!targets.contains(l)) {
                targets.add(l);
            }
        }
        return targets;
    }

    @Override
    protected JSONObject operation(String opKey) {
        JSONObject op = super.operation(opKey);
        if (op == null) {
            JSONObject entityMeta = MetadataLoader.getMeta(entity);
            JSONObject ops = entityMeta == null ? null : entityMeta.getJSONObject("operations");
            op = ops == null ? null : ops.getJSONObject(opKey);
        }
        return op;
    }

    @Override
    protected String operationOwner(String opKey) {
        return super.operation(opKey) != null ? param.getFormId() : entity;
    }

    /** The ticked rows, as stored. */
    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> data = new ArrayList<>();
        for (ListSelectedRow row : billList.getSelectedRows()) {
            DynamicObject obj = DataStore.load(entity, row.getPrimaryKeyValue());
            if (obj != null) {
                data.add(obj);
            }
        }
        return data.toArray(new DynamicObject[0]);
    }

    /** On a lookup list "btnok" returns the ticked rows to the opener and closes. */
    @Override
    public void click(String key) {
        if ("btnok".equals(key) && ((ListShowParameter) param).isLookUp()) {
            returnDataToParent(copy(billList.getSelectedRows()));
            close();
            return;
        }
        super.click(key);
    }

    /** The user ticks rows by pk (the first gets the focus). */
    public void select(Object... pks) {
        billList.selectRows(pks);
    }

    /** The user clicks a hyperlink column on a row: the list plug-ins, then (unless cancelled) the list's listeners. */
    public void hyperLinkClick(String fieldName, Object pk) {
        guard(() -> {
            billList.selectRows(pk);
            int index = billList.getCurrentListAllRowCollection().indexOf(billList.getCurrentSelectedRowInfo());
            HyperLinkClickEvent e = new HyperLinkClickEvent(billList, fieldName, index);
            HyperLinkClickArgs args = new HyperLinkClickArgs(e);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            });
            if (!args.isCancel()) {
                billList.getHyperClickListeners().forEach(l -> l.hyperLinkClick(e));
            }
        });
    }

    /** The user clicks a hyperlink of an entry column: the row's pk and the entry row's pk. */
    public void entryHyperLinkClick(String fieldName, Object pk, Object entryPk) {
        guard(() -> {
            EntryHyperLinkClickEvent e = new EntryHyperLinkClickEvent(billList, fieldName, pk, entryPk);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).entryHyperLinkClick(e);
                }
            });
            billList.getEntryHyperLinkClickListeners().forEach(l -> l.hyperLinkClick(e));
        });
    }

    public BillList getBillList() {
        return billList;
    }
}
