// Stand-in for the host platform: column naming used when the dimension of a generated sheet is set.
package kd.hr.impt.business.template;

import kd.hr.hies.business.impt.GenImportTplHeaderWriter;

public final class ExcelTemplateGenerate {

    private ExcelTemplateGenerate() {
    }

    /** Excel column letters of a 1-based column count (3 gives "C"). */
    public static String getColumnLabel(int columnCount) {
        return GenImportTplHeaderWriter.getColumnLabel(Math.max(columnCount, 1));
    }
}
