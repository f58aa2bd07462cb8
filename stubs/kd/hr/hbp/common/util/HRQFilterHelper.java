// Stand-in for the host platform: common HR query filters.
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public final class HRQFilterHelper {
    private HRQFilterHelper() {
    }

    /** Enabled records: field "enable" is "1". */
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }
}
