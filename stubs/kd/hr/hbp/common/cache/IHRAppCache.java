// Stand-in for the host platform: one region of the shared application cache.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    /** Stores the value (as JSON, like a distributed cache would); null removes the key. */
    void put(String key, Object value);

    /** The value stored under key converted to type, or null. */
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
