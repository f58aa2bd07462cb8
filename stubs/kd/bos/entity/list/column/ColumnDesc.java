// Stand-in for the host platform: run-time list column of a field; a referenced record shows its name.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String fieldKey) {
        super(fieldKey);
    }

    @Override
    public Object getFormatValue(DynamicObject row) {
        Object value = row.get(getFieldKey());
        if (value instanceof DynamicObject && ((DynamicObject) value).containsProperty("name")) {
            return ((DynamicObject) value).get("name");
        }
        return value;
    }
}
