// Stand-in for the host platform: runs the plain SELECTs the module sends to the database against the in-memory store.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Supported SQL: {@code select [distinct] col [[as] alias], ... from table [alias] [where cond and cond ...]}
 * with conditions {@code col op value}: op one of = <> != > >= < <= like, in (v, ...), is [not] null; a value is
 * ? (the next parameter), 'text' or a number. Column names may carry a table alias prefix ("t.fid").
 * <p>Tables: a table is the one whose entity or entry description names it ("table", EntityType.getAlias()),
 * searched among the entities with data. Columns: {@code fid} is the pk of the owning record (the record's own pk
 * in its main table), {@code fentryid} the entry row's pk, {@code fseq} its seq; any other column is the field
 * whose alias (description "alias", default the key) or "f" + key equals it, ignoring case. A reference column
 * holds the referenced pk.
 */
public final class DB {
    private static final Pattern SELECT = Pattern.compile(
            "select\\s+(distinct\\s+)?(.+?)\\s+from\\s+(\\w+)(?:\\s+(?:as\\s+)?(?!where\\b)\\w+)?(?:\\s+where\\s+(.+))?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile(
            "([\\w.]+)\\s*(=|<>|!=|>=|<=|>|<|not\\s+in\\b|in\\b|not\\s+like\\b|like\\b|is\\s+not\\s+null|is\\s+null)\\s*(.*)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /**
     * Ignores algoKey and route and runs only the SELECT subset described above against the
     * in-memory store; the platform sends the SQL to the database the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql.trim());
        if (!m.matches()) {
            throw new KDBizException("Unsupported SQL: " + sql);
        }
        List<String> columns = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        for (String item : m.group(2).split(",")) {
            String[] words = item.trim().split("\\s+");
            sources.add(column(words[0]));
            columns.add(column(words[words.length - 1]));
        }
        List<QFilter> conditions = parseWhere(m.group(4), params == null ? new Object[0] : params);
        List<TableRow> rows = tableRows(m.group(3));
        List<Object[]> result = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (TableRow row : rows) {
            boolean keep = conditions.stream().allMatch(c -> c.test(col -> java.util.Collections.singletonList(row.get(col))));
            if (!keep) {
                continue;
            }
            Object[] values = new Object[sources.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(sources.get(i));
            }
            if (m.group(1) == null || seen.add(java.util.Arrays.asList(values))) {
                result.add(values);
            }
        }
        return new DataSet(columns, result);
    }

    private static String column(String expr) {
        return expr.substring(expr.lastIndexOf('.') + 1);
    }

    private static List<QFilter> parseWhere(String where, Object[] params) {
        List<QFilter> conditions = new ArrayList<>();
        if (where == null) {
            return conditions;
        }
        int next = 0;
        for (String part : where.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part.trim());
            if (!m.matches()) {
                throw new KDBizException("Unsupported SQL condition: " + part);
            }
            String op = m.group(2).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            String text = m.group(3).trim();
            Object value = null;
            if (op.endsWith("in")) {
                List<Object> list = new ArrayList<>();
                for (String v : text.replaceAll("^\\(|\\)$", "").split(",")) {
                    list.add("?".equals(v.trim()) ? params[next++] : literal(v.trim()));
                }
                value = list;
            } else if (!op.startsWith("is")) {
                value = "?".equals(text) ? params[next++] : literal(text);
            }
            conditions.add(new QFilter(column(m.group(1)), op, value));
        }
        return conditions;
    }

    private static Object literal(String text) {
        if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return new BigDecimal(text);
    }

    /** The rows of a table, found among the entities with data. */
    private static List<TableRow> tableRows(String table) {
        for (String entity : DataStore.knownEntities()) {
            if (EntityMetadataCache.findDescription(entity) == null) {
                continue;
            }
            MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
            for (EntityType type : main.getAllEntities().values()) {
                if (table.equalsIgnoreCase(type.getAlias())) {
                    List<String> chain = new ArrayList<>();
                    for (EntityType t = type; t != main; t = (EntityType) t.getParent()) {
                        chain.add(0, t.getName());
                    }
                    List<TableRow> rows = new ArrayList<>();
                    String pkName = main.getPrimaryKey().getName();
                    for (Map<String, Object> record : DataStore.plainRecords(entity)) {
                        collect(type, record, chain, 0, record.get(pkName), rows);
                    }
                    return rows;
                }
            }
        }
        throw new KDBizException("Unknown table " + table + " (no entity or entry description names it)");
    }

    @SuppressWarnings("unchecked")
    private static void collect(EntityType type, Map<String, Object> record, List<String> chain, int depth,
            Object ownerPk, List<TableRow> out) {
        if (depth == chain.size()) {
            out.add(new TableRow(type, record, ownerPk));
            return;
        }
        Object rows = record.get(chain.get(depth));
        if (rows instanceof List) {
            for (Object row : (List<Object>) rows) {
                collect(type, (Map<String, Object>) row, chain, depth + 1, ownerPk, out);
            }
        }
    }

    /** One table row: a record or entry row of the store, read by column name. */
    private static final class TableRow {
        private final EntityType type;
        private final Map<String, Object> values;
        private final Object ownerPk;

        TableRow(EntityType type, Map<String, Object> values, Object ownerPk) {
            this.type = type;
            this.values = values;
            this.ownerPk = ownerPk;
        }

        Object get(String column) {
            String c = column.toLowerCase(Locale.ROOT);
            if ("fid".equals(c)) {
                return ownerPk;
            }
            if ("fentryid".equals(c)) {
                return values.get(type.getPrimaryKey().getName());
            }
            if ("fseq".equals(c)) {
                return values.get("seq");
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (c.equalsIgnoreCase(p.getAlias()) || c.equalsIgnoreCase("f" + p.getName())) {
                    return values.get(p.getName());
                }
            }
            throw new KDBizException("Unknown column " + column + " in table " + type.getAlias());
        }
    }
}
