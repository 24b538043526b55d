// Stand-in for the platform, written from this project's calls.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.RichTextEditor;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.ReportViewPluginProxy;

/**
 * An open form. Opening reads the form's metadata (plugins, controls, fields, operations), creates the
 * plug-ins and fires their events in the platform's order; the user's actions (setValue, click,
 * clickChart, clickItem, invokeOperation, openF7, progress, search; on lists also selection and hyperlinks)
 * fire the events they fire on the platform. What the form shows is kept: the forms it opened (as child
 * views), messages, downloads, urls and control states. A form this project has no metadata for opens
 * bare (no plug-ins), so that a caller can act as it and return data to its opener.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final JSONObject meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final Map<String, Map<String, Object>> states = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private String f7Field;
    private int f7Row;

    protected FormView(FormShowParameter param, FormView parent, JSONObject meta) {
        this.param = param;
        this.parent = parent;
        this.meta = meta;
    }

    /** Opens a form as the platform's client does, its custom parameters passed through JSON. */
    @SuppressWarnings("unchecked")
    public static <T extends FormView> T open(FormShowParameter param) {
        return (T) open(param, null);
    }

    private static FormView open(FormShowParameter param, FormView parent) {
        param.setCustomParams(JSON.parseObject(JSON.toJSONString(param.getCustomParams())));
        preOpenForm(param);
        FormView view;
        if (param instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) param, parent);
        } else {
            view = new FormView(param, parent, MetadataLoader.getMeta(param.getFormId()));
        }
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
            parent.children.add(view);
        }
        VIEWS.put(param.getPageId(), view);
        view.start();
        return view;
    }

    /** The plug-ins of the form asked for, with no view yet, may send the opening to another form. */
    private static void preOpenForm(FormShowParameter param) {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(param);
        for (String name : names(MetadataLoader.getMeta(param.getFormId()), "plugins")) {
            ((AbstractFormPlugin) TypesContainer.createInstance(name)).preOpenForm(e);
        }
    }

    /** The open view of a page. */
    public static FormView find(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    protected void start() {
        model = new FormModel(this, entityType());
        for (String name : pluginNames()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(name);
            plugin.setView(this);
            plugins.add(plugin);
        }
        guard(() -> {
            EventObject e = new EventObject(this);
            fire(AbstractFormPlugin::initialize);
            fire(p -> p.registerListener(e));
            loadCustomControls();
            loadData();
            fire(p -> p.beforeBindData(e));
            bindData();
            fire(p -> p.afterBindData(e));
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof FilterContainer) {
                    FilterContainerInitEvent ie = new FilterContainerInitEvent(c);
                    ((FilterContainer) c).getInitListeners().forEach(l -> l.filterContainerInit(ie));
                }
            }
        });
    }

    /**
     * The form's controls are loaded on plug-ins of their own (the platform loads them in a request of
     * their own), then the model asks its plug-ins for its entity type (getEntityType).
     */
    private void loadCustomControls() {
        LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(param);
        for (String name : pluginNames()) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(name);
            plugin.setView(this);
            plugin.loadCustomControlMetas(args);
        }
        args.getItems().forEach(item -> setState((String) item.get("id"), "items", item.get("items")));
        GetEntityTypeEventArgs te = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(te));
        if (te.getNewEntityType() != null) {
            model = new FormModel(this, te.getNewEntityType());
        }
    }

    protected MainEntityType entityType() {
        if (meta != null && (meta.containsKey("fields") || meta.containsKey("entries") || MetadataLoader.isFormOf(meta))) {
            return MetadataLoader.getType(param.getFormId());
        }
        MainEntityType type = new MainEntityType(param.getFormId());
        if (meta == null || !"dynamic".equals(meta.getString("type"))) {
            type.registerSimpleProperty("id", Long.class); // a dynamic form's data has no pk
        }
        return type;
    }

    protected List<String> pluginNames() {
        List<String> names = names(meta, "plugins");
        if (meta != null && param instanceof ReportShowParameter) {
            names.addAll(((ReportShowParameter) param).getCustPlugins());
        }
        return names;
    }

    static List<String> names(JSONObject meta, String key) {
        JSONArray arr = meta == null ? null : meta.getJSONArray(key);
        return arr == null ? new ArrayList<>() : new ArrayList<>(arr.toJavaList(String.class));
    }

    /** A bill shown with a pk is loaded; anything else starts as new data (afterCreateNewData). */
    protected void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject stored = pk == null ? null : DataStore.load(param.getFormId(), pk);
        if (stored != null) {
            model.setDataEntity(stored);
            return;
        }
        if (pk != null) {
            showErrorNotification("数据不存在或已被删除: " + pk);
        }
        BizDataEventArgs be = new BizDataEventArgs();
        fire(p -> p.createNewData(be));
        if (be.getDataEntity() != null) {
            model.setDataEntity((DynamicObject) be.getDataEntity());
        } else {
            model.createNewData();
        }
        EventObject e = new EventObject(this);
        fire(p -> p.afterCreateNewData(e));
    }

    protected void bindData() {
    }

    /** Calls an event on every plug-in, in their order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    /** Runs a user's action; a business exception is shown as an error, as the platform shows it. */
    protected void guard(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    public void addClickListener(String key, ClickListener listener) {
        listeners.computeIfAbsent("click:" + key, k -> new ArrayList<>()).add(listener);
    }

    public void addItemClickListener(String key, ItemClickListener listener) {
        List<Object> list = listeners.computeIfAbsent("item:" + key, k -> new ArrayList<>());
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    protected List<Object> itemListeners(String itemKey) {
        List<Object> list = new ArrayList<>(listeners.getOrDefault("item:" + itemKey, new ArrayList<>()));
        listeners.getOrDefault("item:tbmain", new ArrayList<>()).forEach(l -> {
            if (!list.contains(l)) {
                list.add(l);
            }
        });
        return list;
    }

    // ---------------------------------------------------------------- the user's actions

    /** The user enters a value (in an entry: on that row, which gets the focus; -1: the current row). */
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        guard(() -> {
            String entry = model.entryOf(key);
            int r = row;
            if (entry != null && r >= 0) {
                model.setEntryCurrentRowIndex(entry, r);
            } else if (entry != null) {
                r = model.getEntryCurrentRowIndex(entry);
            }
            BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(control(key), value, r);
            fire(p -> p.beforeFieldPostBack(e));
            if (!e.isCancel()) {
                model.setValue(key, value, r);
            }
        });
    }

    /** The user clicks a control (a button, a field's button, a label). */
    public void click(String key) {
        fireClick(key, new EventObject(control(key)));
    }

    /** The user clicks an item (a slice, a bar) of a chart. */
    public void clickChart(String key, String name) {
        fireClick(key, new ChartClickEvent(control(key), name));
    }

    private void fireClick(String key, EventObject e) {
        guard(() -> {
            BeforeClickEvent before = new BeforeClickEvent(e.getSource());
            for (Object l : new ArrayList<>(listeners.getOrDefault("click:" + key, new ArrayList<>()))) {
                ((ClickListener) l).beforeClick(before);
            }
            if (before.isCancel()) {
                return;
            }
            for (Object l : new ArrayList<>(listeners.getOrDefault("click:" + key, new ArrayList<>()))) {
                ((ClickListener) l).click(e);
            }
        });
    }

    /** The user clicks a toolbar item: beforeItemClick, itemClick, then the operation of the same key. */
    public void clickItem(String itemKey) {
        guard(() -> {
            List<Object> targets = new ArrayList<>(itemListeners(itemKey));
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
            targets.forEach(l -> ((ItemClickListener) l).beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent e = new ItemClickEvent(this, itemKey);
            targets.forEach(l -> ((ItemClickListener) l).itemClick(e));
            if (operation(itemKey) != null) {
                invokeOperation(itemKey);
            }
        });
    }

    /** The user opens the picker of a base data field (in an entry: on that row, -1: the current row). */
    public FormView openF7(String key, int row) {
        BasedataEdit edit = getControl(key);
        IDataEntityProperty prop = edit.getProperty();
        String entity = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId()
                : ((BasedataProp) prop).getBaseEntityId();
        String entry = model.entryOf(key);
        int r = entry == null ? 0 : row < 0 ? model.getEntryCurrentRowIndex(entry) : row;
        ListShowParameter list = ShowFormHelper.createShowListForm(entity, true, 0, edit.isF7MultipleSelect());
        list.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, list, r);
        boolean[] ok = {false};
        guard(() -> {
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
            ok[0] = true;
        });
        if (!ok[0] || e.isCancel()) {
            return null;
        }
        list.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        FormView child = open(list, this);
        child.f7Field = key;
        child.f7Row = r;
        return child;
    }

    /** The page asks a started progress bar's listeners for the progress, and the bar shows it. */
    public void progress(String key) {
        ProgressBar bar = getControl(key);
        if (!bar.isStarted()) {
            return;
        }
        ProgressEvent e = new ProgressEvent(bar, bar.getPercent());
        guard(() -> {
            bar.getProgressListeners().forEach(l -> l.onProgress(e));
            bar.setPercent(e.getProgress());
        });
    }

    /** The user searches in a filter container: the filters by field and the fast filters. */
    public void search(String key, Map<String, QFilter> fieldFilters, QFilter... fastFilters) {
        FilterContainer fc = getControl(key);
        SearchClickEvent e = new SearchClickEvent(fc, new ArrayList<>(Arrays.asList(fastFilters)), fieldFilters);
        guard(() -> fc.getSearchListeners().forEach(l -> l.search(e)));
    }

    // ---------------------------------------------------------------- operations

    /** The operation of a key: the form's own, or null. */
    protected JSONObject operation(String opKey) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    /** The metadata id the operation is defined in (the runner reads its validators and services there). */
    protected String operationOwner(String opKey) {
        return param.getFormId();
    }

    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    protected void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : DataStore.load(param.getFormId(), pk);
        if (stored != null) {
            model.setDataEntity(stored);
        }
    }

    /**
     * Runs an operation: beforeDoOperation (a cancel stops it), the operation runner (validators,
     * services, the built-in action), the form's own action of refresh and close, afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String opKey) {
        OperationResult result = new OperationResult();
        FormOperate operate = new FormOperate(opKey, this);
        try {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            fire(p -> p.beforeDoOperation(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
            result = OperationRunner.run(opKey, operationOwner(opKey), operationData(), OperateOption.create());
            JSONObject op = operation(opKey);
            String type = op == null ? opKey : op.getString("type");
            if (!result.isSuccess()) {
                showErrorNotification(result.getMessage());
            } else if ("refresh".equals(type)) {
                refresh();
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
            fire(p -> p.afterDoOperation(after));
            if (result.isSuccess() && "close".equals(type)) {
                close();
            }
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            result.addError(e.getMessage());
        }
        return result;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs e = new OnGetControlArgs(this, key, createControl(key));
            fire(p -> p.onGetControl(e));
            c = e.getControl();
            if (c != null) {
                addControl(c);
            }
        }
        return (T) c;
    }

    private Control control(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Control();
            c.setKey(key);
            c.setView(this);
        }
        return c;
    }

    /** A control of the metadata's "controls" (by its type), an entry's grid or a field's editor. */
    protected Control createControl(String key) {
        JSONObject ctrls = meta == null ? null : meta.getJSONObject("controls");
        String kind = ctrls == null ? null : ctrls.getString(key);
        Control c = null;
        if (kind != null) {
            c = newControl(kind);
        } else if (!key.equals(model.getDataEntityType().getName())
                && model.getDataEntityType().getAllEntities().containsKey(key)) {
            c = new EntryGrid();
        } else {
            IDataEntityProperty p = model.getProperty(key);
            c = p instanceof MulBasedataProp ? new MulBasedataEdit() : p instanceof BasedataProp ? new BasedataEdit()
                    : p instanceof ComboProp ? new ComboEdit() : p instanceof FieldProp ? new FieldEdit() : null;
        }
        if (c != null) {
            c.setKey(key);
            c.setView(this);
        }
        return c;
    }

    private static Control newControl(String kind) {
        switch (kind) {
            case "Label":
                return new Label();
            case "Html":
                return new Html();
            case "Container":
                return new Container();
            case "EntryGrid":
                return new EntryGrid();
            case "ProgressBar":
                return new ProgressBar();
            case "FilterContainer":
                return new FilterContainer();
            case "Chart":
                return new Chart();
            case "PieChart":
                return new PieChart();
            case "TreeView":
                return new TreeView();
            case "CardEntry":
                return new CardEntry();
            case "ReportList":
                return new ReportList();
            case "RichTextEditor":
                return new RichTextEditor();
            default:
                return new Control();
        }
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    public void removeControl(String key) {
        controls.remove(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    /** Opens the form as a child of this one (InContainer, modal or in a new tab alike). */
    @Override
    public void showForm(FormShowParameter parameter) {
        open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * Closes the form: a picker's selection goes into its field, otherwise the data returned reaches the
     * opener's plug-in named by the CloseCallBack, under its action id.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        VIEWS.remove(getPageId());
        if (parent == null) {
            return;
        }
        if (f7Field != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (rows != null && !rows.isEmpty()) {
                List<Object> pks = new ArrayList<>();
                rows.forEach(r -> pks.add(r.getPrimaryKeyValue()));
                parent.setValue(f7Field, parent.model.getProperty(f7Field) instanceof MulBasedataProp ? pks : pks.get(0),
                        f7Row);
            }
        } else if (param.getCloseCallBack() != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(parent, param.getCloseCallBack().getActionId(), returnData);
            parent.guard(() -> param.getCloseCallBack().getPlugin().closedCallBack(e));
        }
    }

    @Override
    public void updateView() {
        // the stand-in has no client to send the model to: what the model holds is what the page shows
    }

    @Override
    public void updateView(String key) {
        updateView();
    }

    @Override
    public void updateView(String key, int row) {
        updateView();
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            setState(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            setState(key, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            setState(key + "#" + row, "enable", enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    /** The view of a page, whose plug-ins are not called (the stand-in's views are one). */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return find(pageId);
    }

    /** Run-time controls become known to the page (their editors come from the fields and onGetControl). */
    @Override
    public void createControlIndex(List<Control> items) {
        items.forEach(c -> setState(c.getKey(), "indexed", true));
    }

    /** A control's design is changed at run time: kept as its "metadata" state. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> controlMeta) {
        setState(key, "metadata", controlMeta);
    }

    /** The user double-clicks a row of an entry grid (the row gets the focus). */
    public void cellDoubleClick(String key, int row) {
        EntryGrid grid = getControl(key);
        model.setEntryCurrentRowIndex(key, row);
        CellClickEvent e = new CellClickEvent(grid, row);
        guard(() -> new ArrayList<>(grid.getCellClickListeners()).forEach(l -> l.cellDoubleClick(e)));
    }

    /** The plug-in proxy: a report form's (its metadata's type "report") calls the report events too. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (!serviceClass.isAssignableFrom(ReportViewPluginProxy.class)) {
            return null;
        }
        boolean report = meta != null && "report".equals(meta.getString("type"));
        return (T) (report ? new ReportViewPluginProxy(plugins) : new FormViewPluginProxy(plugins));
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    // ---------------------------------------------------------------- what the form shows

    public void setState(String key, String name, Object value) {
        states.computeIfAbsent(key, k -> new HashMap<>()).put(name, value);
    }

    public Object getState(String key, String name) {
        return states.getOrDefault(key, new HashMap<>()).get(name);
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(getState(key, "visible"));
    }

    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(getState(key, "enable"));
    }

    public boolean isEnable(String key, int row) {
        return !Boolean.FALSE.equals(getState(key + "#" + row, "enable"));
    }

    /** Required as set at run time, else as the field's metadata says. */
    public boolean isMustInput(String key) {
        Object set = getState(key, "mustinput");
        IDataEntityProperty p = model.getProperty(key);
        return set != null ? (Boolean) set : p instanceof FieldProp && ((FieldProp) p).isMustInput();
    }

    /** Messages shown (tips, errors, successes), in order. */
    public List<String> getMessages() {
        return messages;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<String> getUrls() {
        return urls;
    }

    /** The forms this form opened, in order. */
    public List<FormView> getChildren() {
        return children;
    }

    /** The last form opened with this form id (for a list: its entity's). */
    public FormView getChild(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView c = children.get(i);
            String entity = c.param instanceof ListShowParameter ? ((ListShowParameter) c.param).getBillFormId() : null;
            if (formId.equals(c.param.getFormId()) || formId.equals(entity)) {
                return c;
            }
        }
        return null;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    static ListSelectedRowCollection copy(List<ListSelectedRow> rows) {
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        out.addAll(rows);
        return out;
    }
}
