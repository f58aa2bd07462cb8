// Stand-in for the host platform: multi-language text, a map language code -> text (serialises as a JSON object).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(Map<String, String> values) {
        super(values);
    }

    /** The language of the current request. */
    public static String currentLang() {
        Lang lang = Lang.get();
        return lang == null ? DEFAULT_LANG : lang.name();
    }

    @Override
    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null) {
            value = get(DEFAULT_LANG);
        }
        if (value == null) {
            value = values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
