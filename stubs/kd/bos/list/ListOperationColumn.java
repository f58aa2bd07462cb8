// Stand-in for the host platform: a list column of operation links (items: key, operationKey, name).
package kd.bos.list;

import java.util.List;
import java.util.Map;

import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.OperationColumnDesc;

public class ListOperationColumn implements IListColumn {
    private final String listFieldKey;
    private final List<Map<String, Object>> items;

    public ListOperationColumn(String listFieldKey, List<Map<String, Object>> items) {
        this.listFieldKey = listFieldKey;
        this.items = items;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public AbstractColumnDesc createColumnDesc() {
        return new OperationColumnDesc(listFieldKey, items);
    }
}
