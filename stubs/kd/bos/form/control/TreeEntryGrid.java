// Stand-in for the host platform: the grid of a tree entry (rows linked by pid), expandable.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }

    /** Asks for the children of every node; all rows already live in the model, so this expands the tree. */
    public void queryTreeNodeChildren() {
        collapse = false;
    }
}
