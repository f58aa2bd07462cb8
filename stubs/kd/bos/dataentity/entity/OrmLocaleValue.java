// Stand-in for the host platform: the value held by a multi-language text property.
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }
}
