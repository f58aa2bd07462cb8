/*
 * Drives the import wizard opened from the demo bill through its upload step. Each upload is built
 * from the current-layout template that the wizard downloads during setup. Each test edits that
 * workbook with POI and uploads it, then reads the wizard's messages, page-cache status, model
 * values and control visibility. A check that passes leaves the wizard in "upload"; a refused one
 * sends it back to "init". The configured-template cases fetch their workbook through the template
 * picker first, and one of them runs the import to the end and checks the bill's entry rows.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.ImportWalk;
import example.PluginWalk;
import example.TemplateWalk;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.AttachmentServiceHelper;

/** J3: the wizard's upload of a filled current-layout workbook and its template check. */
class EntryImportUploadTest {

    /**
     * One data row that passes the template check. Base data cells join a number and a name with
     * "##", matching the number and name columns of the layout.
     */
    private static final String[] GOOD_ROW = {null, "new", "J01##Engineer", "E001##Alice", null, null, "Junior", "2021-05-05", "1", "是"};

    private FormView bill;
    private FormView wizard;
    private byte[] template;

    @BeforeEach
    void openWizard() {
        // Templates and attachments stored by an earlier test would change what the wizard offers,
        // so the store is emptied before the bill opens.
        DataStore.clear();
        bill = DemoHost.openDemo();
        wizard = DemoHost.openWizard(bill);
        // The upload workbooks in every test are derived from these bytes, which the edit helpers
        // never modify.
        template = ImportWalk.downloadTemplate(wizard);
    }

    @Test
    void filledTemplateUploadReadiesTheWizardWithRowTotalAndSheet() throws IOException {
        // Three copies of the good row; the row total below counts only data rows, never the
        // header rows, so it comes to 3.
        ImportWalk.upload(wizard, "staff.xlsx", ImportWalk.fillTemplate(template, new String[][]{GOOD_ROW, GOOD_ROW, GOOD_ROW}));

        assertEquals(List.of(), wizard.getMessages());
        // A passed check puts the status at "upload", shows the start button and hides the
        // uploader, which is the opposite of the refused state checked in the next test.
        assertEquals("upload", wizard.getPageCache().get("currentStatus"));
        assertEquals(3, wizard.getModel().getValue("totalrow"));
        // effectSheetNames holds a JSON array of the sheets that carry data; here that is only the
        // Staff sheet.
        assertEquals("[\"Staff\"]", wizard.getPageCache().get("effectSheetNames"));
        assertTrue(wizard.getControl("btnstart").isVisible());
        assertFalse(wizard.getControl("flefleupload").isVisible());
        assertEquals("staff.xlsx", ImportWalk.label(wizard, "lblfilename1"));
        // the file the import will read is the uploaded one, kept by the file service
        String serverUrl = (String) wizard.getModel().getValue("serverUrl");
        assertTrue(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(serverUrl).readAllBytes().length > 0);
    }

