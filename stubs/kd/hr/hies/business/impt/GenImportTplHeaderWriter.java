// Stand-in for the host platform: writes the code-table sheet of a base data field into an import template.
package kd.hr.hies.business.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

public final class GenImportTplHeaderWriter {

    private static final int COLUMN_WIDTH = 40 * 256;

    private GenImportTplHeaderWriter() {
    }

    /** Excel column letters of a 1-based column number (1 gives "A"). */
    public static String getColumnLabel(int columnNumber) {
        return CellReference.convertNumToColString(columnNumber - 1);
    }

    /**
     * Adds a sheet "&lt;prefix&gt;&lt;sheet name&gt;码表" listing the base data the field accepts: a title
     * row, then one row per record with the number##name value (when that title is set), number,
     * name and the extra columns. Records without number and name are left out.
     */
    public static void writeHeaderForBaseDataF7(SXSSFWorkbook wb, String sheetPrefix, F7BdWriteFormat format, ExportSheetStyle styles) {
        String name = HIESUtil.getLegalSheetName(StringUtils.defaultString(sheetPrefix) + format.getSheetName() + "码表", null);
        SXSSFSheet sheet = wb.createSheet(MethodUtil.checkSheetRepeatName(name, name, 0, wb));
        boolean withCombined = StringUtils.isNotEmpty(format.getHeadNumberAndNameText());
        List<String> titles = new ArrayList<>();
        List<List<?>> columns = new ArrayList<>();
        if (withCombined) {
            titles.add(format.getHeadNumberAndNameText());
            columns.add(listOrEmpty(format.getNumberAndNameValList()));
        }
        titles.add(StringUtils.defaultIfEmpty(format.getHeadNumberText(), "编码"));
        columns.add(listOrEmpty(format.getNumberValList()));
        titles.add(StringUtils.defaultIfEmpty(format.getHeadNameText(), "名称"));
        columns.add(listOrEmpty(format.getNameValList()));
        if (format.getExtColMap() != null) {
            for (Map.Entry<String, List<Object>> ext : format.getExtColMap().entrySet()) {
                titles.add(ext.getKey());
                columns.add(ext.getValue());
            }
        }
        SXSSFRow titleRow = ExcelUtil.getRow(sheet, 0);
        for (int c = 0; c < titles.size(); c++) {
            sheet.setColumnWidth(c, COLUMN_WIDTH);
            ExcelUtil.createCell(wb, titleRow, c, styles.getExportTitleStyle()).setCellValue(titles.get(c));
        }
        List<String> numbers = listOrEmpty(format.getNumberValList());
        List<String> names = listOrEmpty(format.getNameValList());
        int rowIndex = 1;
        for (int i = 0; i < numbers.size(); i++) {
            String number = numbers.get(i);
            String nameValue = i < names.size() ? names.get(i) : null;
            if (StringUtils.isAllEmpty(number, nameValue)) {
                continue;
            }
            SXSSFRow row = ExcelUtil.getRow(sheet, rowIndex++);
            for (int c = 0; c < columns.size(); c++) {
                List<?> values = columns.get(c);
                Object value = i < values.size() ? values.get(i) : null;
                ExcelUtil.createCell(wb, row, c, styles.getTextStyle()).setCellValue(value == null ? "" : String.valueOf(value));
            }
        }
    }

    private static <T> List<T> listOrEmpty(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }
}
