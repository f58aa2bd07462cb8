// Stand-in for the host platform: small POI helpers for streamed workbooks and the download URL of a stored file.
package kd.hr.hies.common.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.exception.KDBizException;
import kd.bos.url.UrlService;

public final class ExcelUtil {

    private ExcelUtil() {
    }

    /** The row, created when missing. */
    public static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    /** The cell of the row, created when missing, with the style applied. */
    public static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.getCell(column);
        if (cell == null) {
            cell = row.createCell(column);
        }
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /** Full URL the browser downloads a stored file from (relative URLs get the server address). */
    public static String getDownloadUrl(String url, String entityId, String permItemId) {
        if (StringUtils.isBlank(url)) {
            throw new KDBizException("No file to download for " + entityId + ".");
        }
        return url.startsWith("http://") || url.startsWith("https://") ? url : UrlService.getFullUrl(url);
    }
}
