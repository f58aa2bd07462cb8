// Stand-in for the host platform: the in-memory database, one table of records per entity number.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefEntityProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * Records are kept as plain maps in the seed format (field key -> value; a reference as its pk, multi base data as
 * a list of pks, an entry as a list of row maps, multi-language text as a language map) and turned into fresh
 * DynamicObjects of the entity's MainEntityType on every load, so callers never share state with the store.
 * References are resolved to loaded objects two levels deep (the object's references and theirs); deeper ones
 * keep their pk only (readable as "x_id").
 */
public final class DataStore {
    private static final int MAX_REF_DEPTH = 2;
    private static final Map<String, LinkedHashMap<String, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);

    private DataStore() {
    }

    /** Fresh copies of the records matching all filters (null or empty: all records), in storage order. */
    public static DynamicObject[] load(String entityNumber, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, DynamicObject> refCache = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> record : snapshot(entityNumber)) {
            DynamicObject obj = hydrate(type, record, 0, refCache);
            if (matchesAll(obj, filters)) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** As load, for an optional (configuration) entity: without a description it has no records. */
    public static DynamicObject[] loadOptional(String entityNumber, QFilter[] filters) {
        return EntityMetadataCache.findDescription(entityNumber) == null ? new DynamicObject[0]
                : load(entityNumber, filters);
    }

    /** Fresh copies of the records with the given pks, in the order of the pks; unknown pks are skipped. */
    public static DynamicObject[] loadByPks(String entityNumber, Object... pks) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, DynamicObject> refCache = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            Map<String, Object> record = find(entityNumber, pk);
            if (record != null) {
                result.add(hydrate(type, record, 0, refCache));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static boolean matchesAll(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stores copies of the objects (type name = entity number). Objects and entry rows without a pk get a new one
     * first. A record saved through a type with fewer fields keeps its other stored fields.
     */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            String entity = obj.getDynamicObjectType().getName();
            LinkedHashMap<String, Map<String, Object>> table = table(entity);
            assignIds(obj);
            Map<String, Object> record = dehydrate(obj);
            String key = key(obj.getPkValue());
            Map<String, Object> old = table.get(key);
            if (old != null) {
                Map<String, Object> merged = new LinkedHashMap<>(old);
                merged.putAll(record);
                record = merged;
            }
            table.put(key, record);
            obj.getDataEntityState().setFromDatabase(true);
        }
    }

    public static synchronized void delete(String entityNumber, Object... pks) {
        LinkedHashMap<String, Map<String, Object>> table = table(entityNumber);
        for (Object pk : pks) {
            table.remove(key(pk));
        }
    }

    /** Drops all data; seeds load again on the next access. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** A new unique id. */
    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /** Copies of the stored plain records of an entity (see the class comment for their format). */
    public static synchronized List<Map<String, Object>> plainRecords(String entityNumber) {
        return new ArrayList<>(table(entityNumber).values());
    }

    /** Entity numbers with data: those accessed so far and those with a seed file data/<number>.json. */
    public static synchronized Set<String> knownEntities() {
        Set<String> names = new TreeSet<>(TABLES.keySet());
        names.addAll(seedNames());
        return names;
    }

    private static synchronized List<Map<String, Object>> snapshot(String entityNumber) {
        return new ArrayList<>(table(entityNumber).values());
    }

    private static synchronized Map<String, Object> find(String entityNumber, Object pk) {
        return table(entityNumber).get(key(pk));
    }

    private static String key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk == null ? "" : pk.toString().trim();
    }

    private static LinkedHashMap<String, Map<String, Object>> table(String entityNumber) {
        LinkedHashMap<String, Map<String, Object>> table = TABLES.get(entityNumber);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(entityNumber, table);
            loadSeeds(entityNumber, table);
        }
        return table;
    }

    private static void loadSeeds(String entityNumber, Map<String, Map<String, Object>> table) {
        try (InputStream in = loader().getResourceAsStream("data/" + entityNumber + ".json")) {
            if (in == null) {
                return;
            }
            JSONArray records = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
            for (int i = 0; i < records.size(); i++) {
                DynamicObject obj = hydrate(type, records.getJSONObject(i), MAX_REF_DEPTH, null);
                assignIds(obj);
                table.put(key(obj.getPkValue()), dehydrate(obj));
            }
        } catch (IOException e) {
            throw new KDBizException("Cannot read seed data data/" + entityNumber + ".json: " + e.getMessage());
        }
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? DataStore.class.getClassLoader() : loader;
    }

    /** Names of the seed files data/*.json on the classpath (directories and jars). */
    private static Set<String> seedNames() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = loader().getResources("data");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(url.toURI()), "*.json")) {
                        files.forEach(f -> names.add(stripJson(f.getFileName().toString())));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String name = entry.getName();
                        if (name.startsWith("data/") && name.endsWith(".json") && name.indexOf('/', 5) < 0) {
                            names.add(stripJson(name.substring(5)));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDBizException("Cannot list seed data: " + e.getMessage());
        }
        return names;
    }

    private static String stripJson(String fileName) {
        return fileName.substring(0, fileName.length() - ".json".length());
    }

    private static void assignIds(DynamicObject obj) {
        IDataEntityProperty pk = obj.getDynamicObjectType().getPrimaryKey();
        if (pk != null) {
            Object value = obj.get(pk);
            String text = key(value);
            if (text.isEmpty() || "0".equals(text)) {
                long id = newId();
                obj.set(pk, pk.getPropertyType() == String.class ? String.valueOf(id) : (Object) id);
            } else if (text.matches("\\d{1,18}")) {
                NEXT_ID.accumulateAndGet(Long.parseLong(text) + 1, Math::max);
            }
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (isEntry(p)) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p)) {
                    assignIds(row);
                }
            }
        }
    }

    private static boolean isEntry(IDataEntityProperty p) {
        return p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp);
    }

    /** The plain record of an object. */
    private static Map<String, Object> dehydrate(DynamicObject obj) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore()) {
                continue;
            }
            String name = p.getName();
            Object value = obj.get(p);
            if (p instanceof MulBasedataProp) {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Object pk = row.get(MulBasedataProp.REF_KEY + "_id");
                    if (pk != null) {
                        pks.add(refPk((DynamicComplexProperty) ((MulBasedataProp) p).getItemType()
                                .getProperty(MulBasedataProp.REF_KEY), pk));
                    }
                }
                record.put(name, pks);
            } else if (isEntry(p)) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(dehydrate(row));
                }
                record.put(name, rows);
            } else if (p instanceof DynamicComplexProperty) {
                Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : obj.get(name + "_id");
                record.put(name, refPk((DynamicComplexProperty) p, pk));
            } else {
                record.put(name, copyValue(value));
            }
        }
        return record;
    }

    /** A reference pk as the referenced type's key class (seed files give small numbers as Integer). */
    private static Object refPk(DynamicComplexProperty p, Object pk) {
        DynamicObjectType target = pk == null || pk instanceof DynamicObject ? null : p.getComplexType();
        IDataEntityProperty key = target == null ? null : target.getPrimaryKey();
        return key == null ? pk : DynamicProperty.convert(pk, key.getPropertyType());
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof LocaleString) {
            return new LocaleString((LocaleString) value);
        }
        return value;
    }

    /** A new object of the type filled from a plain record; references resolved below MAX_REF_DEPTH. */
    private static DynamicObject hydrate(DynamicObjectType type, Map<String, Object> record, int depth,
            Map<String, DynamicObject> refCache) {
        DynamicObject obj = type.createInstance();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            Object value = record.get(name);
            if (value == null) {
                continue;
            }
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                for (Object pk : asList(value)) {
                    DynamicObject ref = resolve(((MulBasedataProp) p).getBaseEntityId(), pk, depth + 1, refCache);
                    rows.addNew().set(MulBasedataProp.REF_KEY, ref != null ? ref : pk);
                }
            } else if (isEntry(p)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                DynamicObjectType rowType = ((DynamicCollectionProperty) p).getItemType();
                for (Object row : asList(value)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> rowRecord = (Map<String, Object>) row;
                    DynamicObject child = hydrate(rowType, rowRecord, depth, refCache);
                    if (!rowRecord.containsKey("seq") && child.containsProperty("seq")) {
                        child.set("seq", rows.size() + 1);
                    }
                    child.setParent(obj);
                    rows.add(child);
                }
            } else if (p instanceof DynamicComplexProperty) {
                DynamicObject ref = resolve(refEntity(p, record), value, depth + 1, refCache);
                obj.set(p, ref != null ? ref : value);
            } else {
                obj.set(p, copyValue(value));
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static List<?> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return List.of((Object[]) value);
        }
        List<Object> pks = new ArrayList<>();
        for (String part : value.toString().split(",")) {
            if (!part.trim().isEmpty()) {
                pks.add(part.trim());
            }
        }
        return pks;
    }

    /** The entity a reference property points to; an item class field takes it from its type property. */
    private static String refEntity(IDataEntityProperty p, Map<String, Object> record) {
        if (p instanceof ItemClassProp && ((ItemClassProp) p).getTypePropName() != null) {
            Object entity = record.get(((ItemClassProp) p).getTypePropName());
            if (entity != null && !entity.toString().isEmpty()) {
                return entity.toString();
            }
        }
        if (p instanceof RefEntityProp) {
            return ((RefEntityProp) p).getBaseEntityId();
        }
        DynamicObjectType complex = ((DynamicComplexProperty) p).getComplexType();
        return complex == null ? null : complex.getName();
    }

    private static DynamicObject resolve(String entity, Object pk, int depth, Map<String, DynamicObject> refCache) {
        if (entity == null || depth > MAX_REF_DEPTH || key(pk).isEmpty()) {
            return null;
        }
        String cacheKey = entity + "#" + key(pk) + "#" + depth;
        if (refCache.containsKey(cacheKey)) {
            return refCache.get(cacheKey);
        }
        Map<String, Object> record = find(entity, pk);
        DynamicObject ref = record == null ? null
                : hydrate(EntityMetadataCache.getDataEntityType(entity), record, depth, refCache);
        refCache.put(cacheKey, ref);
        return ref;
    }
}
