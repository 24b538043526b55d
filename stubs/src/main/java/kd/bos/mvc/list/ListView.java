// Stand-in for the platform, written from this project's calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The view of a list (kd.bos.host.ListView is the stand-in's). With tree plug-ins it has a tree "treeView":
 * built when the list is bound (initializeTree, initTreeToolbar); the user focuses a node (the list is
 * filtered by what buildTreeListFilter gives) or expands one (its children from refreshNode).
 */
public abstract class ListView extends FormView implements ITreeListView {
    private final TreeModel treeModel = new TreeModel();
    private final List<QFilter> treeFilters = new ArrayList<>();
    private boolean needRefreshTree = true;

    protected ListView(FormShowParameter param, FormView parent, JSONObject meta) {
        super(param, parent, meta);
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }

    @Override
    public TreeModel getTreeModel() {
        return treeModel;
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> list = new ArrayList<>();
        plugins.forEach(p -> {
            if (p instanceof StandardTreeListPlugin) {
                list.add((StandardTreeListPlugin) p);
            }
        });
        return list;
    }

    /** A tree list's tree is its template's "treeView". */
    @Override
    protected Control createControl(String key) {
        if ("treeView".equals(key) && !treePlugins().isEmpty()) {
            TreeView tree = new TreeView();
            tree.setKey(key);
            tree.setView(this);
            return tree;
        }
        return super.createControl(key);
    }

    @Override
    protected void bindData() {
        EventObject e = new EventObject(this);
        treePlugins().forEach(p -> p.initializeTree(e));
        treePlugins().forEach(p -> p.initTreeToolbar(e));
    }

    /** The user focuses a tree node: the list shows the rows of the filters the plug-ins give for it. */
    public void focusTreeNode(String nodeId) {
        guard(() -> {
            Map<String, Object> node = new HashMap<>();
            node.put("id", nodeId);
            TreeView tree = getControl("treeView");
            tree.getTreeState().setFocusNode(node);
            BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(tree, nodeId);
            treePlugins().forEach(p -> p.buildTreeListFilter(e));
            BillList list = getControl("billlistap");
            list.getFilterParameter().getQFilters().removeAll(treeFilters);
            treeFilters.clear();
            treeFilters.addAll(e.getQFilters());
            list.getFilterParameter().getQFilters().addAll(treeFilters);
            list.refreshData();
        });
    }

    /** The user expands a tree node: the children the plug-ins give. */
    public List<TreeNode> expandTreeNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(getControl("treeView"), nodeId);
        guard(() -> treePlugins().forEach(p -> p.refreshNode(e)));
        return e.getChildNodes();
    }
}
