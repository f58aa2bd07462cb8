// Stand-in for the host platform: a grid bound to an entry of the model, with row selection and cell styles.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final Map<String, List<String>> hiddenOperateItems = new HashMap<>();

    public EntryState getEntryState() {
        return new EntryState(selectedRows, focusRow);
    }

    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    /** Selects the rows and moves the entry's current row to the focused one. */
    public void selectRows(int[] rows, int focusRow) {
        this.selectedRows = rows == null ? new int[0] : rows.clone();
        this.focusRow = focusRow;
        if (focusRow >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    @SuppressWarnings("unchecked")
    public void setColumnProperty(String columnKey, String property, Object value) {
        Map<String, Object> column = (Map<String, Object>) getMetadata().computeIfAbsent(columnKey, k -> new HashMap<String, Object>());
        column.put(property, value);
    }

    /** Hides the named items of an operation column on one row. */
    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        hiddenOperateItems.put(operationColumnKey + "#" + row, new ArrayList<>(itemKeys));
    }

    public List<String> getHiddenOperateItems(String operationColumnKey, int row) {
        return hiddenOperateItems.getOrDefault(operationColumnKey + "#" + row, new ArrayList<>());
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }
}
