// Stand-in for the host platform: the grid of a list page: its data and its selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListModel;

public class BillList extends Control {
    private final ListModel listModel = new ListModel();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListModel getListModel() {
        return listModel;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(rows);
        this.selectedRows = copy;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }
}
