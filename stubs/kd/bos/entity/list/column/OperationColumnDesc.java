// Stand-in for the host platform: run-time list column of operation links; each row gets its own items.
package kd.bos.entity.list.column;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operatecol.OperationColItem;

public class OperationColumnDesc extends AbstractColumnDesc {
    private final List<Map<String, Object>> items;

    public OperationColumnDesc(String fieldKey, List<Map<String, Object>> items) {
        super(fieldKey);
        this.items = items;
    }

    @Override
    public Object getFormatValue(DynamicObject row) {
        List<OperationColItem> rowItems = new ArrayList<>();
        for (Map<String, Object> item : items) {
            rowItems.add(new OperationColItem((String) item.get("operationKey"), (String) item.get("name")));
        }
        return rowItems;
    }
}
