// Stand-in for the host platform: assorted helpers of the import/export framework (cache paths, keys, metadata lookups, grid layouts).
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;

public final class MethodUtil {

    private static final Log LOGGER = LogFactory.getLog(MethodUtil.class);

    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

    private static final Pattern FORMULA_FIELD = Pattern.compile("\\$([A-Za-z0-9_.]+)\\$");

    private static final String DEFAULT_ROUTE_APP = "hies";

    private MethodUtil() {
    }

    /** Carries the caller's trace id over to the request context of the current thread. */
    public static void syncRequestTraceId(RequestContext source) {
        if (source == null) {
            return;
        }
        RequestContext current = RequestContext.get();
        if (current == null) {
            RequestContext.set(source);
        } else if (current != source && !StringUtils.equals(current.getTraceId(), source.getTraceId())) {
            current.setTraceId(source.getTraceId());
        }
    }

    /** Trimmed, non-blank items as a modifiable list. */
    public static List<String> arrayToList(String[] items) {
        List<String> list = new ArrayList<>();
        if (items != null) {
            Arrays.stream(items).filter(StringUtils::isNotBlank).map(String::trim).forEach(list::add);
        }
        return list;
    }

    /** Key of a task's entry in the app cache, e.g. "hies/import/&lt;taskId&gt;/result". */
    public static String getTaskCachePath(String taskId, ImportCacheKeyType type, String suffix) {
        return HIESConstant.APP_CACHE_REGION + "/" + type.getCode() + "/" + taskId + "/" + suffix;
    }

    /** "org.number" gives "org". */
    public static String getLevelOneKey(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        return dot < 0 ? key : key.substring(0, dot);
    }

    /** "org.number" gives "number". */
    public static String getLastKey(String key) {
        if (key == null) {
            return null;
        }
        int dot = key.lastIndexOf('.');
        return dot < 0 ? key : key.substring(dot + 1);
    }

    public static void printQfilters(QFilter[] filters, String logKey) {
        if (filters == null) {
            LOGGER.info("{}:null", logKey);
            return;
        }
        LOGGER.info("{}:{}", logKey, Arrays.stream(filters).map(String::valueOf).collect(Collectors.joining(" AND ")));
    }

