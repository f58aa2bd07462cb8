// Stand-in for the host platform: list export helper.
package kd.bos.mvc.export;

import java.math.BigDecimal;

public final class ListDataExporter {
    private static final int EXCEL_PRECISION = 15;

    private ListDataExporter() {
    }

    /** Whether a decimal has more significant digits than a spreadsheet number cell keeps. */
    public static boolean isDecimalTooBig(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            return new BigDecimal(value.trim()).precision() > EXCEL_PRECISION;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
