package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * Issue 5's walk: one configured import template for the demo bill's entry, then the user picks it and downloads
 * its workbook (J2), downloads its attached file (J11), sees the list's derived columns (J14), imports the filled
 * workbook through it (J5), exports the entry through it (J9), and does J2, J3 and J5 again once the template carries a
 * description sheet; a user without the permission and outside the
 * template's scope, and a disabled template, are refused. The template is deleted at the end.
 */
public class TemplateWalk {

    public static final String TPL_NUMBER = "DEMO-TPL-01";
    public static final String ATTACHMENT = "Filling guide.txt";
    /** Demo user 1002: main org Branch one, outside the template's scope, no import permission. */
    public static final long GUEST = 1002L;

    public static void run(FormView bill) {
        // Wraps checked workbook and stream exceptions so run needs no throws clause.
        try {
            walk(bill);
        } catch (Exception e) {
            throw new IllegalStateException("Template walk failed", e);
        }
    }

    static void walk(FormView bill) throws Exception {
        DynamicObject tpl = storeTemplate(true);
        System.out.println("Template " + TPL_NUMBER + " stored for " + DemoHost.BILL + "." + DemoHost.ENTRY
                + ": unique field textfield, scope Head office, attachment \"" + ATTACHMENT + "\"");

        // J2 + J11 + J14: the wizard's download button opens the template picker list.
        FormView wizard = DemoHost.openWizard(bill);
        wizard.click("btndowntpl");
        ListView picker = (ListView) wizard.findChild("hies_entrytplselect");
        for (DynamicObject row : picker.getRows()) {
            System.out.println("Template picker row: " + row.getString("number") + " | entry " + row.get("entrytype")
                    + " | import type " + row.get("importtype") + " | applies to " + row.get("description")
                    + " | preselected " + picker.getSelectedRows().size());
        }
        // The attachment is downloaded first, so it is the first download. The template workbook,
        // added by OK below, is the last.
        picker.invokeOperation("donothing_downattach");
        String attachUrl = picker.getDownloads().isEmpty() ? null : picker.getDownloads().get(0);
        System.out.println("Attachment downloaded: " + attachUrl + " (\"" + readText(attachUrl) + "\")");
        picker.click("btnok");
        String tplUrl = picker.getDownloads().get(picker.getDownloads().size() - 1);
        List<List<String>> tplRows = sheetRows(tplUrl, 0);
        System.out.println("Template workbook downloaded: " + tplUrl);
        // Fixed layout of the template workbook: keys on row 3, titles on row 4, data from row 5.
        // fillWorkbook and the export check below rely on the same rows.
        System.out.println("  rows: " + tplRows.get(0) + " " + tplRows.get(1) + " keys " + tplRows.get(3) + " titles " + tplRows.get(4)
                + "; dropdown sheet rows " + sheetRows(tplUrl, 1));

        // J5: the user fills the workbook and imports it through the template.
        String filled = fillWorkbook(tplUrl, new Object[][]{
            {"second", "J03", "E002", "8100.00", "2023-06-01"},
            {"new hire", "J01", "E004", "5200.00", "2024-09-01"},
        });
        FormView importWizard = DemoHost.openWizard(bill);
        upload(importWizard, filled, "staff-filled.xlsx");
        // Read before the start click, so the print shows the state after upload and after import.
        String uploaded = importWizard.getPageCache().get("currentStatus");
        importWizard.click("btnstart");
        importWizard.runProgress("progressbarap", 60000L);
        System.out.println("Filled workbook (rows \"second\" to update, \"new hire\" to add) uploaded: " + uploaded + ", imported: "
                + importWizard.getPageCache().get("currentStatus") + messages(importWizard) + "; the entry now:");
        printEntry(bill);

        // J9: the export dialog offers the template; the user confirms it and the rows are exported through it.
        FormView export = DemoHost.openExportDialog(bill);
        ListView exptPicker = (ListView) export.findChild("hies_entrytplexptselect");
        exptPicker.click("btnok");
        export.runProgress("progressbarap", 60000L);
        String exportUrl = export.getDownloads().isEmpty() ? null : export.getDownloads().get(0);
        System.out.println("Exported through the template: " + exportUrl + messages(export));
        if (exportUrl != null) {
            List<List<String>> rows = sheetRows(exportUrl, 0);
            // Skips the five header rows. Fewer than five rows would throw here.
            System.out.println("  data rows: " + rows.subList(5, rows.size()));
        }

        // J2 + J3 + J5 with a description sheet attached to the template: its workbook starts with that sheet.
        AttachmentServiceHelper.saveAttachment("hies_entry_tpl", tpl.getPkValue(), "attpanelapdescsheet", "instructions.xlsx",
                new ByteArrayInputStream(instructions("How to fill the staff import", "One staff member per row on the Staff sheet.",
                        "Job and Employee are given by number.")));
        FormView descWizard = DemoHost.openWizard(bill);
        descWizard.click("btndowntpl");
        ListView descPicker = (ListView) descWizard.findChild("hies_entrytplselect");
        descPicker.click("btnok");
        String descUrl = ImportWalk.lastDownload(descPicker);
        upload(descWizard, fillWorkbook(descUrl, 1, new Object[][]{{"described", "J02", "E003", "4500.00", "2024-10-01"}}), "described.xlsx");
        String descUploaded = descWizard.getPageCache().get("currentStatus");
        descWizard.click("btnstart");
        descWizard.runProgress("progressbarap", 60000L);
        System.out.println("Template with a description sheet: workbook sheets " + PluginWalk.sheetNames(PluginWalk.fileBytes(descUrl))
                + ", filled and uploaded: " + descUploaded + messages(descWizard) + ", imported: " + descWizard.getPageCache().get("currentStatus")
                + ", " + ImportWalk.label(descWizard, "lblsuccesscount2") + " row added");

        // Refusals: a user without the import permission, outside the template's scope; a disabled template.
        DemoHost.signIn(GUEST);
        FormView guestWizard = DemoHost.openWizard(bill);
        guestWizard.click("btndowntpl");
        ListView guestPicker = (ListView) guestWizard.findChild("hies_entrytplselect");
        guestPicker.click("btnok");
        FormView guestImport = DemoHost.openWizard(bill);
        upload(guestImport, filled, "staff-filled.xlsx");
        System.out.println("User " + GUEST + " (branch, no permission): picker lists " + guestPicker.getRows().size()
                + " templates, OK gives" + messages(guestPicker) + "; uploading the workbook gives" + messages(guestImport));
        // Signed back in as the demo user before the template is disabled and deleted.
        DemoHost.signIn(DemoHost.USER);

        // Reloaded from storage so the save works on the stored template, not the instance
        // returned by storeTemplate.
        tpl = DataStore.loadByPks("hies_entry_tpl", tpl.getPkValue())[0];
        tpl.set("enable", "0");
        DataStore.save(tpl);
        FormView disabledImport = DemoHost.openWizard(bill);
        upload(disabledImport, filled, "staff-filled.xlsx");
        System.out.println("Template disabled, uploading the workbook gives" + messages(disabledImport));
        DataStore.delete("hies_entry_tpl", tpl.getPkValue());
    }

