// Stand-in for the host platform: cell value checks of the import (type formats, phone numbers, e-mail) and the form controls they apply to.
package kd.hr.impt.core.validate.util;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.container.Container;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.metadata.form.ControlAp;
import kd.hr.hies.business.DataTypeHelper;
import kd.hr.hies.common.util.MethodUtil;

public class ValidatorUtils {

    private static final Pattern PHONE = Pattern.compile("^(?:\\+?(\\d{1,4})[- ])?(\\d{5,15})$");

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * Checks the field's cell against the field type and, when it fits, puts the typed value
     * (Date, LocalTime, BigDecimal, Integer, Long, Boolean) back into the row for the import.
     */
    public void formatValidate(JSONObject row, List<String> errors, IDataEntityProperty prop, Map<String, String> marks) {
        Object value = row.get(prop.getName());
        if (value == null || value instanceof JSONObject || value instanceof List) {
            return;
        }
        if (value instanceof String && StringUtils.isBlank((String) value)) {
            return;
        }
        try {
            row.put(prop.getName(), DataTypeHelper.toTyped(value, prop));
        } catch (IllegalArgumentException e) {
            errors.add(e.getMessage());
        }
    }

    /** Mobile or phone number, optionally with a country code ("+86-138..."); the code must be known. */
    public static void checkTelFormat(String value, List<String> errors, Map<String, String> countryCodes) {
        Matcher matcher = PHONE.matcher(StringUtils.trimToEmpty(value));
        if (!matcher.matches()) {
            errors.add("电话号码格式不正确：" + value);
            return;
        }
        String code = matcher.group(1);
        if (code != null && countryCodes != null && !countryCodes.isEmpty() && !countryCodes.containsValue(code)
            && !countryCodes.containsValue("+" + code)) {
            errors.add("电话号码的国家/地区区号不存在：" + code);
        }
    }

    public static void checkEmailFormat(String value, List<String> errors) {
        if (!EMAIL.matcher(StringUtils.trimToEmpty(value)).matches()) {
            errors.add("邮箱格式不正确：" + value);
        }
    }

    /**
     * Walks the form's controls: date and time range controls give their start and end fields,
     * fields described with "format": "telephone" / "email" are collected for those checks, and
     * required fields are marked "必填".
     */
    public static void getControlsFromContains(List<Control> items, List<String> telephoneFields, List<String> emailFields,
            Map<String, String> dateRanges, Map<String, String> timeRanges, Map<String, ControlAp<?>> fieldAps,
            Map<String, String> marks) {
        if (items == null) {
            return;
        }
        for (Control control : items) {
            if (control instanceof Container) {
                getControlsFromContains(((Container) control).getItems(), telephoneFields, emailFields, dateRanges,
                    timeRanges, fieldAps, marks);
            } else if (control instanceof DateRangeEdit) {
                DateRangeEdit range = (DateRangeEdit) control;
                dateRanges.put(range.getStartDateFieldKey(), range.getEndDateFieldKey());
            } else if (control instanceof TimeRangeEdit) {
                TimeRangeEdit range = (TimeRangeEdit) control;
                timeRanges.put(range.getStartDateFieldKey(), range.getEndDateFieldKey());
            } else if (control instanceof FieldEdit) {
                collectField((FieldEdit) control, telephoneFields, emailFields, marks);
            }
        }
    }

    private static void collectField(FieldEdit edit, List<String> telephoneFields, List<String> emailFields, Map<String, String> marks) {
        String key = edit.getKey();
        if (edit.isMustInput()) {
            marks.put(key, "必填");
        }
        String entityId = edit.getView() == null ? null : edit.getView().getEntityId();
        JSONObject desc = entityId == null ? null : MethodUtil.findFieldDescription(entityId, key);
        String format = desc == null ? null : desc.getString("format");
        if ("telephone".equalsIgnoreCase(format)) {
            telephoneFields.add(key);
        } else if ("email".equalsIgnoreCase(format)) {
            emailFields.add(key);
        }
    }
}
