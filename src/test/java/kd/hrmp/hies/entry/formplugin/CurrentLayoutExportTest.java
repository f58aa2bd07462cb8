/*
 * Tests the export dialog that writes the bill's entry grid to an xlsx file, following the
 * signed-in user's saved grid layout. Each test opens the demo bill on a cleared store and uses
 * exportAndWait, which opens the dialog that starts the export and polls its bar. The downloaded
 * file is then read from the temp file cache with POI to check title rows, data rows (from row 5,
 * or row 6 under a two-level layout), cell types and formats. The cancel test also reads the
 * task's status and result entries in the "hies" app cache, under a path built from the dialog's
 * page id.
 */
package kd.hrmp.hies.entry.formplugin;

import static kd.hrmp.hies.entry.formplugin.CurrentLayoutSupport.column;
import static kd.hrmp.hies.entry.formplugin.CurrentLayoutSupport.columnValues;
import static kd.hrmp.hies.entry.formplugin.CurrentLayoutSupport.exportAndWait;
import static kd.hrmp.hies.entry.formplugin.CurrentLayoutSupport.read;
import static kd.hrmp.hies.entry.formplugin.CurrentLayoutSupport.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.DemoHost;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.util.MethodUtil;

/** J8 and J10: the export dialog's export of the entry with the current layout, its cancel and its file link. */
class CurrentLayoutExportTest {

    private FormView bill;

    @BeforeEach
    void openBill() {
        bill = CurrentLayoutSupport.openDemoBill();
    }

    /**
     * Text of a label control on the given view.
     */
    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * For example, suffix "status" gives "hies/export/<page id>/status", the entry where the
     * cancel button writes "stop".
     */
    private static String cachePath(FormView dialog, String suffix) {
        return "hies/export/" + dialog.getPageId() + "/" + suffix;
    }

