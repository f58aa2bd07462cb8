// Stand-in for the host platform: helpers of the import/export framework (header cell values, sheet names, plug-in lists, date-time values).
package kd.hr.hies.common.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.util.WorkbookUtil;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.hies.business.DataTypeHelper;

public final class HIESUtil {

    private static final int MAX_SHEET_NAME = 31;

    private static final String DROPDOWN_SUFFIX = "DDM";

    private static final String SYS_PARAM_ENTITY = "hies_diaesysparam";

    private static final String[] TASK_CACHE_SUFFIXES = {"status", "processing", "result", "urls"};

    private HIESUtil() {
    }

    /** A new view of the form, not bound to an open page (used when the bill's page is gone). */
    public static IFormView createEntityFormView(String formId) {
        return SessionManager.getCurrent().createView(formId);
    }

    /** Root cause of a failure as one line for the user, e.g. "NullPointerException: x". */
    public static String formatException(Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable root = ExceptionUtils.getRootCause(e);
        Throwable shown = root == null ? e : root;
        String message = shown.getMessage();
        return StringUtils.isBlank(message) ? shown.getClass().getSimpleName() : shown.getClass().getSimpleName() + ": " + message;
    }

    /** "Caption # key" gives "key": the text after the last "#", trimmed; text without "#" is trimmed. */
    public static String getSplitValue(String value) {
        if (value == null) {
            return "";
        }
        int mark = value.lastIndexOf('#');
        return (mark < 0 ? value : value.substring(mark + 1)).trim();
    }

    /** Split value of the first non-blank cell of a row, in column order. */
    public static String getSplitValue(Map<Integer, String> rowData) {
        if (rowData == null) {
            return "";
        }
        return rowData.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .map(Map.Entry::getValue).filter(StringUtils::isNotBlank)
            .findFirst().map(HIESUtil::getSplitValue).orElse("");
    }

    /** 1 gives "A", 26 gives "Z", 27 gives "AA". */
    public static String tranDecimalToBase26(int number) {
        StringBuilder letters = new StringBuilder();
        int n = number;
        while (n > 0) {
            int rest = (n - 1) % 26;
            letters.insert(0, (char) ('A' + rest));
            n = (n - 1) / 26;
        }
        return letters.toString();
    }

    /**
     * Field rows of a template's field tree ("tpltreeentryentity"), by entity ("childentity") and
     * field number.
     */
    public static Map<String, Map<String, DynamicObject>> getTplFieldConfig(DynamicObject tpl) {
        Map<String, Map<String, DynamicObject>> config = new LinkedHashMap<>();
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            if (row.getBoolean("isfield")) {
                config.computeIfAbsent(row.getString("childentity"), key -> new LinkedHashMap<>())
                    .put(row.getString("fieldnumber"), row);
            }
        }
        return config;
    }

    /**
     * Query of base data for matching imported values. Selected fields the entity does not have
     * (such as "status" or "enable" of base data without them) are left out; HR person query
     * entities are read the same way.
     */
    public static DataSet smartQueryF7(String entityNumber, Set<String> selectFields, QFilter[] filters,
            boolean isQueryProp, String logKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        String fields = selectFields.stream()
            .filter(field -> "id".equals(field) || type.getAllFields().containsKey(MethodUtil.getLevelOneKey(field))
                || type.getProperties().containsKey(MethodUtil.getLevelOneKey(field)))
            .collect(Collectors.joining(","));
        return new HRBaseServiceHelper(entityNumber).queryDataSet(logKey, fields, filters);
    }

    /** Entities with a history model get the history plug-in. */
    public static boolean needLoadHisModelPlugin(String entityId) {
        return ImportServiceHelper.hasHis(entityId);
    }

    public static boolean needLoadOdcFilterPlugin(String entityId, java.util.List<String> odcEntityIds) {
        return odcEntityIds != null && odcEntityIds.contains(entityId);
    }

    /**
     * A sheet name Excel accepts: reserved characters replaced, at most 31 characters; a name of a
     * dropdown sheet keeps its "DDM" ending when shortened.
     */
    public static String getLegalSheetName(String name, String tplType) {
        String legal = StringUtils.isBlank(name) ? "Sheet" : name.trim();
        legal = legal.replaceAll("[\\\\/?*\\[\\]:]", "_");
        legal = StringUtils.strip(legal, "'");
        if (legal.length() > MAX_SHEET_NAME) {
            legal = legal.endsWith(DROPDOWN_SUFFIX)
                ? legal.substring(0, MAX_SHEET_NAME - DROPDOWN_SUFFIX.length()) + DROPDOWN_SUFFIX
                : legal.substring(0, MAX_SHEET_NAME);
        }
        WorkbookUtil.validateSheetName(legal);
        return legal;
    }

    /**
     * Imported date-time value as a Date: text in the import formats, epoch milliseconds, or a
     * date; a date field keeps only the day.
     */
    public static Object tranImptDateTimeProp(Object value, IDataEntityProperty prop, DynamicObject dataEntity) throws ParseException {
        if (value == null) {
            return null;
        }
        Date date;
        if (value instanceof Date) {
            date = (Date) value;
        } else if (value instanceof Number) {
            date = new Date(((Number) value).longValue());
        } else if (value instanceof LocalDateTime) {
            date = Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        } else if (value instanceof LocalDate) {
            date = Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        } else {
            Date parsed = DataTypeHelper.parseDate(value.toString().trim());
            if (parsed == null) {
                throw new ParseException("Unparseable date: " + value, 0);
            }
            date = parsed;
        }
        return prop instanceof DateProp ? startOfDay(date) : date;
    }

    /**
     * Exported date-time value. The stand-in keeps user and server in one time zone, so the stored
     * instant is shown unchanged.
     */
    public static Date tranExptDateTimeProp(Date date, DateTimeProp prop, DynamicObject dataEntity) {
        return date;
    }

    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Global plug-ins of every import/export: the "plugin" JSON array ([{"Enabled":..,
     * "ClassName":..}]) of the system parameter record, when it has one.
     */
    public static String getGlobalPlugins() {
        if (EntityMetadataCache.findDescription(SYS_PARAM_ENTITY) == null) {
            return null;
        }
        DynamicObject sysParam = BusinessDataServiceHelper.loadSingle(SYS_PARAM_ENTITY, (QFilter[]) null);
        if (sysParam == null || !sysParam.containsProperty("plugin")) {
            return null;
        }
        return sysParam.getString("plugin");
    }

    /** Drops every cache entry of a finished or abandoned task. */
    public static void removeTaskKey(String taskId, ImportCacheKeyType type) {
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        IHRAppCache cache = HRAppCache.get(HIESConstant.APP_CACHE_REGION);
        for (String suffix : TASK_CACHE_SUFFIXES) {
            cache.remove(MethodUtil.getTaskCachePath(taskId, type, suffix));
        }
    }

    public static void showMessage(IFormView view, String msg, String detail, ConfirmCallBackListener listener) {
        view.showMessage(msg, detail, MessageTypes.Default, MessageBoxOptions.OK, listener);
    }

    /**
     * The saved column captions of a template field ("entitydescription"): JSON object text,
     * trimmed; anything else is treated as not set.
     */
    public static String trimTplFieldEntitydescription(String entitydescription) {
        String trimmed = StringUtils.trimToEmpty(entitydescription);
        return trimmed.startsWith("{") ? trimmed : "";
    }
}
