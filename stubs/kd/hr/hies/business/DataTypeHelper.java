// Stand-in for the host platform: converts cell text to the typed value of a field (dates, times, numbers, booleans) and back to import text.
package kd.hr.hies.business;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;

public class DataTypeHelper {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd", "yyyy-MM", "yyyy"};

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm[:ss]");

    /**
     * A field value from the database as text the import reads back: dates as "yyyy-MM-dd" (date
     * and time fields with time), times as "HH:mm:ss", booleans as 是/否, numbers in plain notation,
     * combo values as their caption; a value that does not fit the field is returned unchanged.
     */
    public Object formatValidate(String field, String value, IDataEntityProperty prop, HashMap<String, String> marks) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        try {
            Object typed = toTyped(value, prop);
            if (typed instanceof Date) {
                String pattern = prop instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                return new SimpleDateFormat(pattern).format((Date) typed);
            }
            if (typed instanceof LocalTime) {
                return ((LocalTime) typed).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            }
            if (typed instanceof Boolean) {
                return (Boolean) typed ? "是" : "否";
            }
            if (typed instanceof BigDecimal) {
                return ((BigDecimal) typed).toPlainString();
            }
            if (prop instanceof ComboProp) {
                return ((ComboProp) prop).getComboItems().stream().filter(item -> value.equals(item.getValue()))
                    .map(item -> item.getName().getLocaleValue()).findFirst().orElse(value);
            }
            return String.valueOf(typed);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * The value as the type the field stores: Date, LocalTime, BigDecimal, Integer, Long or
     * Boolean; other fields keep the value. Throws IllegalArgumentException with a message for
     * the user when the text does not fit.
     */
    public static Object toTyped(Object value, IDataEntityProperty prop) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            if (value instanceof Date) {
                return value;
            }
            Date date = parseDate(text);
            if (date == null) {
                throw new IllegalArgumentException("日期格式不正确，应为yyyy-MM-dd或yyyy-MM-dd HH:mm:ss。");
            }
            return date;
        }
        if (prop instanceof TimeProp) {
            if (value instanceof LocalTime) {
                return value;
            }
            try {
                return LocalTime.parse(text, TIME);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("时间格式不正确，应为HH:mm:ss。", e);
            }
        }
        if (prop instanceof BooleanProp) {
            return toBoolean(text);
        }
        if (prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp) {
            return toNumber(value, text, prop);
        }
        return value;
    }

    private static Object toNumber(Object value, String text, IDataEntityProperty prop) {
        BigDecimal number;
        try {
            number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(text.replace(",", ""));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("请填写数字。", e);
        }
        try {
            if (prop instanceof IntegerProp) {
                return number.intValueExact();
            }
            if (prop instanceof LongProp) {
                return number.longValueExact();
            }
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("请填写整数。", e);
        }
        return number;
    }

    private static Boolean toBoolean(String text) {
        switch (text.toLowerCase(Locale.ROOT)) {
            case "是":
            case "true":
            case "1":
            case "y":
            case "yes":
                return Boolean.TRUE;
            case "否":
            case "false":
            case "0":
            case "n":
            case "no":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("请填写“是”或“否”。");
        }
    }

    /** Date of text in one of the import patterns (whole text must match), or null. */
    public static Date parseDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            Date date = parseExactly(text, new SimpleDateFormat(pattern));
            if (date != null) {
                return date;
            }
        }
        return parseExactly(text, new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US));
    }

    private static Date parseExactly(String text, SimpleDateFormat format) {
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }
}
