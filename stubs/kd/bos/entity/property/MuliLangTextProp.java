// Stand-in for the host platform: multi-language text field; values are OrmLocaleValue (setting a String sets the current language).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        super(OrmLocaleValue.class, null);
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        Object def = getDefaultValue();
        return def == null ? new OrmLocaleValue() : new OrmLocaleValue((LocaleString) def);
    }

    @Override
    public Object toStoredValue(Object value, DynamicObject owner) {
        if (value == null || value instanceof Map) {
            OrmLocaleValue result = new OrmLocaleValue();
            if (value != null) {
                ((Map<?, ?>) value).forEach((lang, text) -> result.put(String.valueOf(lang), text == null ? null : text.toString()));
            }
            return result;
        }
        Object current = owner == null ? null : owner.get(this);
        OrmLocaleValue result = current instanceof LocaleString ? new OrmLocaleValue((LocaleString) current) : new OrmLocaleValue();
        result.setLocaleValue(value.toString());
        return result;
    }
}
