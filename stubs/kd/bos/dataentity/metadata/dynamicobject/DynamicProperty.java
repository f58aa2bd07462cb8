// Stand-in for the host platform: a simple typed property; values set on objects are converted to its type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private String alias;
    private IDataEntityType parent;
    private Class<?> propertyType;
    private Object defaultValue;
    private boolean mustInput;
    private boolean importable = true;
    private boolean exportable = true;
    private boolean sysField;
    private boolean dbIgnore;

    public DynamicProperty() {
        this(null, Object.class, null);
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    /** Reads the attributes of a field description (key, name, mustInput, importable, exportable, default). */
    public void configure(Map<String, Object> desc) {
        name = (String) desc.get("key");
        alias = (String) desc.getOrDefault("alias", name);
        Object caption = desc.get("name");
        displayName = caption instanceof Map ? toLocaleString(caption) : new LocaleString(caption == null ? name : caption.toString());
        mustInput = Boolean.TRUE.equals(desc.get("mustInput"));
        importable = !Boolean.FALSE.equals(desc.get("importable"));
        exportable = !Boolean.FALSE.equals(desc.get("exportable"));
        sysField = Boolean.TRUE.equals(desc.get("sysField"));
        if (desc.get("default") != null) {
            defaultValue = toStoredValue(desc.get("default"), null);
        }
    }

    @SuppressWarnings("unchecked")
    private static LocaleString toLocaleString(Object map) {
        return new LocaleString((Map<String, String>) map);
    }

    /** The value a new object starts with. */
    public Object createDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    /** The value stored on an object when {@code value} is set. */
    public Object toStoredValue(Object value, DynamicObject owner) {
        return convert(value, propertyType);
    }

    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            if (value instanceof LocaleString) {
                return ((LocaleString) value).getLocaleValue();
            }
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (type == Boolean.class) {
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == Date.class) {
            return toDate(value);
        }
        if (Number.class.isAssignableFrom(type)) {
            String s = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            BigDecimal d = value instanceof Date ? BigDecimal.valueOf(((Date) value).getTime()) : new BigDecimal(s);
            if (type == Integer.class) {
                return d.intValue();
            }
            return type == Long.class ? (Object) d.longValue() : d;
        }
        return value;
    }

    private static Date toDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s, e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }

    public boolean isSysField() {
        return sysField;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }

    /** Whether the value is left out when objects are stored. */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    @Override
    public String toString() {
        return name;
    }
}
