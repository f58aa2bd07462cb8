// Stand-in for the host platform: turns validation error codes into row messages of the import log, and gives the permission filters of the checks.
package kd.hr.impt.core.validate.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.impt.common.dto.ImportLog;

/**
 * Data rules are records of entity "perm_datarule" (role, entity, permitem, field, expression,
 * filter): a rule without field restricts the rows a role may import (expression: a formula over
 * the row's fields), a rule with field restricts the base data that field may reference (filter: a
 * serialized QFilter on the base data). Without that entity, or without rules for the user's roles,
 * nothing is restricted.
 */
public final class DataValidateServiceHelper {

    private static final String DATA_RULE_ENTITY = "perm_datarule";

    private static final String ALWAYS_TRUE = "1=1";

    /** Message per error code; the arguments are those the validators pass for the code. */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(0, "%s列“%s”为必录项，请填写。");
        MESSAGES.put(1, "%s列：%s");
        MESSAGES.put(2, "%s列“%s”的值“%s”不是有效的邮箱地址。");
        MESSAGES.put(3, "%s列“%s”的值“%s”格式不正确。");
        MESSAGES.put(4, "%s列“%s”没有修改权限，不能导入。");
        MESSAGES.put(5, "%s列“%s”的值“%s”在系统中不存在或不可用。");
        MESSAGES.put(6, "%s列“%s”的值“%s”在系统中匹配到多条数据。");
        MESSAGES.put(7, "%s列“%s”的值“%s”不在使用组织可使用的范围内。");
        MESSAGES.put(11, "没有该行数据的数据规则权限，不能导入。");
        MESSAGES.put(12, "%s列“%s”结束日期不能为空。");
        MESSAGES.put(13, "%s列“%s”开始日期不能为空。");
        MESSAGES.put(14, "%s列开始日期不能晚于%s列结束日期。");
        MESSAGES.put(15, "%s列“%s”结束时间不能为空。");
        MESSAGES.put(16, "%s列“%s”开始时间不能为空。");
        MESSAGES.put(17, "%s列开始时间不能晚于%s列结束时间。");
        MESSAGES.put(21, "%s列“%s”的值“%s”长度不在%s范围内。");
        MESSAGES.put(22, "%s列“%s”的值“%s”不是有效的选项。");
        MESSAGES.put(24, "%s列“%s”的值“%s”不在数据规则权限范围内。");
        MESSAGES.put(25, "%s列“%s”的值“%s”超出范围%s。");
        MESSAGES.put(28, "%s列“%s”的值“%s”超出长度：整数最多%s位，小数最多%s位。");
        MESSAGES.put(30, "%s列“%s”的类型为空或不存在，无法确定基础资料。");
    }

    private DataValidateServiceHelper() {
    }

    /** Logs the message of the error code for the bill's rows (start..end, 1-based Excel rows). */
    public static void writeRowErrorLog(int errType, ImportLog importLog, String sheetName, int startIndex, int endIndex,
            int rowIndex, Object... args) {
        importLog.writeRowLog(sheetName, startIndex, endIndex, getErrorMessage(errType, args));
    }

    /** Message of an error code; missing arguments are shown empty. */
    public static String getErrorMessage(int errType, Object... args) {
        String pattern = MESSAGES.get(errType);
        Object[] values = args == null ? new Object[0] : args;
        if (pattern == null) {
            return "数据校验不通过（" + errType + "）：" + Arrays.stream(values).map(String::valueOf).collect(Collectors.joining("，"));
        }
        int needed = StringUtils.countMatches(pattern, "%s");
        Object[] filled = new Object[needed];
        for (int i = 0; i < needed; i++) {
            filled[i] = i < values.length && values[i] != null ? values[i] : "";
        }
        return String.format(pattern, filled);
    }

    /** The app whose permissions apply: the given one, else the entity's own app. */
    public static String getPermAppIdPkid(String appId, String formId, boolean fallbackToEntityApp) {
        if (StringUtils.isNotBlank(appId) || !fallbackToEntityApp) {
            return appId;
        }
        return EntityMetadataCache.getDataEntityType(formId).getAppId();
    }

    /**
     * The current user's row data rule of the entity and permission item: the rules of the user's
     * roles joined with "or"; "1=1" when no rule applies.
     */
    public static BOSExpression getDataRuleScript(String permItemId, String formId, String bizAppId) {
        List<String> expressions = userRules(formId, permItemId).stream()
            .filter(rule -> StringUtils.isBlank(rule.getString("field")))
            .map(rule -> rule.getString("expression"))
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toList());
        if (expressions.isEmpty()) {
            return new BOSExpression(ALWAYS_TRUE);
        }
        if (expressions.size() == 1) {
            return new BOSExpression(expressions.get(0));
        }
        return new BOSExpression(expressions.stream().map(e -> "(" + e + ")").collect(Collectors.joining(" or ")));
    }

    /**
     * Filter on the base data a field of the entity may reference under the current user's data
     * rules (the rules' filters joined with "or"); null when no rule restricts the field.
     */
    public static QFilter getDataRuleForBdProp(String formId, String appId, String fieldKey, String permItemId) {
        QFilter result = null;
        for (DynamicObject rule : userRules(formId, permItemId)) {
            if (fieldKey != null && fieldKey.equals(rule.getString("field")) && StringUtils.isNotBlank(rule.getString("filter"))) {
                QFilter filter = QFilter.fromSerializedString(rule.getString("filter"));
                result = result == null ? filter : result.or(filter);
            }
        }
        return result;
    }

    private static List<DynamicObject> userRules(String formId, String permItemId) {
        List<DynamicObject> rules = new ArrayList<>();
        if (EntityMetadataCache.findDescription(DATA_RULE_ENTITY) == null || RequestContext.get() == null) {
            return rules;
        }
        Set<String> roles = PermissionServiceHelper.getRolesByUser(RequestContext.get().getCurrUserId());
        if (roles.isEmpty()) {
            return rules;
        }
        QFilter filter = new QFilter("entity", "=", formId).and("permitem", "=", permItemId)
            .and("role", "in", new ArrayList<>(roles));
        rules.addAll(Arrays.asList(DataStore.load(DATA_RULE_ENTITY, new QFilter[]{filter})));
        return rules;
    }

    /**
     * Base data records the orgs may use: records of those orgs (the base data's main org) or of
     * no org (shared); every record when the base data has no org.
     */
    public static QFilter getBaseDataQFilter(String bdEntity, List<Long> orgIds, boolean includeShared) {
        MainEntityType bdType = EntityMetadataCache.getDataEntityType(bdEntity);
        String orgField = bdType.getMainOrg();
        if (StringUtils.isBlank(orgField)) {
            return new QFilter("1", "=", 1);
        }
        QFilter filter = new QFilter(orgField + ".id", "in", orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds));
        return includeShared ? filter.or(orgField, "is null", null) : filter;
    }

    /**
     * Filter of a base data list shown in a template: for org-controlled base data, the records of
     * the orgs where the user may view the entity; null when nothing restricts the list.
     */
    public static QFilter getF7BdQFilter(String entityId, String appIdPkid, IDataEntityProperty prop,
            HasPermOrgResult hasPermOrg, Map<String, Object> bdMainProp) {
        if (!(prop instanceof IBasedataField) || hasPermOrg == null || hasPermOrg.hasAllOrgPerm()) {
            return null;
        }
        String bdEntity = ((IBasedataField) prop).getBaseEntityId();
        if (!BaseDataServiceHelper.checkBaseDataCtrl(bdEntity)) {
            return null;
        }
        return getBaseDataQFilter(bdEntity, hasPermOrg.getHasPermOrgs(), true);
    }
}
