package kd.hrmp.hies.entry.core.parse;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheets;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STSheetState;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Streams an .xlsx file sheet by sheet through a SAX sheet handler, in workbook order.
 * Hidden sheets (dropdown values) are never read. With an import context only the effective
 * sheets of the import are read; without one (the template check) the visible sheets are read in
 * turn (a configured template may start with description sheets) up to the first hidden sheet, the
 * dropdown sheet both generators put right after the data sheet: the base data code sheets a
 * template may carry after it are no data. The handler stops the read by setting its interrupt
 * flag, which is checked after each sheet. Exceptions thrown by the handler reach the caller
 * unchanged.
 */
public class EntryExcelReader {

    private static final Log LOGGER = LogFactory.getLog(EntryExcelReader.class);

    /** Mode of the failure report: the rejected rows are copied into a new workbook. */
    public static final String MODE_FAIL = "fail";

    private final EntryImportContext importContext;

    /**
     * @param importContext 导入上下文; null (template check): visible sheets up to the first hidden one
     */
    public EntryExcelReader(EntryImportContext importContext) {
        this.importContext = importContext;
    }

    /**
     * 按sheet顺序读取文件
     */
    public void read(File file, SheetHandler sheetHandler) throws Exception {
        readSheets(file, sheetHandler);
    }

    /**
     * "fail" mode reads the file again with the failure report handler and, once every sheet has
     * been copied, has the handler store the report and publish its URL.
     */
    public void read(File file, EntryExcelImptFailedSheetHandler failedSheetHandler, String mode) throws Exception {
        readSheets(file, failedSheetHandler);
        // The match ignores case, and a null or other mode only reads: no report is stored.
        if (MODE_FAIL.equalsIgnoreCase(mode)) {
            failedSheetHandler.finish();
        }
    }

    private void readSheets(File file, SheetHandler sheetHandler) throws Exception {
        // The package is opened read-only, so the uploaded file is never rewritten.
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            XSSFReader xssfReader = new XSSFReader(pkg);
            SharedStrings sharedStrings = xssfReader.getSharedStringsTable();
            StylesTable styles = xssfReader.getStylesTable();
            Set<String> hiddenSheets = getHiddenSheetNames(xssfReader);
            // The cast gives getSheetName for the stream just returned.
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
            while (sheets.hasNext()) {
                try (InputStream sheetStream = sheets.next()) {
                    String sheetName = sheets.getSheetName();
                    // Without a context the first hidden sheet ends the read, so no sheet after it
                    // is ever passed to the handler.
                    if (importContext == null && hiddenSheets.contains(sheetName)) {
                        break;
                    }
                    // Hidden sheets are always skipped. With a context, sheets outside the
                    // effective list are skipped too.
                    if (hiddenSheets.contains(sheetName) || !isSheetToRead(sheetName)) {
                        continue;
                    }
                    LOGGER.info("EntryExcelReader.read sheet:{}", sheetName);
                    // The handler gets the sheet name and the shared string and style tables
                    // before any row event of this sheet.
                    sheetHandler.startSheet(sheetName, sharedStrings, styles);
                    // A fresh parser is used for each sheet.
                    XMLReader parser = XMLHelper.newXMLReader();
                    parser.setContentHandler(sheetHandler);
                    parser.parse(new InputSource(sheetStream));
                }
                // The flag is only checked between sheets: a handler that sets it mid-sheet still
                // receives the rest of that sheet.
                if (sheetHandler.isInterrupt()) {
                    break;
                }
            }
        }
    }

    /**
     * Hidden sheets hold the dropdown values of the template, never data to import.
     */
    private Set<String> getHiddenSheetNames(XSSFReader xssfReader) throws Exception {
        Set<String> hidden = new HashSet<>();
        try (InputStream workbookData = xssfReader.getWorkbookData()) {
            CTSheets ctSheets = WorkbookDocument.Factory.parse(workbookData).getWorkbook().getSheets();
            for (CTSheet ctSheet : ctSheets.getSheetArray()) {
                // A sheet without a state attribute is visible. Both "hidden" and "veryHidden"
                // count as hidden.
                if (ctSheet.isSetState() && ctSheet.getState() != STSheetState.VISIBLE) {
                    hidden.add(ctSheet.getName());
                }
            }
        }
        return hidden;
    }

    /**
     * Sheets outside the effective list of the import (code tables, dropdown sheets) are skipped.
     */
    private boolean isSheetToRead(String sheetName) {
        if (importContext == null) {
            return true;
        }
        List<String> effectSheetNames = importContext.getEffectSheetNames();
        // A null or empty effective list reads every visible sheet.
        return CollectionUtils.isEmpty(effectSheetNames) || effectSheetNames.contains(sheetName);
    }
}
