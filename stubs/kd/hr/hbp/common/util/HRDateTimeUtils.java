// Stand-in for the host platform: date/time formatting, accepting Java or Excel-style patterns.
package kd.hr.hbp.common.util;

import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** yyyy-MM-dd HH:mm:ss. */
    public static String defaultDateString(Date date) {
        return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD_HH_MM_SS);
    }

    /** yyyy-MM-dd (the date without its time). */
    public static String getDateStrWithoutMin(Date date) {
        return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD);
    }

    /**
     * Formats the date. A pattern with M or H is taken as Java syntax; otherwise it is read as an Excel
     * number format (yyyy-mm-dd, hh:mm:ss, yyyy"年"m"月"d"日") and translated.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        String javaPattern = pattern.contains("M") || pattern.contains("H") ? pattern : fromExcelPattern(pattern);
        return DateUtils.dateToString(date, javaPattern);
    }

    /** m after an hour or before seconds means minutes, else month; h is the 24-hour clock; "x" and \x are literals. */
    private static String fromExcelPattern(String excel) {
        StringBuilder out = new StringBuilder();
        char lastUnit = 0;
        int i = 0;
        while (i < excel.length()) {
            char c = excel.charAt(i);
            if (c == '"') {
                int end = excel.indexOf('"', i + 1);
                end = end < 0 ? excel.length() : end;
                out.append('\'').append(excel, i + 1, end).append('\'');
                i = end + 1;
            } else if (c == '\\' && i + 1 < excel.length()) {
                out.append('\'').append(excel.charAt(i + 1)).append('\'');
                i += 2;
            } else if (Character.isLetter(c)) {
                int end = i;
                while (end < excel.length() && Character.toLowerCase(excel.charAt(end)) == Character.toLowerCase(c)) {
                    end++;
                }
                char unit = Character.toLowerCase(c);
                char mapped = unit;
                if (unit == 'm') {
                    mapped = lastUnit == 'h' || excel.substring(end).replaceAll("[^a-zA-Z]", "").toLowerCase().startsWith("s")
                            ? 'm' : 'M';
                } else if (unit == 'h') {
                    mapped = 'H';
                }
                out.append(String.valueOf(mapped).repeat(end - i));
                lastUnit = unit;
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
