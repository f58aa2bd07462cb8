/*
 * Runs one import through the wizard end to end and prints the entry before and after it, then the
 * rows of the failure report. downloadTemplate, fillTemplate and upload hand the wizard a workbook
 * built in memory. importAndWait starts the import and blocks on both the progress bar and the
 * scheduled task. readSheet turns any downloaded workbook into cell texts keyed by row number.
 * These helpers are public and PluginWalk calls them too, so a change here changes both walks.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Issue 4, the current layout: the user fills the wizard's template of the entry's layout, uploads and
 * checks it (J3), imports it into the open bill's entry (J4) and downloads the report of the rejected
 * rows (J7).
 */
public class ImportWalk {

    /** First data row (0-based) of the current layout's template. */
    public static final int FIRST_DATA_ROW = 5;

    public static void run(FormView bill) {
        System.out.println("J4 entry before the import:");
        printEntry(bill);
        FormView wizard = DemoHost.openWizard(bill);
        // The existing first row's primary key goes in the template's first column, so the first
        // filled row names that row rather than a new one.
        String firstRowId = String.valueOf(bill.getModel().getEntryEntity(DemoHost.ENTRY).get(0).getPkValue());
        // columns: entryentity_id, textfield, job, hsasemployee, createorg, skills, level, startdate, salary, fulltime
        byte[] filled = fillTemplate(downloadTemplate(wizard), new Object[][]{
            {firstRowId, "first (imported)", "J02##Accountant", "E001##Alice", null, "S01##Java,S02##Excel", "Senior", java.sql.Date.valueOf("2024-02-01"), 5100.5, "否"},
            {null, "fourth", "J03##Manager", "E004##Dave", "HQ##Head office", null, "Junior", "2021-05-05", "1234.56", "是"},
            {null, "unknown job", "J99##Nobody", "E002##Bob", null, null, "Junior", "2021-05-05", "1", "是"},
            {null, null, "J01##Engineer", "E002##Bob", null, null, "Junior", "2021-05-05", "1", "是"},
            {null, "a remark far longer than twenty", "J01##Engineer", "E003##Carol", null, null, "Junior", "2021-05-05", "1", "是"},
        });
        // The rows mix cell kinds. A java.sql.Date and a Double become a date cell and a numeric
        // cell; the other dates and amounts stay text. Rows three to five each differ from a plain
        // row in one column: an unknown job code, no remark, and a long remark.
        upload(wizard, "staff.xlsx", filled);
        // serverUrl, totalrow and effectSheetNames are read here after the wizard filled them
        // while checking the upload.
        System.out.println("J3 uploaded staff.xlsx (" + where(wizard.getModel().getValue("serverUrl").toString()) + "): wizard "
            + wizard.getPageCache().get("currentStatus") + ", " + wizard.getModel().getValue("totalrow") + " rows on sheet "
            + wizard.getPageCache().get("effectSheetNames") + messagesOf(wizard));
        // Returns only after both the wizard's result and the task's end, so the report exists
        // before btndownerror is clicked.
        TaskInfo task = importAndWait(wizard);
        System.out.println("J4 import task " + task.getId() + " " + task.getStatus() + ": wizard " + wizard.getPageCache().get("currentStatus")
            + ", " + label(wizard, "lblsuccesscount2") + " imported, " + label(wizard, "lblfailcount2") + " failed of " + label(wizard, "lbtotalcount2"));
        System.out.println("J4 entry after the import:");
        printEntry(bill);
        wizard.click("btndownerror");
        String report = lastDownload(wizard);
        System.out.println("J7 failure report: " + where(report));
        // tailMap keeps rows from index 5 on and drops the title rows. For each row, columns 2 to
        // 4 are printed with the first column's text, line breaks turned into spaces so each row
        // stays on one output line.
        readSheet(report).tailMap(FIRST_DATA_ROW).values().forEach(row ->
            System.out.println("   " + row.subList(2, 5) + ": " + row.get(0).replace('\n', ' ')));
        wizard.close();
    }

