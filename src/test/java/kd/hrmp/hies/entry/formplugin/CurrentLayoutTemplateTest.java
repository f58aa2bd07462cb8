/*
 * Tests the template that the import wizard downloads for the entry, built from the signed-in
 * user's current grid layout. downloadTemplate opens a wizard on the bill, clicks the template
 * button and expects no error and exactly one download. The tests read that file to check the bill
 * and entry title rows, the row of field keys, the display titles (one or two rows), red required
 * titles, the comment on the id title, merged cells, and the hidden dropdown sheet with its list
 * validations. Further tests cover a layout nested deeper than three levels, which closes both the
 * wizard and the export dialog with a tip, and a wizard opened without an entry parameter.
 */
package kd.hrmp.hies.entry.formplugin;

import static kd.hrmp.hies.entry.formplugin.CurrentLayoutSupport.column;
import static kd.hrmp.hies.entry.formplugin.CurrentLayoutSupport.read;
import static kd.hrmp.hies.entry.formplugin.CurrentLayoutSupport.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import example.DemoHost;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/** J1: the import wizard's template of the entry's current layout. */
class CurrentLayoutTemplateTest {

    private FormView bill;

    @BeforeEach
    void openBill() {
        bill = CurrentLayoutSupport.openDemoBill();
    }

    private String downloadTemplate() {
        FormView wizard = DemoHost.openWizard(bill);
        wizard.click("btndowntpl");
        assertEquals(List.of(), wizard.getErrorNotifications());
        assertEquals(1, wizard.getDownloads().size());
        return wizard.getDownloads().get(0);
    }

    @Test
    void downloadsTheTemplateOfTheEntryLayout() throws Exception {
        try (XSSFWorkbook wb = read(downloadTemplate())) {
            XSSFSheet sheet = wb.getSheet("Staff");
            // Row 0 holds the bill's name and key; row 1 holds the entry's name and key.
            assertEquals("Demo bill # demo_bill", texts(sheet, 0).get(0));
            assertEquals("Staff#entryentity", texts(sheet, 1).get(0));
            assertEquals(List.of("entryentity_id", "textfield", "job", "hsasemployee", "createorg", "skills", "level",
                    "startdate", "salary", "fulltime"), texts(sheet, 3));
            assertEquals(List.of("内码", "*Remark", "Job", "*Employee", "Create org", "Skills", "Level", "Start date",
                    "Salary", "Full time"), texts(sheet, 4));
            short red = IndexedColors.RED.getIndex();
            // The required Remark title is in red and the Job title is not.
            assertEquals(red, wb.getFontAt(sheet.getRow(4).getCell(1).getCellStyle().getFontIndex()).getColor());
            assertTrue(red != wb.getFontAt(sheet.getRow(4).getCell(2).getCellStyle().getFontIndex()).getColor());
            // The id title carries a comment that begins with a numbered note about the id column.
            assertTrue(sheet.getCellComment(new CellAddress(4, 0)).getString().getString().startsWith("1.内码"));
            // getLastRowNum is zero-based, so 5 means rows 0 to 4: titles only.
            assertEquals(5, sheet.getLastRowNum() + 1, "no data rows in a template");

            XSSFSheet dropdowns = wb.getSheet("StaffDDM");
            assertTrue(wb.isSheetHidden(wb.getSheetIndex(dropdowns)));
            // Dropdown columns share the template's indexes: 2 Job, 3 Employee, 6 Level, 9 Full
            // time.
            assertEquals(List.of("J01##Engineer", "J02##Accountant", "J03##Manager"), CurrentLayoutSupport.columnValues(dropdowns, 2, 0));
            assertEquals(List.of("E001##Alice", "E002##Bob", "E003##Carol", "E004##Dave"), CurrentLayoutSupport.columnValues(dropdowns, 3, 0));
            assertEquals(List.of("Junior", "Senior"), CurrentLayoutSupport.columnValues(dropdowns, 6, 0));
            assertEquals(List.of("是", "否"), CurrentLayoutSupport.columnValues(dropdowns, 9, 0));
            // The validation on column 6 (G) points at G1:G2 of the hidden sheet, the two level
            // options.
            DataValidation level = sheet.getDataValidations().stream()
                    .filter(v -> v.getRegions().getCellRangeAddress(0).getFirstColumn() == 6).findFirst().orElseThrow();
            assertEquals("StaffDDM!$G$1:$G$2", level.getValidationConstraint().getFormula1());
            // Skills, at column 5, holds several values and gets no list.
            assertTrue(sheet.getDataValidations().stream().noneMatch(v -> v.getRegions().getCellRangeAddress(0).getFirstColumn() == 5),
                    "multi base data gets no single-value list");
        }
    }

