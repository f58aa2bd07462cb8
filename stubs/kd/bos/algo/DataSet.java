// Stand-in for the host platform: a forward-only cursor over query rows, also iterable; copy/filter make new cursors.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row> {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int position;
    private boolean closed;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.rows = rows;
    }

    public List<String> getColumns() {
        return columns;
    }

    public boolean hasNext() {
        return !closed && position < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more rows in the data set");
        }
        return new Row(columns, rows.get(position++));
    }

    /** The rows not read yet; reading them moves this cursor. */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** A new cursor over the rows not read yet; this one is not moved. */
    public DataSet copy() {
        return new DataSet(columns, new ArrayList<>(rows.subList(position, rows.size())));
    }

    /** A new cursor over the unread rows meeting the filter, given as QFilter text (QFilter.toString()). */
    public DataSet filter(String expression) {
        QFilter filter = QFilter.fromSerializedString(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] values : rows.subList(position, rows.size())) {
            Row row = new Row(columns, values);
            if (filter.test(path -> Collections.singletonList(row.get(path)))) {
                kept.add(values);
            }
        }
        return new DataSet(columns, kept);
    }

    public void close() {
        closed = true;
    }
}
