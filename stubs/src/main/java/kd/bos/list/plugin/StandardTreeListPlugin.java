// Stand-in for the platform, written from this project's calls.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.TreeModel;
import kd.bos.list.events.BuildTreeListFilterEvent;

/**
 * A plug-in of a list with a tree: the list opens with initializeTree and initTreeToolbar; a node that gets
 * the focus gives the list its filters (buildTreeListFilter); an expanded node asks for its children.
 */
public class StandardTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public ITreeListView getTreeListView() {
        return (ITreeListView) getView();
    }

    public TreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }
}
