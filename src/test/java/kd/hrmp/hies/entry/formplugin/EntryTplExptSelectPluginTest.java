/*
 * Covers the demo bill's export dialog once configured templates exist. A picker list of import
 * templates then appears inside the dialog, and the chosen template's key is stored in the
 * dialog's page cache. A progress run writes the workbook to the temp file cache, and the tests
 * read it back with POI using the cell helpers of EntryTplSelectPluginTest.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.TemplateWalk;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** J9: export the entry's rows through a configured template picked in the export dialog. */
class EntryTplExptSelectPluginTest {

    private FormView bill;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        bill = DemoHost.openDemo();
    }

    @Test
    void exportsTheEntryThroughTheChosenTemplate() throws Exception {
        DynamicObject tpl = TemplateWalk.storeTemplate(true);
        FormView export = DemoHost.openExportDialog(bill);
        ListView picker = (ListView) export.findChild("hies_entrytplexptselect");
        // The export picker shows no operation column, unlike the import picker, whose rows carry
        // attachment links.
        assertFalse(picker.getColumns().stream().anyMatch(c -> "listoperationcolumnap".equals(c.getListFieldKey())));
        // With a single stored template that row is preselected, so btnok needs no select call.
        assertEquals(1, picker.getSelectedRows().size());
        picker.click("btnok");
        assertTrue(picker.isClosed());
        // The choice is stored as the template key's text in tplpkid before the export runs.
        assertEquals(String.valueOf(tpl.getPkValue()), export.getPageCache().get("tplpkid"));
        assertTrue(export.runProgress("progressbarap", 30000L));

        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(export.getDownloads().get(0));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // Rows 0 to 4 are the template header, so the bill's three rows land at indexes 5 to
            // 7; the salary cell reads as formatted text, 5,000.50.
            assertEquals("Staff import # DEMO-TPL-01", EntryTplSelectPluginTest.text(sheet, 0, 0));
            assertEquals(List.of("first", "J01", "Engineer", "E001", "Alice", "5,000.50", "2024-01-15"),
                    EntryTplSelectPluginTest.cells(sheet.getRow(5)));
            assertEquals("third", EntryTplSelectPluginTest.text(sheet, 7, 0));
            assertNull(sheet.getRow(8), "three bill rows, three data rows");
        }
    }

    @Test
    void exportTemplatesAreNotOfferedAndAloneLeaveTheCurrentLayout() throws Exception {
        DynamicObject expt = TemplateWalk.buildTemplate("E1");
        // EXPT marks an export template, and the picker must not list it.
        expt.set("tmpltype", "EXPT");
        DataStore.save(expt);
        FormView export = DemoHost.openExportDialog(bill);
        assertNull(export.findChild("hies_entrytplexptselect"), "only an export template: no picker");
        assertTrue(export.runProgress("progressbarap", 30000L));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(export.getDownloads().get(0));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            // With no picker, the export writes the bill's own layout, whose A1 names demo_bill
            // instead of a template number.
            assertEquals("Demo bill # demo_bill", EntryTplSelectPluginTest.text(wb.getSheetAt(0), 0, 0));
        }

        TemplateWalk.storeTemplate(true);
        ListView picker = (ListView) DemoHost.openExportDialog(bill).findChild("hies_entrytplexptselect");
        // Once an import template is stored, the picker appears and lists only that template,
        // never E1.
        assertEquals(List.of(TemplateWalk.TPL_NUMBER), picker.getRows().stream().map(row -> row.getString("number")).toList());
    }

    @Test
    void needsAChoiceAndClosesTheDialogWhenThePickerIsClosedWithout() {
        TemplateWalk.storeTemplate(true);
        DynamicObject other = TemplateWalk.buildTemplate("DEMO-TPL-02");
        // A second visible template gives two rows, so nothing is preselected and btnok has no
        // choice to use.
        other.set("allocationpolicy", "0");
        DataStore.save(other);
        FormView export = DemoHost.openExportDialog(bill);
        ListView picker = (ListView) export.findChild("hies_entrytplexptselect");
        assertEquals(0, picker.getSelectedRows().size());
        picker.click("btnok");
        assertEquals(List.of("请先选择模板。"), picker.getTipNotifications());
        assertFalse(picker.isClosed());

        // Closing the picker without a choice also closes the whole export dialog, and nothing is
        // downloaded.
        picker.close();
        assertTrue(export.isClosed());
        assertTrue(export.getDownloads().isEmpty());
    }
}
