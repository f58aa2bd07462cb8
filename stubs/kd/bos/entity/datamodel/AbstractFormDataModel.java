// Stand-in for the host platform: data model of a page over one data object of the form's entity: field values,
// entry rows (tree entries included), current rows, and property-changed events to its listeners.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefEntityProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Where a property lives: the entries (outermost first) between the data object and it. */
    private static final class Location {
        final IDataEntityProperty property;
        final List<String> entryPath;

        Location(IDataEntityProperty property, List<String> entryPath) {
            this.property = property;
            this.entryPath = entryPath;
        }

        String entry() {
            return entryPath.isEmpty() ? null : entryPath.get(entryPath.size() - 1);
        }
    }

    private final MainEntityType type;
    private final Map<String, Location> locations = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private DynamicObject dataEntity;
    private boolean initializing;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        index(type, Collections.emptyList());
        this.dataEntity = type.createInstance();
    }

    private void index(DynamicObjectType owner, List<String> path) {
        for (IDataEntityProperty p : owner.getProperties()) {
            locations.putIfAbsent(p.getName(), new Location(p, path));
            if (p instanceof EntryProp) {
                List<String> inner = new ArrayList<>(path);
                inner.add(p.getName());
                index(((EntryProp) p).getDynamicCollectionItemPropertyType(), inner);
            }
        }
    }

    private Location locate(String key) {
        Location loc = locations.get(key);
        if (loc == null) {
            throw new KDBizException("Field " + key + " is not in form " + type.getName());
        }
        return loc;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    /** Starts a new blank data object. */
    public void createNewData() {
        dataEntity = type.createInstance();
        currentRows.clear();
    }

    /** Shows the given (loaded) data object. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        Location loc = locations.get(key);
        return loc == null ? null : loc.property;
    }

    /** A header field, the current row's value of an entry field, or a path the data object resolves (x_id, x.number). */
    @Override
    public Object getValue(String key) {
        if (!locations.containsKey(key)) {
            return dataEntity.get(key);
        }
        Location loc = locate(key);
        return loc.entry() == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(loc.entry()));
    }

    @Override
    public Object getValue(String key, int row) {
        Location loc = locate(key);
        if (loc.entry() == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(loc.entry());
        return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Location loc = locate(key);
        setValue(key, value, loc.entry() == null ? 0 : getEntryCurrentRowIndex(loc.entry()));
    }

    /** Sets a value (a pk given for a base data field loads that record) and tells the listeners of a change. */
    @Override
    public void setValue(String key, Object value, int row) {
        Location loc = locate(key);
        DynamicObject target = loc.entry() == null ? dataEntity : getEntryRowEntity(loc.entry(), row);
        if (target == null) {
            throw new KDBizException("Entry " + loc.entry() + " has no row " + row);
        }
        Object old = target.get(key);
        target.set(key, resolveReferences(loc.property, value));
        Object stored = target.get(key);
        if (!initializing && !Objects.equals(old, stored)) {
            ChangeData change = new ChangeData(loc.entry() == null ? 0 : row, target, old, stored);
            PropertyChangedArgs args = new PropertyChangedArgs(loc.property, new ChangeData[]{change});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    private Object resolveReferences(IDataEntityProperty property, Object value) {
        if (property instanceof RefEntityProp && value != null && !(value instanceof DynamicObject)) {
            return loadReference(((RefEntityProp) property).getBaseEntityId(), value);
        }
        if (property instanceof MulBasedataProp && (value instanceof Object[] || value instanceof Collection)) {
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            List<Object> resolved = new ArrayList<>();
            for (Object item : items) {
                Object obj = item instanceof DynamicObject ? item : loadReference(((MulBasedataProp) property).getBaseEntityId(), item);
                if (obj != null) {
                    resolved.add(obj);
                }
            }
            return resolved;
        }
        return value;
    }

    private static DynamicObject loadReference(String entityNumber, Object pk) {
        if ("".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            return null;
        }
        DynamicObject[] found = DataStore.loadByPks(entityNumber, pk);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        Location loc = locate(entryKey);
        DynamicObject owner = dataEntity;
        for (String outer : loc.entryPath) {
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(outer);
            int row = getEntryCurrentRowIndex(outer);
            if (row < 0 || row >= rows.size()) {
                return new DynamicObjectCollection(((EntryProp) loc.property).getDynamicCollectionItemPropertyType(), null);
            }
            owner = rows.get(row);
        }
        return owner.getDynamicObjectCollection(entryKey);
    }

    /** Up to count rows from start. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int end = Math.min(rows.size(), start + Math.max(count, 0));
        return rows.subList(Math.min(start, end), end).toArray(new DynamicObject[0]);
    }

    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, -1, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject data) {
        return createNewEntryRow(entryKey, -1, data);
    }

    /** Inserts a new row at the index (-1: at the end) taking the same-named values of data; returns its index. */
    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject data) {
        // Raises no add-row event. The listeners here have only propertyChanged, while the
        // platform model also tells its listeners after rows are added.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject created = newRow(rows, data);
        int index = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(index, created);
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    /** One new row per row of the setter, filled with its values; returns the new indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = new int[setter.getCount()];
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = createNewEntryRow(entryKey);
            DynamicObject created = rows.get(indexes[i]);
            for (int f = 0; f < setter.getFields().size(); f++) {
                created.set(setter.getFields().get(f), setter.getValue(i, f));
            }
        }
        return indexes;
    }

    /** Tree entry: a new last child of the row; other entries: a new row at the index. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        return batchInsertEntryRow(entryKey, row, 1)[0];
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int count) {
        // Inserted rows raise no add-row event either, unlike the platform model.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        boolean tree = rows.getDynamicObjectType() instanceof TreeEntryType;
        int position = tree ? subtreeEnd(rows, row) : Math.max(0, Math.min(row, rows.size()));
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject created = newRow(rows, null);
            if (tree) {
                created.set("pid", rows.get(row).getPkValue());
            }
            rows.add(position + i, created);
            indexes[i] = position + i;
        }
        renumber(rows);
        return indexes;
    }

    /** Index just after the last descendant of the row (rows of a tree entry are kept parent-first). */
    private static int subtreeEnd(DynamicObjectCollection rows, int row) {
        Set<Object> ids = new HashSet<>();
        ids.add(rows.get(row).getPkValue());
        int i = row + 1;
        while (i < rows.size() && ids.contains(rows.get(i).get("pid"))) {
            ids.add(rows.get(i).getPkValue());
            i++;
        }
        return i;
    }

    private static DynamicObject newRow(DynamicObjectCollection rows, DynamicObject data) {
        DynamicObjectType rowType = rows.getDynamicObjectType();
        DynamicObject created = rowType.createInstance();
        created.setParent(rows.getParent());
        if (data != null) {
            for (IDataEntityProperty p : rowType.getProperties()) {
                if (data.getDynamicObjectType().getProperties().containsKey(p.getName()) && !(p instanceof EntryProp)) {
                    created.set(p.getName(), data.get(p.getName()));
                }
            }
        }
        IDataEntityProperty pk = rowType.getPrimaryKey();
        Object id = pk == null ? null : created.get(pk.getName());
        if (pk != null && (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L))) {
            created.set(pk.getName(), DataStore.newId());
        }
        return created;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    /** Deletes the rows; in a tree entry their descendants go too. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        // Raises no delete-row events, whereas the platform model tells its listeners before and
        // after rows are deleted.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        boolean tree = rows.getDynamicObjectType() instanceof TreeEntryType;
        Map<DynamicObject, Boolean> doomed = new IdentityHashMap<>();
        for (int row : rowIndexes) {
            if (row < 0 || row >= rows.size()) {
                continue;
            }
            int end = tree ? subtreeEnd(rows, row) : row + 1;
            for (int i = row; i < end; i++) {
                doomed.put(rows.get(i), Boolean.TRUE);
            }
        }
        rows.removeIf(doomed::containsKey);
        renumber(rows);
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, Math.max(0, rows.size() - 1));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        setEntryCurrentRowIndex(entryKey, 0);
    }

    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperties().containsKey("seq")) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** Brings row numbers of every top-level entry in line with the rows after direct edits. */
    @Override
    public void updateCache() {
        for (Location loc : locations.values()) {
            if (loc.property instanceof EntryProp && loc.entryPath.isEmpty()) {
                renumber(dataEntity.getDynamicObjectCollection(loc.property.getName()));
            }
        }
    }

    /** Makes the entry of that row type hold exactly these rows. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        for (Location loc : locations.values()) {
            if (loc.property instanceof EntryProp
                    && ((EntryProp) loc.property).getDynamicCollectionItemPropertyType() == rows.getDynamicObjectType()) {
                DynamicObjectCollection current = getEntryEntity(loc.property.getName());
                if (current != rows) {
                    List<DynamicObject> copy = new ArrayList<>(rows);
                    current.clear();
                    current.addAll(copy);
                }
                renumber(current);
            }
        }
    }
}
