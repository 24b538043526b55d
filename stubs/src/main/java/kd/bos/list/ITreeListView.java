// Stand-in for the platform, written from this project's calls.
package kd.bos.list;

/** A list with a tree on its left: the tree's model. */
public interface ITreeListView {
    TreeModel getTreeModel();
}
