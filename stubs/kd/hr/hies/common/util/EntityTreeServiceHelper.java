// Stand-in for the host platform: helpers over the field tree shown in the template field editor.
package kd.hr.hies.common.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public final class EntityTreeServiceHelper {

    private EntityTreeServiceHelper() {
    }

    /** Collects, at any depth, the nodes whose id is in fieldIds, in tree order. */
    public static void checkNodes(List<TreeNode> nodes, List<String> fieldIds, Set<TreeNode> found) {
        if (nodes == null) {
            return;
        }
        Deque<TreeNode> pending = new ArrayDeque<>();
        for (int i = nodes.size() - 1; i >= 0; i--) {
            pending.push(nodes.get(i));
        }
        while (!pending.isEmpty()) {
            TreeNode node = pending.pop();
            if (fieldIds.contains(node.getId())) {
                found.add(node);
            }
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (int i = children.size() - 1; i >= 0; i--) {
                    pending.push(children.get(i));
                }
            }
        }
    }
}
