package kd.hrmp.hies.entry.core.parse;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Writes the failure report while the uploaded file is read again: the header rows of each sheet
 * are copied, then only the rows that have errors in the import log, each with its messages in a
 * first "error" column. A file that already carries that column (a report uploaded again) keeps
 * its layout and gets fresh messages. The finished workbook is stored as a temp file and its URL
 * is put in the app cache under the task's "urls" path as "errorFileData", where the wizard reads
 * it for the download.
 */
public class EntryExcelImptFailedSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryExcelImptFailedSheetHandler.class);

    /**
     * Column widths are in 1/256 of a character, so the error column is 60 characters wide.
     */
    private static final int ERROR_COLUMN_WIDTH = 60 * 256;

    /**
     * Seconds the stored report stays in the temp file cache: 7200 is two hours.
     */
    private static final int REPORT_TIMEOUT_SECONDS = 7200;

    private final EntryImportContext importContext;

    /**
     * Only the last 500 rows of a sheet stay in memory and older ones are flushed, so report rows
     * must be created in rising order and a flushed row can't be edited again.
     */
    private final SXSSFWorkbook wb = new SXSSFWorkbook(500);

    private final CellStyle headStyle;

    private final CellStyle textStyle;

    private final CellStyle errorStyle;

    // 当前sheet: 错误信息(按Excel行号), 输出sheet, 下一个输出行
    private Map<Integer, ImportRowErrorLog> sheetErrors;

    /**
     * One-based log row numbers already written for this sheet, so endDocument adds only the
     * errors that no read row matched.
     */
    private final Set<Integer> writtenErrorRows = new HashSet<>();

    private SXSSFSheet reportSheet;

    private int nextReportRow;

    public EntryExcelImptFailedSheetHandler(EntryImportContext importContext) {
        this.importContext = importContext;
        this.headStyle = wb.createCellStyle();
        Font headFont = wb.createFont();
        headFont.setBold(true);
        headStyle.setFont(headFont);
        this.textStyle = wb.createCellStyle();
        // Format "@" marks the copied cells as text, so values stay as typed when the report is
        // edited and uploaded again.
        textStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        this.errorStyle = wb.createCellStyle();
        Font errorFont = wb.createFont();
        errorFont.setColor(IndexedColors.RED.getIndex());
        errorStyle.setFont(errorFont);
        errorStyle.setWrapText(true);
    }

    @Override
    public void startSheet(String sheetName, SharedStrings sharedStrings, StylesTable styles) {
        super.startSheet(sheetName, sharedStrings, styles);
        sheetErrors = collectSheetErrors(sheetName);
        // Per-sheet state is reset here: rows written on the previous sheet must not hide this
        // sheet's errors.
        writtenErrorRows.clear();
        reportSheet = wb.createSheet(sheetName);
        reportSheet.setColumnWidth(0, ERROR_COLUMN_WIDTH);
        // Error rows are packed right under the title row, with no gaps for rows without errors.
        // For example, title index 3 puts the first error row at index 4.
        nextReportRow = getTitleRowIndex() + 1;
    }

    /**
     * Errors are logged under the sheet name of each bill; a system failure is logged under the
     * entry name, which is shown with the imported sheet when the two differ.
     */
    private Map<Integer, ImportRowErrorLog> collectSheetErrors(String sheetName) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors =
            importContext.getImportLog().getRowErrors();
        // The TreeMap orders errors by row number, so leftover errors are appended in that order.
        // Copying leaves the import log's own map untouched.
        Map<Integer, ImportRowErrorLog> errors = new TreeMap<>(rowErrors.getOrDefault(sheetName, new ConcurrentHashMap<>()));
        String entryName = importContext.getEntryName();
        if (sheetName.equals(importContext.getSheetName()) && entryName != null && !entryName.equals(sheetName)) {
            // putIfAbsent keeps the sheet's own error when an entry-level error has the same row
            // number.
            rowErrors.getOrDefault(entryName, new ConcurrentHashMap<>()).forEach(errors::putIfAbsent);
        }
        return errors;
    }

    /**
     * 标题行(0开始)，其后为数据行
     */
    private int getTitleRowIndex() {
        // For example, a start row number of 4 gives title index 3: rows 0 to 3 are copied as
        // header and data is read from index 4.
        return importContext.getStartRowNum() - 1;
    }

    private int getColumnShift() {
        // A file that already has the error column keeps its columns. Otherwise every column moves
        // one to the right to free column 0.
        return importContext.isHasErrorRow() ? 0 : 1;
    }

    @Override
    public void handleRow(ParsedRow row) {
        int rowNum = row.getRowNum();
        // Header rows keep their own row numbers, so the merged header regions added in
        // endDocument still line up.
        if (rowNum <= getTitleRowIndex()) {
            SXSSFRow reportRow = reportSheet.createRow(rowNum);
            copyCells(row, reportRow, headStyle);
            if (rowNum == getTitleRowIndex()) {
                // Only the title row gets the heading. With a reused error column the old heading
                // was skipped in copyCells, so this replaces it.
                writeCell(reportRow, 0, ResManager.loadKDString("错误信息", "EntryExcelImptFailedSheetHandler_0", "hrmp-hies-entry"), headStyle);
            }
            return;
        }
        // 导入日志的行号从1开始
        ImportRowErrorLog errorLog = sheetErrors.get(rowNum + 1);
        if (errorLog == null) {
            return;
        }
        // Error rows are numbered by the report, not by their source row; copied data therefore
        // can't keep its original merges.
        SXSSFRow reportRow = reportSheet.createRow(nextReportRow++);
        copyCells(row, reportRow, textStyle);
        writeCell(reportRow, 0, errorLog.getErrorMsg(), errorStyle);
        writtenErrorRows.add(rowNum + 1);
    }

    private void copyCells(ParsedRow row, SXSSFRow reportRow, CellStyle style) {
        int shift = getColumnShift();
        row.getData().forEach((column, value) -> {
            // 已有的错误信息列不再复制
            if (shift == 0 && column == 0) {
                return;
            }
            writeCell(reportRow, column + shift, value, style);
        });
    }

    private void writeCell(SXSSFRow row, int column, String value, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        cell.setCellValue(value);
    }

    /**
     * Called at the end of each sheet: errors of rows not found in the sheet (for example a failure
     * of the whole import) still get a row, and the merged header cells are restored.
     */
    @Override
    public void endDocument() {
        // No sheet was started, so there is no report sheet to complete.
        if (reportSheet == null) {
            return;
        }
        // These rows carry only the message and no cell data, because no read row matched them.
        sheetErrors.forEach((excelRow, errorLog) -> {
            if (!writtenErrorRows.contains(excelRow)) {
                SXSSFRow reportRow = reportSheet.createRow(nextReportRow++);
                writeCell(reportRow, 0, errorLog.getErrorMsg(), errorStyle);
            }
        });
        List<String> mergeCells = getMergeCellList().get(getCurrentSheetName());
        if (mergeCells != null) {
            mergeCells.forEach(this::addHeaderMergedRegion);
        }
    }

    private void addHeaderMergedRegion(String ref) {
        CellRangeAddress area = CellRangeAddress.valueOf(ref);
        // Only merges wholly inside the header rows are restored: data rows were renumbered, so
        // their merges would land on the wrong rows. A one-cell range is no merge.
        if (area.getLastRow() > getTitleRowIndex() || area.getNumberOfCells() < 2) {
            return;
        }
        int shift = getColumnShift();
        // Columns move by the same shift as the copied cells.
        CellRangeAddress shifted = new CellRangeAddress(area.getFirstRow(), area.getLastRow(),
            area.getFirstColumn() + shift, area.getLastColumn() + shift);
        try {
            reportSheet.addMergedRegion(shifted);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LOGGER.info("EntryExcelImptFailedSheetHandler merge skipped:{}", ref);
        }
    }

    /**
     * Stores the report and publishes its URL for the wizard's "download failed rows" button.
     */
    public String finish() throws Exception {
        File temp = File.createTempFile("hies_entry_fail_", ".xlsx");
        try {
            try (OutputStream out = new FileOutputStream(temp)) {
                wb.write(out);
            } finally {
                // dispose removes the workbook's own temp files for flushed rows. It runs even
                // when writing fails, and after this the workbook can't be written again.
                wb.dispose();
                wb.close();
            }
            String url;
            // The written file is read back for upload; the workbook itself is already closed.
            try (InputStream in = new FileInputStream(temp)) {
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                url = tempFileCache.saveAsFullUrl(getReportFileName(), in, REPORT_TIMEOUT_SECONDS);
            }
            importContext.setErrorFileForErrorData(url);
            Map<String, String> urls = Maps.newHashMapWithExpectedSize(1);
            urls.put("errorFileData", url);
            IHRAppCache cache = HRAppCache.get("hies");
            // The wizard looks up the download URL in this map under the task's "urls" path.
            cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "urls"), urls);
            LOGGER.info("EntryExcelImptFailedSheetHandler.finish url:{}", url);
            return url;
        } finally {
            // The local file is deleted whether or not the upload worked; only the cached copy
            // remains.
            ImportFileUtil.deleteLocalTempFile(temp.getPath());
        }
    }

    private String getReportFileName() {
        String fileName = importContext.getFileName();
        // For example, "staff.v2.xlsx" becomes "staff.v2" and then "staff.v2_" plus the localized
        // label and ".xlsx". A blank file name and entry name give "entry".
        String baseName = StringUtils.isBlank(fileName) ? importContext.getEntryName() : fileName;
        if (baseName != null && baseName.contains(".")) {
            baseName = baseName.substring(0, baseName.lastIndexOf('.'));
        }
        return StringUtils.defaultIfBlank(baseName, "entry") + "_" + ResManager.loadKDString("失败数据", "EntryExcelImptFailedSheetHandler_1", "hrmp-hies-entry") + ".xlsx";
    }
}