    /**
     * Stores the demo template as the template bill saves it: the entry node and its field rows in the field tree,
     * the unique field, the org apply scope (Head office) and one attachment.
     */
    public static DynamicObject storeTemplate(boolean enabled) {
        DynamicObject tpl = buildTemplate(TPL_NUMBER);
        // The enable flag is a string, "1" or "0", as the template bill stores it.
        tpl.set("enable", enabled ? "1" : "0");
        DataStore.save(tpl);
        AttachmentServiceHelper.saveAttachment("hies_entry_tpl", tpl.getPkValue(), "attachmentpanelap", ATTACHMENT,
                new ByteArrayInputStream("Remark identifies the row; Level and Full time are filled in for you.".getBytes(StandardCharsets.UTF_8)));
        return tpl;
    }

    /** The demo template, not yet saved, under the given number. */
    public static DynamicObject buildTemplate(String number) {
        DynamicObject tpl = EntityMetadataCache.getDataEntityType("hies_entry_tpl").createInstance();
        tpl.set("number", number);
        tpl.set("name", "Staff import");
        tpl.set("enable", "1");
        tpl.set("entity", DataStore.loadByPks("bos_entityobject", DemoHost.BILL)[0]);
        tpl.set("entrytype", DemoHost.ENTRY);
        tpl.set("tmpltype", "IMPT");
        tpl.set("importtype", "updateandnew");
        tpl.set("mainentityuniqueval", "textfield");
        tpl.set("instruction", "Fill one staff member per row; rows are matched on Remark.");
        tpl.set("allocationpolicy", "1");
        tpl.set("applyscope", "org");
        DynamicObject org = tpl.getDynamicObjectCollection("orglist").addNew();
        org.set("org", DataStore.loadByPks("bos_org", 100001L)[0]);
        org.set("isincludesuborg", false);

        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // The entry node is the tree root, with pid 0. Every field row below takes its id as pid.
        long entryNode = DataStore.newId();
        DynamicObject node = tree.addNew();
        node.set("id", entryNode);
        node.set("pid", 0L);
        node.set("childentity", DemoHost.BILL);
        node.set("tplentityname", "Staff");
        node.set("fieldnumber", DemoHost.ENTRY);
        node.set("isfield", false);
        node.set("ischecked", true);
        node.set("isimport", true);
        // Each row is a field of the entry. Level and Full time are not imported and get their
        // values from the default column, as the attachment text says.
        node.set("issheet", "");
        //          key, name, import, must fill, imptattr, default value
        Object[][] fields = {
            {"textfield", "Remark*", true, true, "", ""},
            {"job", "Job", true, false, "number", ""},
            {"hsasemployee", "Employee*", true, true, "number", ""},
            {"salary", "Salary", true, false, "", ""},
            {"startdate", "Start date", true, false, "", ""},
            {"level", "Level", false, false, "", "2"},
            {"fulltime", "Full time", false, false, "", "$dynamicFlag_$salary$ >= 6000"},
        };
        for (Object[] f : fields) {
            DynamicObject row = tree.addNew();
            row.set("id", DataStore.newId());
            row.set("pid", entryNode);
            row.set("childentity", DemoHost.BILL);
            row.set("fieldnumber", f[0]);
            row.set("fieldname", f[1]);
            row.set("isfield", true);
            row.set("ischecked", true);
            row.set("isimport", f[2]);
            row.set("ismustinput", f[3]);
            row.set("imptattr", f[4]);
            row.set("defvalprop", f[5]);
            row.set("issheet", "");
        }
        return tpl;
    }

