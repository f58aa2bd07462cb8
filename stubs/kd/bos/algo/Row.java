// Stand-in for the host platform: one row of a DataSet, values by column index or name.
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    /** Index of a column: exact name first, then ignoring case. */
    public int indexOf(String column) {
        int index = columns.indexOf(column);
        for (int i = 0; index < 0 && i < columns.size(); i++) {
            if (columns.get(i).toLowerCase(Locale.ROOT).equals(column.toLowerCase(Locale.ROOT))) {
                index = i;
            }
        }
        if (index < 0) {
            throw new IllegalArgumentException("No column " + column + " in " + columns);
        }
        return index;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String column) {
        return values[indexOf(column)];
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : (String) DynamicProperty.convert(v, String.class);
    }

    public String getString(String column) {
        return getString(indexOf(column));
    }

    public Long getLong(int index) {
        return (Long) DynamicProperty.convert(get(index), Long.class);
    }

    public Long getLong(String column) {
        return getLong(indexOf(column));
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return columns + "=" + Arrays.toString(values);
    }
}
