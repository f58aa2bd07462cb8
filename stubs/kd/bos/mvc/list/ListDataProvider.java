// Stand-in for the host platform: loads a list's rows: the stored records of the entity matching the filters,
// sorted by the order-by ("field [asc|desc], ..."), one page at a time.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Rows start..start+limit (a limit of 0 or less: all rows from start). */
    public DynamicObjectCollection getData(int start, int limit) {
        // In this stub every matching record is loaded and then sorted and paged in memory. The
        // platform's list data provider queries the database instead.
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(DataStore.load(entityId, qFilters.toArray(new QFilter[0]))));
        Comparator<DynamicObject> order = order();
        if (order != null) {
            rows.sort(order);
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit <= 0 ? rows.size() : Math.min(rows.size(), from + limit);
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null, rows.subList(from, to));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<DynamicObject> order() {
        Comparator<DynamicObject> result = null;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> byField = Comparator.comparing(row -> (Comparable) row.get(field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                byField = byField.reversed();
            }
            result = result == null ? byField : result.thenComparing(byField);
        }
        return result;
    }
}
