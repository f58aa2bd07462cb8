// Stand-in for the host platform: the application cache shared by all threads, one store per region.
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public final class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> REGIONS = new ConcurrentHashMap<>();

    /** key -> value as JSON text, so readers get their own copy in the type they ask for. */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new HRAppCache());
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, JSON.toJSONString(value));
        }
    }

    /** A string is given back as stored; a map or bean as stored; asking String for a structure gives its JSON. */
    @Override
    public <T> T get(String key, Class<T> type) {
        String json = values.get(key);
        if (json == null) {
            return null;
        }
        if (type == String.class && !json.startsWith("\"")) {
            return type.cast(json);
        }
        return JSON.parseObject(json, type);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
