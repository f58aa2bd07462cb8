// Stand-in for the host platform: a query condition (field, operator, value) with and/or chains, evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataPaths;

/**
 * Evaluation: the condition is checked against every value the field path yields (dotted paths go through
 * references and fan out over entry rows; the filter holds when any value matches). Chained filters are applied
 * left to right: {@code a.and(b).or(c)} is {@code (a and b) or c}. and/or change this filter and return it.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern LITERAL = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether the data object meets this filter. */
    public boolean test(DynamicObject row) {
        return test(path -> DataPaths.values(row, path));
    }

    /** Whether the values given by {@code fieldValues} (field path -> all its values) meet this filter. */
    public boolean test(Function<String, List<Object>> fieldValues) {
        boolean result = testOwn(fieldValues);
        for (Object[] nest : nests) {
            if ("and".equals(nest[0])) {
                result = result && ((QFilter) nest[1]).test(fieldValues);
            } else {
                result = result || ((QFilter) nest[1]).test(fieldValues);
            }
        }
        return result;
    }

    private boolean testOwn(Function<String, List<Object>> fieldValues) {
        List<Object> values = LITERAL.matcher(property).matches()
                ? Collections.singletonList(new BigDecimal(property)) : fieldValues.apply(property);
        if ("is null".equals(cp)) {
            return values.isEmpty() || values.stream().anyMatch(v -> v == null || "".equals(v));
        }
        if ("is not null".equals(cp)) {
            return values.stream().anyMatch(v -> v != null && !"".equals(v));
        }
        for (Object v : values) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return equal(v, value);
            case "!=":
            case "<>":
                return !equal(v, value);
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
                return likes(v);
            case "not like":
                return !likes(v);
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
    }

    private boolean inValues(Object v) {
        for (Object candidate : items(value)) {
            if (equal(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean likes(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(plain(v).toString()).matches();
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** A comparable plain value: pk of data objects, text of multi-language values. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** Equality tolerant of Long/Integer/String/BigDecimal and "1"/true. */
    public static boolean equal(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return DynamicProperty.convert(x, Boolean.class).equals(DynamicProperty.convert(y, Boolean.class));
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null && (x instanceof Number || y instanceof Number)) {
            return nx.compareTo(ny) == 0;
        }
        if (x instanceof Date || y instanceof Date) {
            return compare(x, y) == 0;
        }
        return x.toString().equals(y.toString());
    }

    /** Order of two values (nulls first), numeric when both read as numbers. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Date || y instanceof Date) {
            Date dx = (Date) DynamicProperty.convert(x, Date.class);
            Date dy = (Date) DynamicProperty.convert(y, Date.class);
            return dx.compareTo(dy);
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return ((Boolean) DynamicProperty.convert(x, Boolean.class)).compareTo((Boolean) DynamicProperty.convert(y, Boolean.class));
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null) {
            return nx.compareTo(ny);
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && LITERAL.matcher(((String) v).trim()).matches()) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /** JSON text of this filter and its chain; {@link #fromSerializedString} reads it back. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("c", cp);
        Object v = plain(value);
        json.put("v", v instanceof Collection || v instanceof Object[] ? new ArrayList<>(items(v)) : v);
        if (!nests.isEmpty()) {
            JSONArray chain = new JSONArray();
            for (Object[] nest : nests) {
                JSONObject link = new JSONObject(true);
                link.put("op", nest[0]);
                link.put("f", ((QFilter) nest[1]).toJson());
                chain.add(link);
            }
            json.put("n", chain);
        }
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), json.get("v"));
        JSONArray chain = json.getJSONArray("n");
        if (chain != null) {
            for (int i = 0; i < chain.size(); i++) {
                JSONObject link = chain.getJSONObject(i);
                filter.nests.add(new Object[]{link.getString("op"), fromJson(link.getJSONObject("f"))});
            }
        }
        return filter;
    }

    /** The serialized form (DataSet.filter accepts it). */
    @Override
    public String toString() {
        return toSerializedString();
    }
}
