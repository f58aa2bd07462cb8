// Stand-in for the host platform: per-page string store that lives as long as the page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
