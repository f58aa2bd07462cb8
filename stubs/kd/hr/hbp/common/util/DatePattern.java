// Stand-in for the host platform: date patterns.
package kd.hr.hbp.common.util;

public final class DatePattern {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private DatePattern() {
    }
}
