// Stand-in for the host platform: a node of a tree control (id, parent id, text, children, state); a JSON bean.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private boolean disabled;
    private int seq;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, int seq) {
        this(parentid, id, text);
        this.seq = seq;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened, int seq) {
        this(parentid, id, text, seq);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    /** The node with this id in the subtree, or null. */
    public TreeNode getTreeNode(String nodeId) {
        if (Objects.equals(id, nodeId)) {
            return this;
        }
        if (children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Nodes are the same node when their ids match. */
    @Override
    public boolean equals(Object o) {
        return o instanceof TreeNode && Objects.equals(id, ((TreeNode) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
