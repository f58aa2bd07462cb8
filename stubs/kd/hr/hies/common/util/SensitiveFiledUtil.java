// Stand-in for the host platform: field control (sensitive fields) applied to exported values.
package kd.hr.hies.common.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class SensitiveFiledUtil {

    private static final char MASK = '*';

    private SensitiveFiledUtil() {
    }

    /** The current user's field rules of the entity. */
    public static FieldControlRules getFieldControlRulesByForm(String appId, String entityId) {
        return PermissionServiceHelper.getFieldControlRules(RequestContext.get().getCurrUserId(), appId, entityId);
    }

    /** The rule that holds for a row of the org (0: no org). */
    public static FieldControlRule getFieldControlRule(long mainOrgId, FieldControlRules rules) {
        return rules == null ? null : rules.getRule(mainOrgId);
    }

    /** A column may be exported unless its field ("field" of "field.number") may not be read. */
    public static boolean isCanExport(FieldControlRule rule, String key) {
        return rule == null || !rule.getCanNotReadFields().contains(MethodUtil.getLevelOneKey(key));
    }

    /** The value as exported: unchanged when the field may be exported, else masked with "*". */
    public static Object tryDeSensitiveValue(DynamicObject row, KeyValue keyValue, ListField listField, String value,
            boolean canExport, SensitiveArgs args, String entityId) {
        if (canExport || StringUtils.isEmpty(value)) {
            return value;
        }
        return StringUtils.repeat(MASK, value.length());
    }
}
