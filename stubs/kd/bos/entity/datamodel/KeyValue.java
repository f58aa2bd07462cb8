// Stand-in for the host platform: a key with a value, extra data and a sequence number (header captions).
package kd.bos.entity.datamodel;

public class KeyValue {
    public String key;
    public Object value;
    public Object[] extend;
    public int seq;

    public KeyValue(String key, Object value) {
        this(key, value, null, 0);
    }

    public KeyValue(String key, Object value, int seq) {
        this(key, value, null, seq);
    }

    public KeyValue(String key, Object value, Object[] extend, int seq) {
        this.key = key;
        this.value = value;
        this.extend = extend;
        this.seq = seq;
    }
}