    /**
     * Number and name property of a base data entity: keys "number", "name" and "id" (the
     * primary key property). Null when the entity is unknown.
     */
    public static Map<String, Object> getBdMainProp(String entityNumber) {
        MainEntityType type = findEntityType(entityNumber);
        if (type == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("number", numberProperty(type));
        map.put("name", nameProperty(type));
        map.put("id", type.getPrimaryKey());
        return map;
    }

    /**
     * Number and name property of an HR person query entity, plus the reverse mapping from each
     * real property name back to "number" / "name".
     */
    public static Map<String, Object> getHRPersonMainProp(String entityNumber) {
        MainEntityType type = findEntityType(entityNumber);
        String number = type == null ? "number" : StringUtils.defaultIfEmpty(numberProperty(type), "number");
        String name = type == null ? "name" : StringUtils.defaultIfEmpty(nameProperty(type), "name");
        Map<String, Object> map = new HashMap<>(4);
        map.put(number, "number");
        map.put(name, "name");
        map.put("number", number);
        map.put("name", name);
        return map;
    }

    private static MainEntityType findEntityType(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (RuntimeException e) {
            LOGGER.info("MethodUtil unknown entity {}", entityNumber);
            return null;
        }
    }

    private static String numberProperty(MainEntityType type) {
        if (type instanceof BasedataEntityType && StringUtils.isNotEmpty(((BasedataEntityType) type).getNumberProperty())) {
            return ((BasedataEntityType) type).getNumberProperty();
        }
        return type.getProperties().containsKey("number") ? "number" : null;
    }

    private static String nameProperty(MainEntityType type) {
        if (type instanceof BasedataEntityType && StringUtils.isNotEmpty(((BasedataEntityType) type).getNameProperty())) {
            return ((BasedataEntityType) type).getNameProperty();
        }
        return type.getProperties().containsKey("name") ? "name" : null;
    }

    /** Captions of the number and name properties of the referenced base data ("number", "name"). */
    public static Map<String, String> getBdNumberNameText(IDataEntityProperty prop) {
        if (prop instanceof IBasedataField) {
            MainEntityType type = findEntityType(((IBasedataField) prop).getBaseEntityId());
            if (type != null) {
                return getBdNumberNameText(type);
            }
        }
        Map<String, String> map = new HashMap<>(2);
        map.put("number", "number");
        map.put("name", "name");
        return map;
    }

    public static Map<String, String> getBdNumberNameText(MainEntityType type) {
        Map<String, String> map = new HashMap<>(2);
        map.put("number", caption(type, numberProperty(type)));
        map.put("name", caption(type, nameProperty(type)));
        return map;
    }

    private static String caption(MainEntityType type, String propName) {
        if (propName == null) {
            return null;
        }
        IDataEntityProperty prop = type.getProperties().get(propName);
        LocaleString displayName = prop == null ? null : prop.getDisplayName();
        return displayName == null || StringUtils.isEmpty(displayName.getLocaleValue()) ? propName : displayName.getLocaleValue();
    }

    /**
     * Extra properties to load for each base data field of an entity: the referenced properties
     * shown next to a base data field (fields named "field.property"), by base data field.
     */
    public static Map<String, Set<String>> getAllRefBdSelectedAtrr(String entityNumber) {
        Map<String, Set<String>> result = new HashMap<>(4);
        MainEntityType type = findEntityType(entityNumber);
        if (type == null) {
            return result;
        }
        type.getAllFields().keySet().stream().filter(key -> key.contains(".")).forEach(key -> {
            IDataEntityProperty owner = type.getAllFields().get(getLevelOneKey(key));
            if (owner instanceof IBasedataField) {
                result.computeIfAbsent(getLevelOneKey(key), k -> new HashSet<>()).add(key.substring(key.indexOf('.') + 1));
            }
        });
        return result;
    }

    /** The open view of a page. */
    public static IFormView initFormView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    /** The open view of a page, used without firing plug-in events. */
    public static IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    /** App that services of the module are dispatched to; the module's own app when none is given. */
    public static String getRouteAppId(String serviceAppId) {
        return StringUtils.isBlank(serviceAppId) ? DEFAULT_ROUTE_APP : serviceAppId;
    }

    /** Sizing of the named worker pool: processors available and the queue capacity. */
    public static Map<String, Integer> getThreadPoolKeyInfo(String poolName) {
        Map<String, Integer> info = new HashMap<>(2);
        info.put("coreSize", Runtime.getRuntime().availableProcessors());
        info.put("queueSize", MCConfigConstant.getQueueSize());
        LOGGER.info("getThreadPoolKeyInfo {}:{}", poolName, info);
        return info;
    }

    /** The src attribute of every img tag, in document order. */
    public static List<String> getImageSrcs(String html) {
        List<String> srcs = new ArrayList<>();
        if (html == null) {
            return srcs;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        while (matcher.find()) {
            srcs.add(matcher.group(1));
        }
        return srcs;
    }

    /** Field types that cannot identify an existing row. */
    public static boolean ignoreUniqueValField(IDataEntityProperty prop) {
        return prop instanceof MulBasedataProp || prop instanceof MulComboProp || prop instanceof LargeTextProp
            || prop instanceof MuliLangTextProp || prop instanceof AttachmentProp || prop instanceof AttachmentCountProp
            || prop instanceof CreaterProp || prop instanceof ModifierProp || prop instanceof CreateDateProp
            || prop instanceof ModifyDateProp || !(prop instanceof kd.bos.entity.property.IFieldHandle);
    }

    /**
     * Fields referenced ($field$) by formula default values ($dynamicFlag_...) of the field
     * configuration shown in the view.
     */
    public static Set<String> getFormulaRelFieldNumbers(String entityNumber, IFormView view) {
        Set<String> fields = new HashSet<>();
        for (DynamicObject row : view.getModel().getEntryEntity("treeentryentity")) {
            String defVal = row.getString("defvalprop");
            if (defVal == null || !defVal.contains("$dynamicFlag_")) {
                continue;
            }
            Matcher matcher = FORMULA_FIELD.matcher(defVal.replace("$dynamicFlag_", ""));
            while (matcher.find()) {
                fields.add(matcher.group(1));
            }
        }
        LOGGER.info("getFormulaRelFieldNumbers {}:{}", entityNumber, fields);
        return fields;
    }

    /** Item-class fields of the entity mapped to the combo field that holds their type. */
    public static Map<String, String> itemClassPropMapTypes(String entityNumber) {
        Map<String, String> map = new HashMap<>(2);
        MainEntityType type = findEntityType(entityNumber);
        if (type != null) {
            type.getAllFields().forEach((key, prop) -> {
                if (prop instanceof ItemClassProp) {
                    map.put(key, ((ItemClassProp) prop).getTypePropName());
                }
            });
        }
        return map;
    }

    /** Seconds since midnight as "HH:mm:ss"; negative values give "". */
    public static String formatTimeStr(int seconds) {
        if (seconds < 0) {
            return "";
        }
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * Captions of the chosen code-table fields ("a,b") of the base data referenced by
     * entity.field, joined with ",".
     */
    public static String tranSortF7fieldNames(String entityNumber, String propName, String selectFieldValues) {
        MainEntityType type = findEntityType(entityNumber);
        IDataEntityProperty prop = type == null ? null : type.getAllFields().get(propName);
        MainEntityType bdType = prop instanceof IBasedataField ? findEntityType(((IBasedataField) prop).getBaseEntityId()) : null;
        return Arrays.stream(StringUtils.split(StringUtils.defaultString(selectFieldValues), ","))
            .map(field -> bdType == null ? field : caption(bdType, field))
            .collect(Collectors.joining(","));
    }

    /** Tips configured on the fields of the entity description ("tips"), by field key. */
    public static Map<String, String> getFieldTips(String entityNumber, boolean includeEntries) {
        Map<String, String> tips = new HashMap<>(8);
        JSONObject description = EntityMetadataCache.findDescription(entityNumber);
        if (description != null) {
            collectTips(description, tips, includeEntries);
        }
        return tips;
    }

    private static void collectTips(JSONObject node, Map<String, String> tips, boolean includeEntries) {
        JSONArray fields = node.getJSONArray("fields");
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (StringUtils.isNotBlank(field.getString("tips"))) {
                    tips.put(field.getString("key"), field.getString("tips"));
                }
            }
        }
        JSONArray entries = node.getJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                collectTips(entries.getJSONObject(i), tips, true);
            }
        }
    }

    /** Default import comment of a field: what the cell must hold for its type. */
    public static String getDefaultComment(IDataEntityProperty prop, Map<String, ControlAp<?>> fieldApMap, boolean isImport) {
        if (prop instanceof TimeProp || prop instanceof DateProp || prop instanceof DateTimeProp) {
            return "格式：" + ExcelStyleUtil.getMask(fieldApMap, prop);
        }
        if (prop instanceof DecimalProp) {
            return "数字，小数位数：" + ((DecimalProp) prop).getScale();
        }
        if (prop instanceof IntegerProp || prop instanceof LongProp) {
            return "整数";
        }
        if (prop instanceof BooleanProp) {
            return "是/否";
        }
        if (prop instanceof ComboProp) {
            String items = ((ComboProp) prop).getComboItems().stream()
                .map(item -> item.getName() == null ? item.getValue() : item.getName().getLocaleValue())
                .collect(Collectors.joining(prop instanceof MulComboProp ? "," : "/"));
            return (prop instanceof MulComboProp ? "可多选，逗号分隔：" : "可选值：") + items;
        }
        if (isImport && prop instanceof IBasedataField) {
            return "填写编码，或“编码##名称”";
        }
        if (prop instanceof TextProp && ((TextProp) prop).getMaxLenth() > 0) {
            return "最多" + ((TextProp) prop).getMaxLenth() + "个字符";
        }
        return "";
    }

    /** Filter a base data field puts on its F7 list ("filter" of the field description); null when none. */
    public static QFilter getF7BdCondQFilter(String entityId, IDataEntityProperty prop) {
        JSONObject field = findFieldDescription(entityId, prop.getName());
        String filter = field == null ? null : field.getString("filter");
        return StringUtils.isBlank(filter) ? null : QFilter.fromSerializedString(filter);
    }

    /** The description of a field of the entity (searched through its entries), or null. */
    public static JSONObject findFieldDescription(String entityId, String fieldKey) {
        JSONObject description = EntityMetadataCache.findDescription(entityId);
        return description == null ? null : findField(description, fieldKey);
    }

    private static JSONObject findField(JSONObject node, String fieldKey) {
        JSONArray fields = node.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            if (fieldKey.equals(fields.getJSONObject(i).getString("key"))) {
                return fields.getJSONObject(i);
            }
        }
        JSONArray entries = node.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject found = findField(entries.getJSONObject(i), fieldKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Order of F7 lists of the base data: by its number property when it has one. */
    public static List<String> getSortF7OrderBys(String bdEntityNumber) {
        List<String> orderBys = new ArrayList<>(1);
        MainEntityType type = findEntityType(bdEntityNumber);
        String number = type == null ? null : numberProperty(type);
        if (number != null) {
            orderBys.add(number + " asc");
        }
        return orderBys;
    }

    /** Captions of the fields of the base data, by field key, for code-table column titles. */
    public static Map<String, String> getSortF7fields(String bdEntityNumber) {
        Map<String, String> fields = new LinkedHashMap<>();
        MainEntityType type = findEntityType(bdEntityNumber);
        if (type != null) {
            type.getAllFields().forEach((key, prop) -> fields.put(key, caption(type, key)));
        }
        return fields;
    }

    /** A sheet name not used in the workbook yet: name, then base1, base2, ... */
    public static String checkSheetRepeatName(String name, String baseName, int index, Workbook wb) {
        String candidate = name;
        int next = index;
        while (wb.getSheet(candidate) != null) {
            next++;
            candidate = baseName + next;
        }
        return candidate;
    }

    /**
     * Reads the user's saved grid layout of the entry (setting key: the given one, else the form
     * number) and gives each column its header level. The right side is the depth of the header:
     * 1 for a flat grid, 2 when columns are grouped once, and so on; 1 when nothing is saved.
     */
    public static Pair<Map<String, MultiLevelHeaderBO>, Integer> parseTableLayout(String formId, String entryKey, String settingKey) {
        Map<String, MultiLevelHeaderBO> headers = new LinkedHashMap<>();
        String key = StringUtils.isBlank(settingKey) ? formId : settingKey;
        RequestContext rc = RequestContext.get();
        String json = rc == null ? null : UserConfigServiceHelper.getSetting(rc.getCurrUserId(), key);
        if (StringUtils.isBlank(json)) {
            return Pair.of(headers, 1);
        }
        JSONObject entrySetting = JSON.parseObject(json).getJSONObject(entryKey);
        JSONArray columns = entrySetting == null ? null : entrySetting.getJSONArray("cwg");
        int depth = columns == null ? 1 : collectHeaders(columns, 1, null, headers);
        return Pair.of(headers, depth);
    }

    private static int collectHeaders(JSONArray columns, int level, String parent, Map<String, MultiLevelHeaderBO> headers) {
        int depth = level;
        for (int i = 0; i < columns.size(); i++) {
            JSONObject column = columns.getJSONObject(i);
            String colId = column.getString("colId");
            if ("seq".equalsIgnoreCase(colId)) {
                continue;
            }
            JSONArray children = column.getJSONArray("children");
            boolean group = children != null && !children.isEmpty();
            headers.put(colId, new MultiLevelHeaderBO(colId, column.getString("name"), level, parent, group));
            if (group) {
                depth = Math.max(depth, collectHeaders(children, level + 1, colId, headers));
            }
        }
        return depth;
    }
}
