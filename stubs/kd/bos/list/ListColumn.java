// Stand-in for the host platform: a list column showing a field (dotted paths reach referenced records).
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;

public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public AbstractColumnDesc createColumnDesc() {
        return new ColumnDesc(listFieldKey);
    }
}
