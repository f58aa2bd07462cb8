// Stand-in for the host platform: runtime entity types, built once from the classpath descriptions metadata/<number>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> DESCRIPTIONS = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * Built from metadata/<number>.json on the classpath and kept for the whole run; the platform
     * reads the entity's deployed metadata instead.
     */
    public static MainEntityType getDataEntityType(String number) {
        return TYPES.computeIfAbsent(number, n -> EntityTypeBuilder.build(getDescription(n), null));
    }

    /** A type of the entity holding only the given fields (first path segment) besides its key and name/number. */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> fields) {
        Set<String> keep = new HashSet<>();
        for (String field : fields) {
            keep.add(field.contains(".") ? field.substring(0, field.indexOf('.')) : field);
        }
        return EntityTypeBuilder.build(getDescription(number), keep);
    }

    /** The description of a form/entity; fails when there is none. */
    public static JSONObject getDescription(String number) {
        JSONObject desc = findDescription(number);
        if (desc == null) {
            throw new KDBizException("No metadata found for " + number + " (metadata/" + number + ".json)");
        }
        return desc;
    }

    /** The description of a form/entity, or null when there is none. */
    public static JSONObject findDescription(String number) {
        if (number == null) {
            return null;
        }
        JSONObject cached = DESCRIPTIONS.get(number);
        if (cached != null) {
            return cached;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject desc = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            DESCRIPTIONS.put(number, desc);
            return desc;
        } catch (IOException e) {
            throw new KDBizException("Cannot read metadata/" + number + ".json: " + e.getMessage());
        }
    }
}