    @Test
    void exportsTheEntryRowsWithValuesPerType() throws Exception {
        FormView dialog = exportAndWait(bill);
        // The title reports the 3 exported rows, and the bar shows 100%.
        assertEquals("导出成功，总计3条数据", label(dialog, "maintitle"));
        assertEquals("100%", label(dialog, "progress"));
        // The file name is the bill name, an underscore and the entry name.
        assertEquals("Demo bill_Staff.xlsx", label(dialog, "exportfilename"));
        assertTrue(dialog.getControl("exportfilename").isEnable());
        // Once the export is done the cancel button is hidden, and the file-name link is enabled
        // for downloading again.
        assertFalse(dialog.getControl("btncancel").isVisible());
        assertEquals(1, dialog.getDownloads().size());

        try (XSSFWorkbook wb = read(dialog.getDownloads().get(0))) {
            XSSFSheet sheet = wb.getSheet("Staff");
            // Row 3 holds field keys; the first column carries each row's entry id.
            assertEquals("entryentity_id", texts(sheet, 3).get(0));
            assertEquals(List.of("first", "second", "third"), columnValues(sheet, 1, 5));
            Object firstRowId = bill.getModel().getEntryEntity(DemoHost.ENTRY).get(0).getPkValue();
            // The first data row holds the id as text, base data as "number##name", an empty
            // Skills cell, the level's display name, a formatted date, a grouped salary and "是"
            // for true.
            assertEquals(List.of(String.valueOf(firstRowId), "first", "J01##Engineer", "E001##Alice", "HQ##Head office", "",
                    "Junior", "2024-01-15", "5,000.50", "是"), texts(sheet, 5));
            // The third row's full time is false, written as "否".
            assertEquals("否", texts(sheet, 6).get(9));
            Row first = sheet.getRow(5);
            // The date cell carries a "yyyy-MM-dd" format, while salary stays a numeric cell whose
            // "#,##0.00" format makes it show as 5,000.50.
            assertEquals("yyyy-MM-dd", first.getCell(7).getCellStyle().getDataFormatString());
            Cell salary = first.getCell(8);
            assertEquals(CellType.NUMERIC, salary.getCellType());
            assertEquals(5000.5, salary.getNumericCellValue());
            assertEquals("#,##0.00", salary.getCellStyle().getDataFormatString());
            // The dropdown sheet is also written, and hidden.
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("StaffDDM")));
        }
    }

    @Test
    void exportsOnlyTheSelectedRows() throws Exception {
        EntryGrid grid = bill.getControl(DemoHost.ENTRY);
        // Rows are selected as third, then first; the file keeps that order and the title counts 2
        // rows.
        grid.selectRows(new int[]{2, 0}, 2);
        FormView dialog = exportAndWait(bill);
        assertEquals("导出成功，总计2条数据", label(dialog, "maintitle"));
        try (XSSFWorkbook wb = read(dialog.getDownloads().get(0))) {
            assertEquals(List.of("third", "first"), columnValues(wb.getSheetAt(0), 1, 5));
        }
    }

    @Test
    void writesEmptyZeroAndMultiValueCells() throws Exception {
        IDataModel model = bill.getModel();
        // Row 0 gets two skills; row 1 loses its job and level and gets a zero salary.
        model.setValue("skills", new Object[]{400001L, 400002L}, 0);
        model.setValue("job", null, 1);
        model.setValue("salary", BigDecimal.ZERO, 1);
        model.setValue("level", null, 1);
        // A two-level layout moves the first data row one row down, below the second title row.
        CurrentLayoutSupport.saveLayout(new JSONArray(List.of(column("textfield"),
                column("work", column("job"), column("skills"), column("level"), column("salary")))));
        FormView dialog = exportAndWait(bill);
        try (XSSFWorkbook wb = read(dialog.getDownloads().get(0))) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // Under the group, row 5 is the second title row, holding the leaf titles.
            assertEquals(List.of("内码", "*Remark", "Job", "Skills", "Level", "Salary"), texts(sheet, 5));
            assertEquals(List.of("first", "second", "third"), columnValues(sheet, 1, 6));
            // Several base data values go into one cell, each as "number##name", joined by commas.
            assertEquals("S01##Java,S02##Excel", texts(sheet, 6).get(3));
            // no job, no skills, no level, and a zero salary that the field does not show
            assertEquals(List.of("second", "", "", "", ""), texts(sheet, 7).subList(1, 6));
        }
    }

    @Test
    void exportsWhenTheSavedSettingsHoldNoneForTheEntry() throws Exception {
        // Saved settings exist but hold nothing under the entry key.
        UserConfigServiceHelper.saveSetting(DemoHost.USER, DemoHost.BILL, "{\"otherentry\":{}}");
        FormView dialog = exportAndWait(bill);
        assertEquals("导出成功，总计3条数据", label(dialog, "maintitle"));
        try (XSSFWorkbook wb = read(dialog.getDownloads().get(0))) {
            // as with no saved settings: the id column of each row
            assertEquals(List.of("entryentity_id"), texts(wb.getSheetAt(0), 3));
            // The id column still lists all three rows.
            assertEquals(3, columnValues(wb.getSheetAt(0), 0, 5).size());
        }
    }

    @Test
    void writesDecimalsInTheFieldsGroupedDisplayFormat() throws Exception {
        // The format is put on the field description object and removed in finally, so other tests
        // do not see it.
        JSONObject salary = MethodUtil.findFieldDescription(DemoHost.BILL, "salary");
        salary.put("displayFormat", "#,##0.00");
        try {
            FormView dialog = exportAndWait(bill);
            try (XSSFWorkbook wb = read(dialog.getDownloads().get(0))) {
                assertEquals("5,000.50", texts(wb.getSheetAt(0), 5).get(8));
            }
        } finally {
            salary.remove("displayFormat");
        }
    }

    @Test
    void cancelStopsTheExportAndTheFileLinkDownloadsAgain() throws Exception {
        FormView finished = exportAndWait(bill);
        // Clicking the file-name link downloads the same url a second time.
        finished.click("exportfilename");
        assertEquals(2, finished.getDownloads().size());
        assertEquals(finished.getDownloads().get(0), finished.getDownloads().get(1));
        finished.close();

        // The dialog starts the export on a pool thread that waits a second before running, so
        // "stop" is in the cache before the export reads its first row.
        FormView dialog = DemoHost.openExportDialog(bill);
        // Cancel right after opening shows a success tip and writes "stop" as the task status.
        dialog.click("btncancel");
        assertEquals(List.of("终止成功"), dialog.getSuccessNotifications());
        assertEquals("stop", HRAppCache.get("hies").get(cachePath(dialog, "status"), String.class));
        Map<?, ?> result = null;
        // Polls every 100 ms for up to 30 seconds until the stopped task has written its result
        // map.
        for (long end = System.currentTimeMillis() + 30_000L; result == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100L);
            result = HRAppCache.get("hies").get(cachePath(dialog, "result"), Map.class);
        }
        assertNotNull(result, "the stopped export still reports");
        // The result's "url" names a file that has titles but no data rows.
        try (XSSFWorkbook wb = read((String) result.get("url"))) {
            assertEquals(List.of(), columnValues(wb.getSheetAt(0), 1, 5), "no row written after the stop");
        }
        // This tick returns false; afterwards the dialog is closed, nothing was downloaded and the
        // status entry is gone.
        assertFalse(dialog.tickProgress("progressbarap"));
        assertTrue(dialog.isClosed());
        assertEquals(List.of(), dialog.getDownloads());
        assertNull(HRAppCache.get("hies").get(cachePath(dialog, "status"), String.class), "closing clears the task's cache");
    }
}
