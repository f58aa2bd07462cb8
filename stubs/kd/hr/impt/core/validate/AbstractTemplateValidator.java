// Stand-in for the host platform: base of the checks of an uploaded file's header rows against its template (messages, header key rules).
package kd.hr.impt.core.validate;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MuliLangTextProp;
import kd.hr.hies.common.util.MethodUtil;

public abstract class AbstractTemplateValidator {

    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("0", "模板中数据实体%s没有定义导入模板。");
        MESSAGES.put("-1", "文件中没有可导入的数据。");
        MESSAGES.put("-3", "当前页面的数据实体与模板%s的数据实体不一致。");
        MESSAGES.put("-4", "当前用户不能使用模板%s。");
        MESSAGES.put("-6", "模板%s未启用。");
        MESSAGES.put("6", "模板中的分录%s与当前页面的分录不一致。");
        MESSAGES.put("7", "模板缺少必录字段列：%s。");
        MESSAGES.put("9", "模板中的字段列%s不允许导入。");
        MESSAGES.put("10", "模板的数据实体%s与当前页面的数据实体不一致。");
    }

    /**
     * Appends the message of the error code for the items in errInfo, prefixed with the sheet and
     * 1-based row when given; nothing when errInfo is empty.
     */
    protected void addErrMsg(String code, StringBuilder errMsg, String sheetName, int rowNum, List<String> errInfo) {
        if (errInfo == null || errInfo.isEmpty()) {
            return;
        }
        String items = String.join("、", errInfo);
        String pattern = MESSAGES.getOrDefault(code, "模板校验不通过（" + code + "）：%s");
        String message = pattern.contains("%s") ? String.format(pattern, items) : pattern;
        if (StringUtils.isNotEmpty(sheetName) && rowNum > 0) {
            errMsg.append(String.format("工作表“%s”第%d行：", sheetName, rowNum));
        }
        errMsg.append(message).append('\n');
    }

    /**
     * Header key suffix of a field for its base data format: ".number" / ".name" (the base
     * data's properties), ".id", none for "number_name"; multi-language fields use the current
     * language column; other fields have none.
     */
    protected String getFieldSuffix(String bdFormat, IDataEntityProperty prop) {
        if (prop instanceof MuliLangTextProp) {
            return "." + LocaleString.currentLang();
        }
        if (!(prop instanceof IBasedataField) || StringUtils.isBlank(bdFormat) || "number_name".equalsIgnoreCase(bdFormat)) {
            return "";
        }
        if ("id".equalsIgnoreCase(bdFormat)) {
            return ".id";
        }
        Map<String, Object> main = MethodUtil.getBdMainProp(((IBasedataField) prop).getBaseEntityId());
        Object realProp = main == null ? null : main.get(bdFormat.toLowerCase());
        return realProp instanceof String ? "." + realProp : "." + bdFormat;
    }

    /** True when the header lacks the required field: no "field+suffix", "field" or "field.*" column. */
    protected boolean hasMustFillFieldContains(String fieldSuffix, Collection<String> headerFields, String mustField) {
        if (headerFields == null) {
            return true;
        }
        for (String header : headerFields) {
            if (header == null) {
                continue;
            }
            if (header.equals(mustField + fieldSuffix) || header.equals(mustField) || header.startsWith(mustField + ".")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a header column may not be imported: it is neither an allowed field, the id
     * column of an allowed entry ("entry_id"), a property column of an allowed base data field
     * ("field.number") nor a language column of an allowed multi-language field.
     */
    protected boolean hasReversalContains(Collection<String> allowedEntryKeys, List<IDataEntityProperty> bdFields,
            String bdFormat, Collection<String> importFields, String headerField, IDataEntityProperty prop) {
        if (StringUtils.isBlank(headerField)) {
            return false;
        }
        if (allowedEntryKeys != null) {
            for (String entryKey : allowedEntryKeys) {
                if (headerField.equals(entryKey + "_id")) {
                    return false;
                }
            }
        }
        if (importFields == null) {
            return true;
        }
        if (importFields.contains(headerField)) {
            return false;
        }
        String levelOne = MethodUtil.getLevelOneKey(headerField);
        if (headerField.equals(levelOne) || !importFields.contains(levelOne)) {
            return true;
        }
        boolean baseData = prop instanceof IBasedataField || bdFields != null && bdFields.contains(prop);
        return !(baseData || prop instanceof MuliLangTextProp);
    }
}
