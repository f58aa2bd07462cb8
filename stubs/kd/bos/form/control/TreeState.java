// Stand-in for the host platform: state of a tree control (checked and focused nodes).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private final List<String> checkedNodeIds;
    private final String focusNodeId;

    public TreeState(List<String> checkedNodeIds, String focusNodeId) {
        this.checkedNodeIds = new ArrayList<>(checkedNodeIds);
        this.focusNodeId = focusNodeId;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }
}
