/*
 * Tests the failure report that the import wizard builds for rows it rejects. Each test opens the
 * demo bill and its wizard on a cleared store, fills the downloaded blank template with rows,
 * uploads and imports it, then clicks the error-download button and reads the newest download as a
 * map from sheet row index to cell texts. Assertions compare the wizard's count labels, the bill's
 * entry remarks and, for each report data row, the message in the first column with the Remark
 * cell. One test fills the downloaded report itself and uploads it again through a newly opened
 * wizard.
 */
package kd.hrmp.hies.entry.core.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.ImportWalk;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/** J7: the failure report of an import with rejected rows, downloaded from the wizard. */
class EntryReporterTest {

    /**
     * The demo bill whose entry receives the imported rows; texts() reads its remarks back.
     */
    private FormView bill;
    private FormView wizard;
    /**
     * The blank template, downloaded once per test and used as the base of every workbook built
     * from string rows.
     */
    private byte[] template;

    @BeforeEach
    void openWizard() {
        // Clearing first makes each test start from the three demo rows "first", "second" and
        // "third".
        DataStore.clear();
        bill = DemoHost.openDemo();
        wizard = DemoHost.openWizard(bill);
        template = ImportWalk.downloadTemplate(wizard);
    }

    @Test
    void reportListsExactlyTheRejectedRowsWithTheirMessages() {
        // Before any import there is no report, so the click gives a tip saying the report data is
        // still being generated instead of a download.
        wizard.click("btndownerror");
        assertEquals(List.of("正在生成结果报告数据，请稍后重试。"), wizard.getTipNotifications());

        // Ten cells per row, in template column order: id, Remark, Job, Employee, Create org,
        // Skills, Level, Start date, Salary and Full time. The id cell is left empty, and the
        // passing row is appended after the demo rows.
        importRows(new String[][]{
            {null, "unknown job", "J99##Nobody", "E002##Bob", null, null, "Junior", null, null, null},
            {null, "good", "J01##Engineer", "E001##Alice", null, null, "Junior", null, null, null},
            {null, null, "J01##Engineer", "E002##Bob", null, null, "Junior", null, null, null},
            {null, "a remark far longer than twenty", "J01##Engineer", "E003##Carol", null, null, "Junior", null, null, null},
        });
        // Only "good" passes: the first row names an unknown job, the third has no remark (a
        // required, starred column) and the fourth has a remark over 20 characters. That gives
        // success 1, fail 3, total 4.
        assertEquals(List.of("1", "3", "4"), List.of(ImportWalk.label(wizard, "lblsuccesscount2"),
            ImportWalk.label(wizard, "lblfailcount2"), ImportWalk.label(wizard, "lbtotalcount2")));
        assertTrue(wizard.getControl("btndownerror").isVisible());
        // Rejected rows leave the bill as it was; only "good" is added after the three demo rows.
        assertEquals(List.of("first", "second", "third", "good"), texts());

        TreeMap<Integer, List<String>> report = downloadReport();
        // the header rows are copied one column to the right of the new message column
        assertEquals("Demo bill # demo_bill", report.get(0).get(1));
        // Header row 4 gains the message column at index 0, so the id column moves to index 1 and
        // each template column shifts one place right.
        assertEquals(List.of("错误信息", "内码", "*Remark", "Job"), report.get(4).subList(0, 4));
        // Keys are sheet row indexes of the rejected rows in file order. Column letters refer to
        // the report's own columns: Job at index 3 is D, Remark at index 2 is C. The long remark
        // is quoted as its first 30 characters, "a remark far longer than twent", followed by
        // "...".
        assertEquals(Map.of(
            5, List.of("D列“Job”的值“J99##Nobody”在系统中不存在或不可用。", "unknown job"),
            6, List.of("C列“*Remark”为必录项，请填写。", ""),
            7, List.of("C列“*Remark”的值“a remark far longer than twent...”长度不在[0,20]范围内。", "a remark far longer than twenty")),
            messagesAndRemarks(report));
    }

    @Test
    void eachBadCellOfARowIsReported() {
        // Each row breaks one cell except "two bad", which has an invalid Level option and an
        // unparsable Full time value; all six rows are rejected.
        importRows(new String[][]{
            {null, "bad date", "J01##Engineer", "E001##Alice", null, null, "Junior", "2021-13-45", null, null},
            {null, "bad amount", "J01##Engineer", "E001##Alice", null, null, "Junior", null, "abc", null},
            {null, "wrong name", "J01##Wrong", "E001##Alice", null, null, "Junior", null, null, null},
            {null, "number only", "J01", "E001##Alice", null, null, "Junior", null, null, null},
            {null, "two bad", "J01##Engineer", "E001##Alice", null, null, "Middle", null, null, "maybe"},
            {null, "too long", "J01##Engineer", "E001##Alice", null, null, "Junior", null, "1234567890123456789012.5", null},
        });

        // Nothing was imported, so the entry still holds only the demo rows.
        assertEquals(List.of("first", "second", "third"), texts());
        // Report letters are the template index plus one: Start date is I, Salary is J, Level is H
        // and Full time is K. A job given by number alone is quoted as "J01##". The two faults of
        // one row share one message cell, joined by a newline in column order. The 22-digit
        // integer part is over the limit of 21.
        assertEquals(Map.of(
            5, List.of("I列“Start date”的值“2021-13-45”格式不正确。", "bad date"),
            6, List.of("J列“Salary”的值“abc”格式不正确。", "bad amount"),
            7, List.of("D列“Job”的值“J01##Wrong”在系统中不存在或不可用。", "wrong name"),
            8, List.of("D列“Job”的值“J01##”在系统中不存在或不可用。", "number only"),
            9, List.of("H列“Level”的值“Middle”不是有效的选项。\nK列“Full time”的值“maybe”格式不正确。", "two bad"),
            10, List.of("J列“Salary”的值“1234567890123456789012.5”超出长度：整数最多21位，小数最多2位。", "too long")),
            messagesAndRemarks(downloadReport()));
    }