    @Test
    void failedCheckShowsTheValidatorsMessageAndGoesBackToTheFirstState() {
        // Maps each expected validator text to a workbook that should trigger it, and every case
        // goes through the same refusal assertions in the loop.
        Map<String, byte[]> files = new HashMap<>();
        // with no matching entry, its id column is not allowed either
        files.put("工作表“Staff”第2行：模板中的分录otherentry与当前页面的分录不一致。\n工作表“Staff”第4行：模板中的字段列entryentity_id不允许导入。",
            edit(ImportWalk.fillTemplate(template, new String[][]{GOOD_ROW}), s -> replace(s.getRow(1), 0, "Other#otherentry")));
        files.put("工作表“Staff”第4行：模板缺少必录字段列：hsasemployee（Employee）。",
            edit(ImportWalk.fillTemplate(template, new String[][]{GOOD_ROW}), s -> {
                // Cell 3 is dropped from both the field-key row (index 3) and the title row (index
                // 4), which removes the employee column; the message cites sheet row 4, which is
                // index 3 plus one.
                s.getRow(3).removeCell(s.getRow(3).getCell(3));
                s.getRow(4).removeCell(s.getRow(4).getCell(3));
            }));
        // The unedited template has header rows but no data rows, so the check refuses it as
        // having nothing to import.
        files.put("文件中没有可导入的数据。", template);
        // Cell A1 names the data entity after the '#'; other_bill has no template defined, so the
        // check refuses it.
        files.put("模板中数据实体other_bill没有定义导入模板。",
            edit(ImportWalk.fillTemplate(template, new String[][]{GOOD_ROW}), s -> replace(s.getRow(0), 0, "Other bill # other_bill")));

        // HashMap order is unspecified, so each round clears the messages and answers the confirm
        // box, which keeps the rounds independent of each other.
        files.forEach((message, file) -> {
            wizard.getMessages().clear();
            ImportWalk.upload(wizard, "staff.xlsx", file);
            // The validator text arrives wrapped in a fixed heading line and a trailing newline,
            // as one single message.
            assertEquals(List.of("数据模板校验异常。\n" + message + "\n"), wizard.getMessages(), message);
            assertEquals("init", wizard.getPageCache().get("currentStatus"), message);
            assertEquals("", wizard.getModel().getValue("serverUrl"), message);
            assertTrue(wizard.getControl("flefleupload").isVisible(), message);
            // Once the confirm box is answered Yes, the attachment panel must be empty, so the
            // next round uploads into a clean panel.
            wizard.answerConfirm(MessageBoxResult.Yes);
            assertTrue(((AttachmentPanel) wizard.getControl("fileupload")).getAttachmentData().isEmpty(), message);
        });
    }

    @Test
    void templateNumberOfTwoTemplatesIsRefusedWithItsOwnMessage() {
        // Two stored templates share the number DUP-TPL, so the number written in A1 is ambiguous
        // and the upload must be refused rather than resolved to either one.
        DataStore.save(TemplateWalk.buildTemplate("DUP-TPL"));
        DataStore.save(TemplateWalk.buildTemplate("DUP-TPL"));
        ImportWalk.upload(wizard, "staff.xlsx",
            edit(ImportWalk.fillTemplate(template, new String[][]{GOOD_ROW}), s -> replace(s.getRow(0), 0, "Staff import # DUP-TPL")));

        String message = wizard.getMessages().toString();
        // Only the fixed fragments around the number are matched, so the assertion holds however
        // the number is quoted inside the text.
        assertTrue(message.contains("上传文件中模板编码") && message.contains("在系统中不唯一无法导入"), message);
        assertEquals("init", wizard.getPageCache().get("currentStatus"));
    }

    @Test
    void configuredTemplateWithADescriptionSheetUploadsAndImports() throws Exception {
        // The instructions workbook saved under attpanelapdescsheet, with 20 lines, is what the
        // downloaded template later carries as its first sheet.
        DynamicObject tpl = PluginWalk.storeTemplate(null);
        AttachmentServiceHelper.saveAttachment("hies_entry_tpl", tpl.getPkValue(), "attpanelapdescsheet", "desc.xlsx",
            new ByteArrayInputStream(TemplateWalk.instructions(java.util.Collections.nCopies(20, "One staff member per row").toArray(new String[0]))));
        wizard.click("btndowntpl");
        ListView picker = (ListView) wizard.findChild("hies_entrytplselect");
        picker.click("btnok");
        byte[] configured = PluginWalk.fileBytes(PluginWalk.lastDownload(picker));
        // Because the description sheet comes first, the data sheet sits at index 1, which is why
        // the edit below targets sheet 1.
        assertEquals(List.of("Instructions", "Staff"), PluginWalk.sheetNames(configured));

        ImportWalk.upload(wizard, "tpl.xlsx", edit(configured, 1, s -> {
            // Adds a single data row at FIRST_DATA_ROW with only column 0 (Remark) and column 1
            // (employee number) filled.
            Row row = s.createRow(ImportWalk.FIRST_DATA_ROW);
            row.createCell(0).setCellValue("described");
            row.createCell(1).setCellValue("E004");
        }));
        // The messages are passed as the failure text, so a refused upload shows its reason.
        assertEquals("upload", wizard.getPageCache().get("currentStatus"), wizard.getMessages().toString());
        ImportWalk.importAndWait(wizard);
        DynamicObjectCollection rows = bill.getModel().getEntryEntity(DemoHost.ENTRY);
        // The demo bill already holds three entry rows, so the imported row is the fourth, at
        // index 3, and E004 resolves to the employee with key 300004.
        assertEquals(List.of(4, "described", 300004L), List.of(rows.size(), rows.get(3).getString("textfield"),
            rows.get(3).getDynamicObject("hsasemployee").getPkValue()));
    }

