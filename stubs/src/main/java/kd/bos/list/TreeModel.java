// Stand-in for the platform, written from this project's calls.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

/** The nodes of a tree list: its root. */
public class TreeModel {
    private TreeNode root;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }
}