    @Test
    void rejectedRowBeforeABlankLineKeepsItsCellsInTheReport() {
        // The empty middle array leaves a blank line between the rejected row and the good one.
        importRows(new String[][]{
            {null, "unknown job", "J99##Nobody", "E002##Bob", null, null, "Junior", null, null, null},
            {},
            {null, "good", "J01##Engineer", "E001##Alice", null, null, "Junior", null, null, null},
        });

        // The good row after the blank line is still imported.
        assertEquals(List.of("first", "second", "third", "good"), texts());
        // The rejected row's Remark still appears in the report, so its cells were copied across
        // even though a blank line follows it.
        assertEquals(Map.of(5, List.of("D列“Job”的值“J99##Nobody”在系统中不存在或不可用。", "unknown job")),
            messagesAndRemarks(downloadReport()));
    }

    @Test
    void correctedReportUploadedAgainImportsTheFixedRowAndReportsTheRest() {
        importRows(new String[][]{
            {null, "unknown job", "J99##Nobody", "E002##Bob", null, null, "Junior", null, null, null},
            {null, "bad amount", "J01##Engineer", "E001##Alice", null, null, "Junior", null, "abc", null},
        });
        // The report has the message column first, so these arrays are one cell longer than
        // template rows. The first row swaps the unknown job for J02##Accountant and sets Level to
        // Senior; the second row is sent back unchanged.
        byte[] corrected = ImportWalk.fillTemplate(reportBytes(), new String[][]{
            {"D列“Job”的值“J99##Nobody”在系统中不存在或不可用。", null, "unknown job", "J02##Accountant", "E002##Bob", null, null, "Senior"},
            {"J列“Salary”的值“abc”格式不正确。", null, "bad amount", "J01##Engineer", "E001##Alice", null, null, "Junior", null, "abc"},
        });

        // The corrected file goes through a newly opened wizard on the same bill.
        wizard.close();
        wizard = DemoHost.openWizard(bill);
        importRows(corrected);

        // The fixed row passes and the unchanged one fails again: 1, 1, 2.
        assertEquals(List.of("1", "1", "2"), List.of(ImportWalk.label(wizard, "lblsuccesscount2"),
            ImportWalk.label(wizard, "lblfailcount2"), ImportWalk.label(wizard, "lbtotalcount2")));
        // Index 3 is the first row after the three demo rows, so it is the fixed row that was
        // appended.
        DynamicObject added = bill.getModel().getEntryEntity(DemoHost.ENTRY).get(3);
        assertEquals("unknown job", added.getString("textfield"));
        // J02##Accountant resolves to the job with pk 200002.
        assertEquals(200002L, added.getDynamicObject("job").getPkValue());
        // The option shown as "Senior" is stored as "2".
        assertEquals("2", added.get("level"));
        TreeMap<Integer, List<String>> report = downloadReport();
        // the message column is reused, not added a second time
        assertEquals(List.of("错误信息", "内码", "*Remark"), report.get(4).subList(0, 3));
        assertEquals(Map.of(5, List.of("J列“Salary”的值“abc”格式不正确。", "bad amount")), messagesAndRemarks(report));
    }

    private void importRows(String[][] rows) {
        importRows(ImportWalk.fillTemplate(template, rows));
    }

    /**
     * Upload must leave the wizard in "upload" status; the wizard's messages are the failure text,
     * so a refused file shows its reason. The import then has to reach "finished".
     */
    private void importRows(byte[] workbook) {
        ImportWalk.upload(wizard, "staff.xlsx", workbook);
        assertEquals("upload", wizard.getPageCache().get("currentStatus"), String.valueOf(wizard.getMessages()));
        ImportWalk.importAndWait(wizard);
        assertEquals("finished", wizard.getPageCache().get("currentStatus"));
    }

    /**
     * Each click appends a download, so the last one is the report just built.
     */
    private String reportUrl() {
        wizard.click("btndownerror");
        List<String> downloads = wizard.getDownloads();
        return downloads.get(downloads.size() - 1);
    }

    private TreeMap<Integer, List<String>> downloadReport() {
        return ImportWalk.readSheet(reportUrl());
    }

    /**
     * Reads the raw report bytes so they can be filled again as a new workbook; the IOException is
     * rethrown unchecked.
     */
    private byte[] reportBytes() {
        try {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(reportUrl()).readAllBytes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Data rows of the report: the message column and the Remark column. */
    private static Map<Integer, List<String>> messagesAndRemarks(TreeMap<Integer, List<String>> report) {
        Map<Integer, List<String>> rows = new TreeMap<>();
        // tailMap drops the title rows. Cell 2 is Remark, after the message and id cells. A row
        // whose cells end before Remark maps to "", as with the row that was rejected for an empty
        // Remark.
        report.tailMap(ImportWalk.FIRST_DATA_ROW).forEach((n, cells) -> rows.put(n, List.of(cells.get(0), cells.size() > 2 ? cells.get(2) : "")));
        return rows;
    }

    /**
     * Collects the remark of every entry row in grid order.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        bill.getModel().getEntryEntity(DemoHost.ENTRY).forEach(r -> texts.add(r.getString("textfield")));
        return texts;
    }
}
