// Stand-in for the host platform: entity queries over the store giving flat rows (keyed by the selected field strings).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Selected fields are a comma list of paths, each optionally followed by an alias ("adminorg.id adminorg",
 * "number as code"). A result row has one property per item, named by the alias or else by the path text, in
 * select order: a reference gives its pk, multi-language text its text. When a path starts with an entry key the
 * record gives one row per entry row (one row with empty entry values when the entry is empty).
 * Order by: comma list of "path [asc|desc]" over the records. top &lt;= 0: no limit.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        List<String[]> items = parseSelect(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityNumber);
        for (String[] item : items) {
            if (!rowType.getProperties().containsKey(item[1])) {
                DynamicProperty p = new DynamicProperty(item[1], Object.class, null);
                p.setAlias(item[1]);
                rowType.addProperty(p);
                if ("id".equals(item[1])) {
                    rowType.setPrimaryKey(p);
                }
            }
        }
        String entry = entryOf(entityNumber, items);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(DataStore.load(entityNumber, filters)));
        sort(records, orderBy);
        for (DynamicObject record : records) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (top > 0 && result.size() >= top) {
                    return result;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] item : items) {
                    row.set(item[1], valueOf(record, entry, entryRow, item[0]));
                }
                result.add(row);
            }
        }
        return result;
    }

    public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters,
            String orderBy) {
        return toDataSet(query(entityNumber, selectFields, filters, orderBy, -1));
    }

    /** A DataSet over flat rows (columns = the row type's properties). */
    public static DataSet toDataSet(DynamicObjectCollection rows) {
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            columns.add(p.getName());
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[columns.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(i);
            }
            values.add(v);
        }
        return new DataSet(columns, values);
    }

    /** Sorts data objects by an order-by text ("number desc, name"). */
    public static void sort(List<DynamicObject> objs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(DataPaths.first(a, path), DataPaths.first(b, path));
            if (words.length > 1 && "desc".equals(words[1].toLowerCase(Locale.ROOT))) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            objs.sort(order);
        }
    }

    /** [path, alias] per selected item. */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length == 1 ? words[0] : words[words.length - 1];
            items.add(new String[]{words[0], alias});
        }
        return items;
    }

    /** The entry (of the main entity) that the first entry path selects, or null. */
    private static String entryOf(String entityNumber, List<String[]> items) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String[] item : items) {
            String head = item[0].split("\\.")[0];
            IDataEntityProperty p = type.getProperties().get(head);
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                return head;
            }
        }
        return null;
    }

    private static Object valueOf(DynamicObject record, String entry, DynamicObject entryRow, String path) {
        if (entry != null && (path.equals(entry) || path.startsWith(entry + "."))) {
            if (entryRow == null) {
                return null;
            }
            return DataPaths.first(entryRow, path.equals(entry) ? "id" : path.substring(entry.length() + 1));
        }
        return DataPaths.first(record, path);
    }
}
