// Stand-in for the host platform: shared constants of the import/export framework.
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

public final class HIESConstant {

    /** Characters that may not appear in a downloaded file name. */
    public static final Pattern SpecCharPattern = Pattern.compile("[\\\\/:*?\"<>|\\r\\n\\t]");

    /** App cache region of the import/export tasks. */
    public static final String APP_CACHE_REGION = "hies";

    private HIESConstant() {
    }
}