    @Test
    void dropdownListsStartBelowTheTitles() throws Exception {
        try (XSSFWorkbook wb = read(downloadTemplate())) {
            // Every list starts at sheet row 6, the first data row, and ends at 10001, covering
            // 9996 rows. They cover Job, Employee, Create org, Level and Full time.
            List<String> ranges = wb.getSheet("Staff").getDataValidations().stream()
                    .map(v -> v.getRegions().getCellRangeAddress(0).formatAsString()).sorted().toList();
            assertEquals(List.of("C6:C10001", "D6:D10001", "E6:E10001", "G6:G10001", "J6:J10001"), ranges);
        }
    }

    @Test
    void titlesFollowTheSignedInUsersSavedLayout() throws Exception {
        // A group of two columns gives a second title row; columns left out of the layout are not in the file.
        CurrentLayoutSupport.saveLayout(new JSONArray(List.of(column("level"),
                column("work", column("startdate"), column("salary")), column("textfield"))));
        try (XSSFWorkbook wb = read(downloadTemplate())) {
            XSSFSheet sheet = wb.getSheetAt(0);
            // The id column always comes first, then the leaf keys in layout order.
            assertEquals(List.of("entryentity_id", "level", "startdate", "salary", "textfield"), texts(sheet, 3));
            // The group title "work" spans C and D, so D is empty in the upper title row.
            assertEquals(List.of("内码", "Level", "work", "", "*Remark"), texts(sheet, 4));
            // merged title cells repeat their text in the last row of the merge
            assertEquals(List.of("内码", "Level", "Start date", "Salary", "*Remark"), texts(sheet, 5));
            List<String> merged = sheet.getMergedRegions().stream().map(CellRangeAddress::formatAsString).sorted().toList();
            // Each ungrouped column merges down both title rows, and the group merges across its
            // two columns.
            assertEquals(List.of("A5:A6", "B5:B6", "C5:D5", "E5:E6"), merged);
        }

        // The layout is the signed-in user's: a user who saved none gets only the id column.
        UserConfigServiceHelper.saveSetting(1002L, DemoHost.BILL, null);
        DemoHost.signIn(1002L);
        try (XSSFWorkbook wb = read(downloadTemplate())) {
            assertEquals(List.of("entryentity_id"), texts(wb.getSheetAt(0), 3));
        } finally {
            // Signs the demo user back in even if the read fails.
            DemoHost.signIn(DemoHost.USER);
        }
    }

    @Test
    void refusesLayoutsDeeperThanThreeLevels() {
        // Four levels: a holds b, b holds c, and c holds textfield.
        CurrentLayoutSupport.saveLayout(new JSONArray(List.of(
                column("a", column("b", column("c", column("textfield")))))));
        FormView wizard = DemoHost.openWizard(bill);
        wizard.click("btndowntpl");
        // The wizard closes without a download and the bill shows a tip that headers deeper than
        // three levels are not supported.
        assertTrue(wizard.isClosed());
        assertEquals(List.of(), wizard.getDownloads());
        assertEquals(List.of("系统不支持三级以上表头导入导出。"), bill.getTipNotifications());

        // The export dialog also closes at once, adding a second tip on the bill, and no task id
        // is cached.
        FormView dialog = DemoHost.openExportDialog(bill);
        assertTrue(dialog.isClosed());
        assertEquals(2, bill.getTipNotifications().size());
        assertNull(dialog.getPageCache().get("hr_exp_entry_taskId"), "no export was started");
    }

    @Test
    void reportsAnImportActionWithoutEntry() {
        // The wizard is opened directly with form, page, list name and app parameters, but no
        // entry parameter.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_entryimportstart");
        parameter.setServiceAppId("hies");
        parameter.setCustomParam("formId", DemoHost.BILL);
        parameter.setCustomParam("pageId", bill.getPageId());
        parameter.setCustomParam("ListName", "Demo bill");
        parameter.setCustomParam("ServiceAppId", "hies");
        bill.showForm(parameter);
        FormView wizard = bill.findChild("hies_entryimportstart");
        wizard.click("btndowntpl");
        // The template click gives an error asking for the operation parameters to be configured
        // first, gives no download, and leaves the wizard open.
        assertEquals(List.of("请先配置操作参数。"), wizard.getErrorNotifications());
        assertEquals(List.of(), wizard.getDownloads());
        assertFalse(wizard.isClosed());
    }
}