    /** The workbook with the data rows written below its title row (columns matched on the key row). */
    public static String fillWorkbook(String url, Object[][] rows) throws Exception {
        return fillWorkbook(url, 0, rows);
    }

    /** As above, on the data sheet at the given index (after the description sheets of the template). */
    public static String fillWorkbook(String url, int sheetIndex, Object[][] rows) throws Exception {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(sheetIndex);
            // Row 3 holds the field keys. Columns are matched on these keys, not on their
            // position.
            Row keys = sheet.getRow(3);
            String[] order = {"textfield", "job", "hsasemployee", "salary", "startdate"};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(5 + i);
                for (Cell key : keys) {
                    String k = key.getStringCellValue();
                    for (int j = 0; j < order.length; j++) {
                        // A key like "job.number" matches "job", so reference fields are filled by
                        // number. Every key column that matches gets the value.
                        if (k.equals(order[j]) || k.startsWith(order[j] + ".")) {
                            row.createCell(key.getColumnIndex()).setCellValue(String.valueOf(rows[i][j]));
                        }
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("filled.xlsx",
                    new ByteArrayInputStream(out.toByteArray()), 600);
        }
    }

    /** A description workbook: one sheet "Instructions" with a line of text per row. */
    public static byte[] instructions(String... lines) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("Instructions");
            for (int i = 0; i < lines.length; i++) {
                sheet.createRow(i).createCell(0).setCellValue(lines[i]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** Driver: the file arrives at the wizard's upload control as the browser sends it (url, name, size). */
    public static void upload(FormView wizard, String url, String name) throws Exception {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("url", url);
        file.put("name", name);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            // The size is the whole file read into memory, as the upload control reports it.
            file.put("size", in.readAllBytes().length);
        }
        wizard.upload("fileupload", file);
    }

    /** The cells of every row of one sheet of the workbook, as shown. */
    public static List<List<String>> sheetRows(String url, int sheetIndex) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Row row : wb.getSheetAt(sheetIndex)) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    cells.add(formatter.formatCellValue(cell));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    static String readText(String url) throws Exception {
        if (url == null) {
            return "";
        }
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String messages(FormView view) {
        List<String> all = new ArrayList<>();
        for (String message : view.getMessages()) {
            // Line breaks and the whitespace around them become one space, so "a \n  b" prints as
            // "a b".
            all.add(message.trim().replaceAll("\\s*\\n\\s*", " "));
        }
        all.addAll(view.getErrorNotifications());
        all.addAll(view.getTipNotifications());
        // A leading space lets callers append the result right after their text. No messages gives
        // "".
        return all.isEmpty() ? "" : " " + all;
    }

    static void printEntry(FormView bill) {
        for (DynamicObject row : bill.getModel().getEntryEntity(DemoHost.ENTRY)) {
            DynamicObject job = row.getDynamicObject("job");
            DynamicObject emp = row.getDynamicObject("hsasemployee");
            // java.sql.Date prints only the day, for example 2024-09-01.
            System.out.println("  entry row: " + row.get("textfield") + " | job " + (job == null ? "" : job.getString("number"))
                    + " | employee " + (emp == null ? "" : emp.getString("number")) + " | level " + row.get("level")
                    + " | start " + (row.getDate("startdate") == null ? "" : new java.sql.Date(row.getDate("startdate").getTime())) + " | salary " + row.get("salary") + " | full time " + row.get("fulltime"));
        }
    }
}
