// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control;

import java.util.Map;

/** A tree control: its state holds the node that has the focus (set by the user, ListView.focusTreeNode). */
public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public void setFocusNode(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }
    }
}
