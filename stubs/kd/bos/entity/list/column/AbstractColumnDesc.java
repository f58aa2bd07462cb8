// Stand-in for the host platform: run-time column of a list; gives the value shown in a row's cell.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractColumnDesc {
    private final String fieldKey;

    protected AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public abstract Object getFormatValue(DynamicObject row);
}
