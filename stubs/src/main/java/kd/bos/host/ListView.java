// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.EntryHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * An open list of an entity (the parameter's billFormId): its grid "billlistap" holds the rows. Its
 * plug-ins are the list form's "plugins" when the form id names a list form of its own (type "list"),
 * else the entity's "listPlugins"; its operations are the list form's and the entity's, run on the ticked
 * rows. A lookup list returns the ticked rows on "btnok".
 */
public class ListView extends kd.bos.mvc.list.ListView {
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
        return meta != null ? super.pluginNames() : FormView.names(MetadataLoader.getMeta(entity), "listPlugins");
    }

    @Override
    protected void loadData() {
    }

    /** The filter panel is set up (the entity's "commonFilters"), then the rows load filtered by its defaults. */
    @Override
    protected void bindData() {
        super.bindData();
        List<FilterColumn> columns = new ArrayList<>();
        FormView.names(MetadataLoader.getMeta(entity), "commonFilters").forEach(f -> columns.add(new CommonFilterColumn(f)));
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        });
        for (FilterColumn c : columns) {
            if (c.getDefaultValue() != null) {
                billList.getFilterParameter().getQFilters().add(new QFilter(c.getFieldName(), "=", c.getDefaultValue()));
            }
        }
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
            returnDataToParent(FormView.copy(billList.getSelectedRows()));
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

    /** The user clicks a hyperlink on a row of an entry (a list of entry rows): the row's and the entry row's pk. */
    public void hyperLinkClick(String fieldName, Object pk, Object entryPk) {
        billList.selectRows(pk);
        billList.getCurrentSelectedRowInfo().setEntryPrimaryKeyValue(entryPk);
        hyperLinkClick(fieldName, pk);
    }

    /** An operation of type "new" then opens a new bill. */
    @Override
    public OperationResult invokeOperation(String opKey) {
        OperationResult result = super.invokeOperation(opKey);
        JSONObject op = operation(opKey);
        if (result.isSuccess() && op != null && "new".equals(op.getString("type"))) {
            showBill(null);
        }
        return result;
    }

    /** The list opens a bill (a row's by its pk, or a new one): beforeShowBill may change the form. */
    public FormView showBill(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(billList, p);
        int opened = getChildren().size();
        guard(() -> {
            fire(pl -> {
                if (pl instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) pl).beforeShowBill(e);
                }
            });
            showForm(p);
        });
        return getChildren().size() > opened ? getChildren().get(opened) : null;
    }

    /** The text a cell of a row shows: a combo's caption, as the list plug-ins format it (packageData). */
    public Object cellText(Object pk, String field) {
        DynamicObject row = DataStore.load(entity, pk);
        IDataEntityProperty prop = row.getDynamicObjectType().getProperty(field);
        Object value = row.get(field);
        Object source = prop;
        if (prop instanceof ComboProp) {
            value = ((ComboProp) prop).getItemByName((String) value);
            source = new ComboColumnDesc(field);
        }
        PackageDataEvent e = new PackageDataEvent(source, row, value);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).packageData(e);
            }
        });
        return e.getFormatValue();
    }

    /** The user searches in the list's filter panel: the plug-ins hear it, then the rows reload. */
    public void searchFilter() {
        guard(() -> {
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this);
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerSearchClick(args);
                }
            });
            billList.refreshData();
        });
    }

    public BillList getBillList() {
        return billList;
    }
}