    /** Clicks the wizard's template download (no template configured) and returns the workbook's bytes. */
    public static byte[] downloadTemplate(FormView wizard) {
        wizard.click("btndowntpl");
        // Reads the whole newest download into memory so fillTemplate can edit it.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(lastDownload(wizard))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The template with the rows written from the first data row on, as a user types them: text, numbers, and
     * dates as date cells (null: cell left empty).
     */
    public static byte[] fillTemplate(byte[] template, Object[][] rows) {
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(template))) {
            Sheet sheet = wb.getSheetAt(0);
            // One date style is created and shared by every date cell instead of one style per
            // cell.
            CellStyle dateStyle = wb.createCellStyle();
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            for (int i = 0; i < rows.length; i++) {
                // Array row i goes to sheet row FIRST_DATA_ROW + i. For example, the third array
                // row (i = 2) lands at index 7, the eighth spreadsheet row.
                Row row = sheet.createRow(FIRST_DATA_ROW + i);
                for (int c = 0; c < rows[i].length; c++) {
                    Object value = rows[i][c];
                    // Numbers are tested first and stored as doubles, so 5100.5 and an Integer 3
                    // both become numeric cells.
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Date) {
                        Cell cell = row.createCell(c);
                        cell.setCellValue((Date) value);
                        cell.setCellStyle(dateStyle);
                    } else if (value != null) {
                        row.createCell(c).setCellValue(value.toString());
                    }
                }
            }
            // The workbook is written out before try-with-resources closes it.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The browser's upload: the file goes to the temp file service and its URL, name and size to the control. */
    public static void upload(FormView wizard, String name, byte[] content) {
        // The temp file cache stores the bytes and returns the URL the wizard reads the file from.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content), 3600);
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("name", name);
        file.put("size", content.length);
        wizard.upload("fileupload", file);
    }

    /** Clicks start, lets the progress bar poll until the wizard shows the result, then waits for the task's end (report written). */
    public static TaskInfo importAndWait(FormView wizard) {
        wizard.click("btnstart");
        // The task id is known only after the click, read from the page cache key the wizard
        // writes.
        TaskInfo task = ScheduleServiceHelper.queryTask(wizard.getPageCache().get("import_taskPKid"));
        try {
            // Order matters. A null task fails at once without polling; then the bar and the task
            // each get up to 60,000 ms, so the wait can last two minutes.
            if (task == null || !wizard.runProgress("progressbarap", 60_000L) || !task.await(60_000L)) {
                throw new IllegalStateException("The import did not end; errors: " + wizard.getErrorNotifications());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return task;
    }

    /** Rows of the first sheet by 0-based row number, as cell texts by column (gaps as ""). */
    public static TreeMap<Integer, List<String>> readSheet(String url) {
        // A TreeMap keeps rows ordered by number, which the tailMap call in run relies on.
        TreeMap<Integer, List<String>> rows = new TreeMap<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook wb = new XSSFWorkbook(in)) {
            // The sheet iterator visits only rows that exist, so absent rows leave gaps in the
            // keys rather than empty entries.
            for (Row row : wb.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell index, or -1 for a row without cells,
                // which max turns into an empty list. A row with cells at 0 and 3 gives four
                // entries, with "" at 1 and 2.
                for (int c = 0; c < Math.max(row.getLastCellNum(), 0); c++) {
                    Cell cell = row.getCell(c);
                    cells.add(cell == null ? "" : formatter.formatCellValue(cell));
                }
                rows.put(row.getRowNum(), cells);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    public static String label(FormView view, String key) {
        // Casts without a check, so key must name a Label control.
        return ((Label) view.getControl(key)).getText();
    }

    static void printEntry(FormView bill) {
        for (DynamicObject row : bill.getModel().getEntryEntity(DemoHost.ENTRY)) {
            // Dotted names such as job.number read a property of the referenced record. A null
            // start date prints as null instead of being formatted.
            System.out.println("   " + row.getPkValue() + " " + row.get("textfield") + ", job " + row.get("job.number")
                + ", employee " + row.get("hsasemployee.number") + ", skills " + skills(row) + ", level " + row.get("level")
                + ", start " + (row.getDate("startdate") == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("startdate"))) + ", salary " + row.get("salary") + ", full time " + row.get("fulltime"));
        }
    }

    private static List<Object> skills(DynamicObject row) {
        List<Object> numbers = new ArrayList<>();
        // skills holds several values; the number of each element's fbasedataid is collected in
        // order.
        row.getDynamicObjectCollection("skills").forEach(s -> numbers.add(s.get("fbasedataid.number")));
        return numbers;
    }

    private static String messagesOf(FormView view) {
        // Returns an empty string when there are no messages, so the J3 line gets no trailing
        // comma.
        return view.getMessages().isEmpty() ? "" : ", " + view.getMessages();
    }

    static String lastDownload(FormView view) {
        List<String> downloads = view.getDownloads();
        if (downloads.isEmpty()) {
            // Unlike CurrentLayoutWalk.lastDownload, the message carries tip notifications rather
            // than errors.
            throw new IllegalStateException(view.getEntityId() + " downloaded nothing; tips: " + view.getTipNotifications());
        }
        return downloads.get(downloads.size() - 1);
    }

    private static String where(String url) {
        return LocalFileStore.fileOf(url).getAbsolutePath();
    }
}
