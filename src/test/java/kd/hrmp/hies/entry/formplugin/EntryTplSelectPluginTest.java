/*
 * Exercises the template picker that the import wizard opens on btndowntpl, and the generator of
 * configured-template workbooks. Templates are written straight into DataStore with the scope,
 * entry, enable and type values each case needs. The tests then check the picker's rows,
 * preselection, notifications and downloads. Downloaded workbooks are parsed with POI and compared
 * cell by cell as displayed text through the static text and cells helpers, which the export
 * picker tests reuse.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.TemplateWalk;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hrmp.hies.entry.business.template.EntryExcelCfgTplGenerator;

/** J2 (pick a configured template, download its workbook) and J11 (download a template's attachment). */
class EntryTplSelectPluginTest {

    private FormView bill;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        bill = DemoHost.openDemo();
    }

    /**
     * A new wizard is opened on each call, so the picker reflects the store as it stands at that
     * moment.
     */
    private ListView openPicker() {
        FormView wizard = DemoHost.openWizard(bill);
        wizard.click("btndowntpl");
        return (ListView) wizard.findChild("hies_entrytplselect");
    }

    /**
     * Writes policy, entry and enable as given on top of buildTemplate's record; all other fields
     * keep the values buildTemplate set.
     */
    private static DynamicObject store(String number, String policy, String entry, String enable) {
        DynamicObject tpl = TemplateWalk.buildTemplate(number);
        tpl.set("allocationpolicy", policy);
        tpl.set("entrytype", entry);
        tpl.set("enable", enable);
        DataStore.save(tpl);
        return tpl;
    }

    private static List<String> numbers(ListView list) {
        List<String> result = new ArrayList<>();
        list.getRows().forEach(row -> result.add(row.getString("number")));
        return result;
    }

    @Test
    void downloadsTheChosenTemplatesWorkbook() throws Exception {
        TemplateWalk.storeTemplate(true);
        ListView picker = openPicker();
        // Only one template is listed, so it is preselected and btnok can download at once.
        assertEquals(1, picker.getSelectedRows().size());
        picker.click("btnok");

        assertTrue(picker.isClosed());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(picker.getDownloads().get(0));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // Header layout: row 0 holds the template name, '#', number and import type; row 1 the
            // entry; row 2 the description; row 3 the field keys; row 4 the titles.
            assertEquals("Staff import # DEMO-TPL-01", text(sheet, 0, 0));
            assertEquals("Update and add", text(sheet, 0, 1));
            assertEquals("Staff # entryentity", text(sheet, 1, 0));
            assertEquals("Fill one staff member per row; rows are matched on Remark.", text(sheet, 2, 0));
            assertEquals(List.of("textfield", "job.number", "job.name", "hsasemployee.number", "hsasemployee.name", "salary", "startdate"),
                    cells(sheet.getRow(3)));
            List<String> titles = cells(sheet.getRow(4));
            // A leading * marks a required column: Remark and employee number carry it, employee
            // name does not.
            assertEquals("*Remark", titles.get(0));
            assertTrue(titles.get(3).startsWith("*") && !titles.get(4).startsWith("*"), titles.toString());
            assertFalse(titles.contains("Level") || titles.contains("Full time"), "fields not imported get no column");
            // A list validation whose formula refers to the hidden dropdown sheet is recognised by
            // DDM in the formula text.
            assertTrue(sheet.getDataValidations().stream().anyMatch(v -> v.getValidationConstraint().getFormula1().contains("DDM")),
                    "base data columns offer the values of the hidden sheet");
            Sheet dropdown = wb.getSheetAt(1);
            assertTrue(wb.isSheetHidden(1));
            // The hidden sheet's first row holds the base data values in column order: job number,
            // job name, employee number, employee name.
            assertEquals(List.of("J01", "Engineer", "E001", "Alice"), cells(dropdown.getRow(0)));
        }
    }

    @Test
    void listsOnlyEnabledTemplatesOfTheEntryInTheUsersScopeAndChecksThePermission() {
        // T2 is disabled and T3 belongs to another entry, so only T4 and T1 are listed, in that
        // order.
        store("T1", "1", DemoHost.ENTRY, "1");
        store("T2", "1", DemoHost.ENTRY, "0");
        store("T3", "0", "otherentry", "1");
        store("T4", "0", DemoHost.ENTRY, "1");

        ListView picker = openPicker();
        assertEquals(List.of("T4", "T1"), numbers(picker));
        assertEquals(0, picker.getSelectedRows().size(), "two rows: nothing preselected");
        picker.click("btnok");
        assertEquals(List.of("请先选择模板。"), picker.getTipNotifications());
        assertTrue(picker.getDownloads().isEmpty());

        // The guest still sees T4 and gets it preselected, but btnok is refused with a permission
        // error, nothing is downloaded and the picker stays open.
        DemoHost.signIn(TemplateWalk.GUEST);
        ListView guestPicker = openPicker();
        assertEquals(List.of("T4"), numbers(guestPicker), "the guest's org is outside T1's scope");
        assertEquals(1, guestPicker.getSelectedRows().size());
        guestPicker.click("btnok");
        assertEquals(List.of("无导入权限，如需导入，请联系管理员。"), guestPicker.getErrorNotifications());
        assertTrue(guestPicker.getDownloads().isEmpty());
        assertFalse(guestPicker.isClosed());
    }

    @Test
    void exportTemplatesAreNotOfferedForImport() {
        DynamicObject expt = TemplateWalk.buildTemplate("E1");
        expt.set("tmpltype", "EXPT");
        DataStore.save(expt);
        FormView wizard = DemoHost.openWizard(bill);
        wizard.click("btndowntpl");
        // With only an export template stored, no picker opens and btndowntpl downloads the
        // current layout directly from the wizard.
        assertNull(wizard.findChild("hies_entrytplselect"), "only an export template: no picker");
        assertEquals(1, wizard.getDownloads().size(), "the current layout's template is downloaded");

        store("T1", "1", DemoHost.ENTRY, "1");
        assertEquals(List.of("T1"), numbers(openPicker()));
    }

    @Test
    void downloadsTheFirstAttachmentAndHidesTheLinkWithoutOne() throws Exception {
        DynamicObject tpl = TemplateWalk.storeTemplate(true);
        // Saved beside the attachment that storeTemplate(true) already made; the download must be
        // that first attachment, whose text starts with "Remark identifies the row", never
        // second.txt.
        AttachmentServiceHelper.saveAttachment("hies_entry_tpl", tpl.getPkValue(), "attachmentpanelap", "second.txt",
                new ByteArrayInputStream("second".getBytes(StandardCharsets.UTF_8)));
        store("A0", "0", DemoHost.ENTRY, "1");

        ListView picker = openPicker();
        assertEquals(List.of("DEMO-TPL-01", "A0"), numbers(picker));
        // DEMO-TPL-01 has attachments, so all its links show; A0 has none, so its links are
        // hidden.
        assertTrue(visibleLinks(picker, 0));
        assertFalse(visibleLinks(picker, 1));

        picker.select(0);
        picker.invokeOperation("donothing_downattach");
        assertEquals(1, picker.getDownloads().size());
        String url = picker.getDownloads().get(0);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("Remark identifies the row"));
        }

        picker.select(1);
        picker.invokeOperation("donothing_downattach");
        // The count stays at 1 because the list still holds only the first download.
        assertEquals(1, picker.getDownloads().size(), "no attachment: nothing downloaded");
    }

    @Test
    void theParentIdColumnOfATreeEntryIsKeyedWithAnUnderscore() throws Exception {
        DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        entity.set("id", "test_treebill");
        entity.set("number", "test_treebill");
        DataStore.save(entity);
        DynamicObject tpl = TemplateWalk.buildTemplate("TREE");
        tpl.set("entity", entity);
        tpl.set("entrytype", "treeentry");
        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // Keeps only the root node (pid 0) of the field tree and renames it to the tree entry; the
        // two rows added below become its imported children.
        tree.removeIf(row -> row.getLong("pid") != 0L);
        tree.get(0).set("fieldnumber", "treeentry");
        for (String key : new String[]{"textfield", "treeentry.pid"}) {
            DynamicObject row = tree.addNew();
            row.set("pid", tree.get(0).getLong("id"));
            row.set("fieldnumber", key);
            row.set("isimport", true);
        }
        // The generator is called directly with an empty map; its key row must write treeentry.pid
        // as treeentry_pid, while textfield keeps its name.
        try (SXSSFWorkbook wb = EntryExcelCfgTplGenerator.getSXSSFWorkbook(tpl, new HashMap<>())) {
            assertEquals(List.of("textfield", "treeentry_pid"), cells(wb.getSheetAt(0).getRow(3)));
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean visibleLinks(ListView list, int row) {
        Map<String, Object> cells = list.getShownRows().get(row);
        // allMatch is also true for an empty link list, so a row with no links counts as visible.
        return ((List<OperationColItem>) cells.get("listoperationcolumnap")).stream().allMatch(OperationColItem::isVisible);
    }

    static String text(Sheet sheet, int row, int col) {
        // DataFormatter returns the text a spreadsheet shows, so numbers and dates compare as
        // formatted strings; the row must exist, since getRow returns null for an absent one.
        return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(col));
    }

    static List<String> cells(Row row) {
        List<String> values = new ArrayList<>();
        // A POI row iterates only the cells that exist, so removed or never-written cells leave no
        // gap in the list.
        for (Cell cell : row) {
            values.add(new DataFormatter().formatCellValue(cell));
        }
        return values;
    }
}
