// Stand-in for the host platform: selection state of a grid (selected row indexes and focused row).
package kd.bos.form.control;

public class EntryState {
    private final int[] selectedRows;
    private final int focusRow;

    public EntryState(int[] selectedRows, int focusRow) {
        this.selectedRows = selectedRows;
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }

    public int getFocusRow() {
        return focusRow;
    }
}
