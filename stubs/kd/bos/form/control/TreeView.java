// Stand-in for the host platform: a tree control: its root nodes, focused node and checked nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checkedNodeIds = new LinkedHashSet<>();
    private String focusNodeId;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checkedNodeIds.clear();
        focusNodeId = null;
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    /** Plays a click on the node: it becomes the focused node. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
    }

    public void checkNode(TreeNode node) {
        checkedNodeIds.add(node.getId());
    }

    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode node : checked) {
            checkNode(node);
        }
    }

    /** Plays ticking (or unticking) the node's check box. */
    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        if (checked) {
            checkedNodeIds.add(nodeId);
        } else {
            checkedNodeIds.remove(nodeId);
        }
    }

    /** Replaces the node with the same id in the tree by the given one. */
    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode root = nodes.get(i);
            if (root.equals(node)) {
                nodes.set(i, node);
                return;
            }
            TreeNode parent = node.getParentid() == null ? null : root.getTreeNode(node.getParentid());
            if (parent != null && parent.getChildren() != null) {
                int at = parent.getChildren().indexOf(node);
                if (at >= 0) {
                    parent.getChildren().set(at, node);
                    return;
                }
            }
        }
    }

    public TreeState getTreeState() {
        return new TreeState(new ArrayList<>(checkedNodeIds), focusNodeId);
    }
}
