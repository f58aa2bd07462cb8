// Stand-in for the host platform: one row of a DataSet, values by column index or name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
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

    public boolean containsField(String column) {
        return columns.stream().anyMatch(c -> c.equalsIgnoreCase(column));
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

    public Integer getInteger(int index) {
        return (Integer) DynamicProperty.convert(get(index), Integer.class);
    }

    public Integer getInteger(String column) {
        return getInteger(indexOf(column));
    }

    public BigDecimal getBigDecimal(String column) {
        return (BigDecimal) DynamicProperty.convert(get(column), BigDecimal.class);
    }

    public Boolean getBoolean(String column) {
        return (Boolean) DynamicProperty.convert(get(column), Boolean.class);
    }

    public Date getDate(String column) {
        return (Date) DynamicProperty.convert(get(column), Date.class);
    }

    public List<String> getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        return columns + "=" + Arrays.toString(values);
    }
}
