// Stand-in for the host platform: a data object, a property bag over its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Values are kept per property object. Names resolve through the type's properties; besides them:
 * "a.b" reads b of the object referenced by a (or the language b of a multi-language text), and
 * "x_id" is the primary key of the object referenced by the reference property x.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<IDataEntityProperty, Object> values = new HashMap<>();
    /** pks of references set by id only (reference object not loaded), by reference property. */
    private final Map<IDataEntityProperty, Object> refIds = new HashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty) {
                values.put(p, ((DynamicProperty) p).createDefaultValue(this));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public Object get(IDataEntityProperty property) {
        Object value = values.get(property);
        if (value == null && !values.containsKey(property) && property instanceof DynamicProperty) {
            value = ((DynamicProperty) property).createDefaultValue(this);
            values.put(property, value);
        }
        return value;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return getPath(name.substring(0, dot), name.substring(dot + 1));
        }
        IDataEntityProperty ref = refProperty(name);
        if (ref != null) {
            return refPk(ref);
        }
        throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
    }

    private Object getPath(String head, String rest) {
        IDataEntityProperty p = type.getProperties().get(head);
        Object value = p == null ? get(head) : get(p);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).get(rest);
        }
        if (value == null && p instanceof DynamicComplexProperty && rest.equals(pkNameOf(p))) {
            return refIds.get(p);
        }
        if (value == null) {
            return null;
        }
        throw new IllegalArgumentException("Property " + head + " of entity " + type.getName() + " has no member " + rest);
    }

    private static String pkNameOf(IDataEntityProperty p) {
        DynamicObjectType ct = ((DynamicComplexProperty) p).getComplexType();
        return ct == null || ct.getPrimaryKey() == null ? "id" : ct.getPrimaryKey().getName();
    }

    /** The reference property x named by a virtual "x_id", or null. */
    private IDataEntityProperty refProperty(String name) {
        if (!name.endsWith("_id")) {
            return null;
        }
        IDataEntityProperty p = type.getProperties().get(name.substring(0, name.length() - 3));
        return p instanceof DynamicComplexProperty ? p : null;
    }

    private Object refPk(IDataEntityProperty ref) {
        Object target = get(ref);
        return target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : refIds.get(ref);
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty p = (DynamicProperty) property;
        Object stored = p.toStoredValue(value, this);
        refIds.remove(p);
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            refIds.put(p, value);
        }
        values.put(p, stored);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            set(p, value);
            return;
        }
        IDataEntityProperty ref = refProperty(name);
        if (ref != null) {
            if (value == null || !value.equals(refPk(ref))) {
                set(ref, value);
            }
            return;
        }
        int dot = name.indexOf('.');
        Object head = dot > 0 ? get(name.substring(0, dot)) : null;
        if (head instanceof DynamicObject) {
            ((DynamicObject) head).set(name.substring(dot + 1), value);
        } else if (head instanceof LocaleString) {
            ((LocaleString) head).put(name.substring(dot + 1), value == null ? null : value.toString());
        } else {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
    }

    public String getString(String name) {
        return asString(get(name));
    }

    public String getString(int index) {
        return asString(get(index));
    }

    public int getInt(String name) {
        Number n = asNumber(get(name));
        return n == null ? 0 : n.intValue();
    }

    public long getLong(String name) {
        Number n = asNumber(get(name));
        return n == null ? 0L : n.longValue();
    }

    public long getLong(int index) {
        Number n = asNumber(get(index));
        return n == null ? 0L : n.longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Number n = asNumber(get(name));
        return n == null ? BigDecimal.ZERO : new BigDecimal(n.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    private static String asString(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    private static Number asNumber(Object v) {
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof DynamicObject) {
            return asNumber(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
