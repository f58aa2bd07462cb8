// Stand-in for the host platform: one column of a saved grid layout with its caption, level and parent column.
package kd.hr.hies.common.bo;

import java.io.Serializable;

public class MultiLevelHeaderBO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String colId;
    private final String name;
    private final int level;
    private final String parentColId;
    private final boolean group;

    public MultiLevelHeaderBO(String colId, String name, int level, String parentColId, boolean group) {
        this.colId = colId;
        this.name = name;
        this.level = level;
        this.parentColId = parentColId;
        this.group = group;
    }

    public String getColId() {
        return colId;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getParentColId() {
        return parentColId;
    }

    public boolean isGroup() {
        return group;
    }
}