    @Test
    void configuredTemplateMissingARequiredColumnReportsItOnce() {
        PluginWalk.storeTemplate(null);
        wizard.click("btndowntpl");
        ListView picker = (ListView) wizard.findChild("hies_entrytplselect");
        picker.click("btnok");
        ImportWalk.upload(wizard, "tpl.xlsx", edit(PluginWalk.fileBytes(PluginWalk.lastDownload(picker)), s -> {
            // Cells 1 and 2 are removed from both the key row and the title row; removeCell leaves
            // later cells at their own indexes, without shifting them.
            for (int column = 1; column <= 2; column++) {
                s.getRow(3).removeCell(s.getRow(3).getCell(column));
                s.getRow(4).removeCell(s.getRow(4).getCell(column));
            }
        }));
        // The whole message list is compared as a string, so any second message about the same
        // column fails the test.
        assertEquals("[数据模板校验异常。\n工作表“Staff”第4行：模板缺少必录字段列：hsasemployee.number（Employee）。\n]",
            wizard.getMessages().toString(), "the missing column is not also a column not allowed");
    }

    @Test
    void startWithoutFileAndTooLargeFileAreRefused() {
        // Pressing start before any upload is refused with an error notification, and the status
        // stays "init".
        wizard.click("btnstart");
        assertEquals(List.of("请上传数据文件后操作。"), wizard.getErrorNotifications());
        assertEquals("init", wizard.getPageCache().get("currentStatus"));

        // The upload event is built by hand so that its declared size can be set; the bytes are
        // the small template, so only the declared 10 × 1024 × 1024 = 10485760 bytes can cause the
        // refusal, which shows that exactly 10 MB is already too large.
        Map<String, Object> big = new HashMap<>();
        big.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("big.xlsx", new ByteArrayInputStream(template), 60));
        big.put("name", "big.xlsx");
        big.put("size", 10 * 1024 * 1024);
        wizard.upload("fileupload", big);
        // Index 1, because the notification from pressing start without a file is still at index
        // 0.
        assertEquals("文件big.xlsx上传失败，请选择10MB以下的文件上传。", wizard.getErrorNotifications().get(1));
        assertEquals("", wizard.getModel().getValue("serverUrl"));
        assertEquals("init", wizard.getPageCache().get("currentStatus"));
    }

    /** A header cell typed over by the user (a new cell, as a spreadsheet program writes it). */
    private static void replace(Row row, int column, String value) {
        row.removeCell(row.getCell(column));
        row.createCell(column).setCellValue(value);
    }

    /**
     * Edits sheet 0, the data sheet of the current-layout template.
     */
    private static byte[] edit(byte[] workbook, Consumer<Sheet> change) {
        return edit(workbook, 0, change);
    }

    private static byte[] edit(byte[] workbook, int sheet, Consumer<Sheet> change) {
        // Parses the bytes, applies the change to the chosen sheet and writes out a new workbook;
        // only a ByteArrayInputStream reads the input array, so the shared template can be edited
        // again in later rounds.
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(workbook))) {
            change.accept(wb.getSheetAt(sheet));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Rethrown unchecked so that edit can be called inside map puts and lambdas without
            // checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
