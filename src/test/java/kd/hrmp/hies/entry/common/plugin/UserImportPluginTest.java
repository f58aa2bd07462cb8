/*
 * Exercises the user import plug-in hooks of the entry import wizard from end to end. Each test
 * opens a demo bill and opens the wizard with a comma-separated list of plug-in class names. It
 * then downloads and fills the template, uploads it, runs the import, and checks the wizard's
 * labels, its page cache and the bill's entry rows. Plug-ins write what they see into the static
 * list PluginWalk.EVENTS, which is cleared for every test, so assertions can check which hooks ran
 * and in what order. The nested classes are small plug-ins and validators for the ignore-field,
 * base-data query, validator-registration and template-verdict hooks, and the static helpers read
 * or rewrite workbook bytes with Apache POI.
 */
package kd.hrmp.hies.entry.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import example.DemoHost;
import example.ImportWalk;
import example.PluginWalk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

/** J17, import side: plug-ins named by the import action, the global setting and a template, at work in the wizard. */
class UserImportPluginTest {

    /**
     * Prefix of the demo plug-in class names: appending a simple name such as "UniqueFieldsPlugin"
     * gives the full class name the wizard loads.
     */
    private static final String DEMO = PluginWalk.DEMO;

    /**
     * The host bill, reopened for every test; each wizard is opened on it, and rows() reads its
     * entry after the import has written into it.
     */
    private FormView bill;

    @BeforeEach
    void openBill() {
        // The store is cleared before the bill opens, so stored templates and global plug-in
        // settings from an earlier test cannot leak in, and the events list is cleared only after
        // opening, so anything logged while opening is dropped.
        DataStore.clear();
        bill = DemoHost.openDemo();
        PluginWalk.EVENTS.clear();
    }

    @Test
    void importPluginsOfTheActionWorkOnTheImportedRows() {
        // Captured before the import so the test can prove that the first row is updated in place
        // rather than replaced.
        Object firstId = rows().get(0).getPkValue();
        // PluginWalk.MISSING is in the list, yet the import below still completes and reports its
        // counts, so that name does not stop the wizard.
        FormView wizard = DemoHost.openWizard(bill, String.join(",", DEMO + "UniqueFieldsPlugin",
            DEMO + "BeforeBackFillDataEventPlugin", PluginWalk.Checks.class.getName(), PluginWalk.MISSING));
        // Every id cell is empty. The first row should match an existing row through
        // UniqueFieldsPlugin, the second has no remark and is added, and the third carries the
        // remark that the NoReject validator refuses.
        ImportWalk.upload(wizard, "staff.xlsx", ImportWalk.fillTemplate(ImportWalk.downloadTemplate(wizard), new String[][]{
            {null, "alice again", "J03##Manager", "E001##Alice", null, null, "Senior", "2024-02-01", "5200", "是"},
            {null, null, "J01##Engineer", "E004##Dave", null, null, "Junior", "2024-03-01", "3000", "否"},
            {null, "reject me", "J01##Engineer", "E002##Bob", null, null, "Junior", "2024-03-01", "3000", "否"},
        }));
        ImportWalk.importAndWait(wizard);

        // The labels read as success then fail: 2 written and 1 rejected. The entry held 3 rows,
        // so one update and one addition leave 4.
        assertEquals(List.of("2", "1"), List.of(ImportWalk.label(wizard, "lblsuccesscount2"), ImportWalk.label(wizard, "lblfailcount2")));
        DynamicObjectCollection rows = rows();
        assertEquals(4, rows.size());
        // matched on the employee (UniqueFieldsPlugin), not on the empty id: the first row is updated in place
        assertEquals(firstId, rows.get(0).getPkValue());
        // The J03 cell of the first uploaded row resolves to job id 200003.
        assertEquals(200003L, rows.get(0).getDynamicObject("job").getPkValue());
        // BeforeBackFillDataEventPlugin's edit of the rows reaches the entry
        assertEquals("after edit", rows.get(0).getString("textfield"));
        // The second entry row was not among the imported rows, so the plug-in's edit does not
        // touch its remark.
        assertEquals("second", rows.get(1).getString("textfield"));
        // the row without remark passed: the REPLACE validator stood in for the built-in must-fill check
        assertEquals(300004L, rows.get(3).getDynamicObject("hsasemployee").getPkValue());
        assertEquals("after edit", rows.get(3).getString("textfield"));
        // validators run in the order of their stages (per batch of rows); the IGNORE one never
        assertEquals(List.of("RemarkOptional(REPLACE)", "NoReject(AFTER)"), PluginWalk.EVENTS.stream().distinct().collect(Collectors.toList()));
    }

    @Test
    void aLaterPluginKeepsTheFieldsAnEarlierOneExemptsFromTheChecks() {
        // Order matters here: IgnoreRemark's afterInitContext runs first, and UniqueFieldsPlugin
        // must not overwrite the ignored field list it set.
        FormView wizard = DemoHost.openWizard(bill, IgnoreRemark.class.getName() + "," + DEMO + "UniqueFieldsPlugin");
        ImportWalk.upload(wizard, "staff.xlsx", ImportWalk.fillTemplate(ImportWalk.downloadTemplate(wizard), new String[][]{
            {null, null, "J01##Engineer", "E004##Dave", null, null, "Junior", "2024-03-01", "3000", "否"}}));
        ImportWalk.importAndWait(wizard);

        // UniqueFieldsPlugin, run after IgnoreRemark's afterInitContext, left its ignored remark in place
        assertEquals(List.of("1", "0"), List.of(ImportWalk.label(wizard, "lblsuccesscount2"), ImportWalk.label(wizard, "lblfailcount2")));
        // Index 3 is the row added after the three the demo bill starts with.
        assertEquals(300004L, rows().get(3).getDynamicObject("hsasemployee").getPkValue());
    }

    @Test
    void customValidatorsOfAStageRunSortedAroundTheBuiltInOne() {
        // AfterThenBefore is the only plug-in, so the built-in must-fill check plus its two
        // validators are the whole stage.
        FormView wizard = DemoHost.openWizard(bill, AfterThenBefore.class.getName());
        ImportWalk.upload(wizard, "staff.xlsx", ImportWalk.fillTemplate(ImportWalk.downloadTemplate(wizard), new String[][]{
            {null, null, "J01##Engineer", "E004##Dave", null, null, "Junior", "2024-03-01", "3000", "否"}}));
        ImportWalk.importAndWait(wizard);
        // registered AFTER first, then BEFORE: the BEFORE one runs ahead of the built-in must-fill check
        assertEquals(List.of("BEFORE: open", "AFTER: rejected"), PluginWalk.EVENTS);
    }

    @Test
    void pluginsComeFromGlobalOperationAndTemplateInThatOrderEachOnce() {
        // The global setting enables Trace and disables UniqueFieldsPlugin.
        JSONArray global = new JSONArray();
        global.add(PluginWalk.plugin(PluginWalk.Trace.class.getName(), true));
        global.add(PluginWalk.plugin(DEMO + "UniqueFieldsPlugin", false));
        PluginWalk.setGlobalPlugins(global.toJSONString());
        // The template enables GenF7SheetPlugin and UniqueFieldsPlugin and disables
        // AfterTemplateValidatePlugin.
        JSONArray template = new JSONArray();
        template.add(PluginWalk.plugin(DEMO + "GenF7SheetPlugin", true));
        template.add(PluginWalk.plugin(DEMO + "UniqueFieldsPlugin", true));
        template.add(PluginWalk.plugin(DEMO + "AfterTemplateValidatePlugin", false));
        // a space after a comma stays in the class name; a class that is no plug-in is dropped
        String operation = String.join(",", DEMO + "GenF7SheetPlugin", PluginWalk.Trace.class.getName(), "java.lang.String",
            PluginWalk.MISSING, " " + DEMO + "BeforeBackFillDataEventPlugin", DEMO + "DemoDynamicEntryImportPlugin");

        // The operation string, the template JSON, two nulls, the bill and entry keys, the view,
        // its model and a config key. The result follows from the global, operation and template
        // lists merged in that order.
        List<HREntryImportPlugin> plugins = UserEntryImportPluginUtil.getHREntryImportPlugin(operation, template.toJSONString(),
            null, null, DemoHost.BILL, DemoHost.ENTRY, bill, bill.getModel(), "config");

        // Worked trace: global gives Trace, and its disabled UniqueFieldsPlugin is skipped. The
        // operation string adds GenF7SheetPlugin, repeats Trace (skipped), adds java.lang.String,
        // MISSING and the space-prefixed name (all dropped), and adds
        // DemoDynamicEntryImportPlugin. The template adds UniqueFieldsPlugin, repeats
        // GenF7SheetPlugin (skipped) and has AfterTemplateValidatePlugin disabled (skipped).
        // DemoEntryImportPlugin comes last.
        assertEquals(List.of("Trace", "GenF7SheetPlugin", "DemoDynamicEntryImportPlugin", "UniqueFieldsPlugin", "DemoEntryImportPlugin"),
            plugins.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList()));
        // afterLoadUserPlugin went to the plug-ins as loaded; the one added by the dynamic plug-in is in the list returned
        assertEquals(List.of("afterLoadUserPlugin"), PluginWalk.EVENTS);
        // The names PluginWalk recorded as loaded match the returned list, order included.
        assertEquals(PluginWalk.loadedPlugins(), plugins.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList()));
    }

    @Test
    void codeSheetPluginsShapeTheTemplateThatStillUploads() throws IOException {
        // GenF7SheetPlugin alone adds one code sheet per listed base-data field to the downloaded
        // template.
        FormView wizard = DemoHost.openWizard(bill, DEMO + "GenF7SheetPlugin");
        byte[] template = ImportWalk.downloadTemplate(wizard);
        assertEquals(List.of("Staff", "Create org码表", "Job码表"), PluginWalk.sheetNames(template));
        // Column 0 of the job code sheet is a header cell followed by the three job numbers in the
        // store.
        assertEquals(List.of("Number", "J01", "J02", "J03"), column(template, "Job码表", 0));
        ImportWalk.upload(wizard, "staff.xlsx", ImportWalk.fillTemplate(template, new String[][]{
            {null, "new", "J01##Engineer", "E004##Dave", null, null, "Junior", "2021-05-05", "1", "是"}}));
        // The upload accepts the template with its extra sheets: there are no messages, the status
        // is "upload", and only the data sheet counts as effective.
        assertEquals(List.of(), wizard.getMessages());
        assertEquals("upload", wizard.getPageCache().get("currentStatus"));
        assertEquals("[\"Staff\"]", wizard.getPageCache().get("effectSheetNames"));

        // the plug-in DemoDynamicEntryImportPlugin adds gets beforeCreateTemplate after GenF7SheetPlugin: its sheet set wins
        wizard = DemoHost.openWizard(bill, DEMO + "GenF7SheetPlugin," + DEMO + "DemoDynamicEntryImportPlugin");
        assertEquals(List.of("Staff", "Employee码表"), PluginWalk.sheetNames(ImportWalk.downloadTemplate(wizard)));
    }

    @Test
    void codeSheetsListOnlyTheBaseDataThePluginsQueryFor() throws IOException {
        // The filter plug-in runs its beforeQueryRefBd alongside the sheet plug-in, so the job
        // query returns J01 only.
        FormView wizard = DemoHost.openWizard(bill, DEMO + "GenF7SheetPlugin," + JobJ01Filter.class.getName());
        assertEquals(List.of("Number", "J01"), column(ImportWalk.downloadTemplate(wizard), "Job码表", 0));
    }

    @Test
    void afterQueryRefBdShapesTheDropdownsOfAConfiguredTemplate() throws IOException {
        // No plug-in list is passed to the wizard below, so JobJ01Keeper can only come from this
        // stored template.
        PluginWalk.storeTemplate(PluginWalk.pluginJson(JobJ01Keeper.class.getName(), true));
        FormView wizard = DemoHost.openWizard(bill);
        // The template is downloaded through the template picker rather than
        // ImportWalk.downloadTemplate, so the configured template and its plug-ins are used.
        wizard.click("btndowntpl");
        ListView picker = (ListView) wizard.findChild("hies_entrytplselect");
        picker.click("btnok");
        byte[] template = PluginWalk.fileBytes(PluginWalk.lastDownload(picker));
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(template))) {
            // the hidden dropdown sheet lists each column's values in that column; D is job.number
            List<String> jobs = new ArrayList<>();
            // A row with no cell in column 3 contributes null, so the list holds one value for
            // every row of the dropdown sheet.
            wb.getSheetAt(1).forEach(row -> jobs.add(row.getCell(3) == null ? null : row.getCell(3).getStringCellValue()));
            // The sheet has four rows, presumably because another column lists more values, but
            // column D keeps J01 alone.
            assertEquals(Arrays.asList("J01", null, null, null), jobs);
        }
    }

    @Test
    void uploadCheckPluginsIgnoreAMissingColumnOrReplaceTheVerdict() throws IOException {
        // An empty plug-in list means no user plug-ins, so the built-in upload check decides.
        FormView wizard = DemoHost.openWizard(bill, "");
        // Column 1 is the textfield (remark) column, removed from the key row down.
        byte[] noRemark = withoutColumn(ImportWalk.fillTemplate(ImportWalk.downloadTemplate(wizard), new String[][]{
            {null, "dropped", "J01##Engineer", "E004##Dave", null, null, "Junior", "2021-05-05", "1", "是"}}), 1);
        ImportWalk.upload(wizard, "staff.xlsx", noRemark);
        // The failure message names the missing field, and the wizard stays at "init".
        assertTrue(wizard.getMessages().get(0).contains("textfield"), wizard.getMessages().toString());
        assertEquals("init", wizard.getPageCache().get("currentStatus"));

        // With textfield ignored in beforeTemplateValidate, the same file now passes to "upload".
        wizard = DemoHost.openWizard(bill, IgnoreRemark.class.getName());
        ImportWalk.upload(wizard, "staff.xlsx", noRemark);
        assertEquals(List.of(), wizard.getMessages());
        assertEquals("upload", wizard.getPageCache().get("currentStatus"));

        // IgnoreRemark makes the file pass, then Veto's afterTemplateValidate sets an error
        // message, which turns the verdict back to a failure.
        wizard = DemoHost.openWizard(bill, IgnoreRemark.class.getName() + "," + Veto.class.getName());
        ImportWalk.upload(wizard, "staff.xlsx", noRemark);
        assertTrue(wizard.getMessages().get(0).contains("Not this file"), wizard.getMessages().toString());
        assertEquals("init", wizard.getPageCache().get("currentStatus"));
    }

    @Test
    void pluginsOfTheTemplateJsonWorkInItsCheckAndImport() {
        // Trace and AfterTemplateValidatePlugin are enabled; BeforeBackFillDataEventPlugin is
        // stored but disabled.
        JSONArray plugins = new JSONArray();
        plugins.add(PluginWalk.plugin(PluginWalk.Trace.class.getName(), true));
        plugins.add(PluginWalk.plugin(DEMO + "AfterTemplateValidatePlugin", true));
        plugins.add(PluginWalk.plugin(DEMO + "BeforeBackFillDataEventPlugin", false));
        PluginWalk.storeTemplate(plugins.toJSONString());
        FormView wizard = DemoHost.openWizard(bill);
        wizard.click("btndowntpl");
        ListView picker = (ListView) wizard.findChild("hies_entrytplselect");
        picker.click("btnok");
        byte[] template = PluginWalk.fileBytes(PluginWalk.lastDownload(picker));
        // Cleared after the download, so only events from the upload and import are checked below.
        PluginWalk.EVENTS.clear();
        // This template has five columns; the row gives a remark, employee E002 and job J01.
        ImportWalk.upload(wizard, "tpl.xlsx", ImportWalk.fillTemplate(template, new String[][]{{"bob again", "E002", null, "J01", null}}));

        assertEquals("upload", wizard.getPageCache().get("currentStatus"));
        // The demo AfterTemplateValidatePlugin's write to the host bill's page cache shows it ran
        // during the upload check.
        assertEquals("111", bill.getPageCache().get("xxxx"));
        // The disabled entry was never loaded.
        assertEquals(List.of("Trace", "AfterTemplateValidatePlugin"), PluginWalk.loadedPlugins());
        assertTrue(PluginWalk.EVENTS.containsAll(List.of("beforeTemplateValidate", "afterTemplateValidate")), PluginWalk.EVENTS.toString());

        PluginWalk.EVENTS.clear();
        ImportWalk.importAndWait(wizard);
        assertTrue(PluginWalk.EVENTS.containsAll(List.of("afterInitContext", "beforeBackFillData", "afterBackFillData")), PluginWalk.EVENTS.toString());
        // matched on the template's unique field; the disabled BeforeBackFillDataEventPlugin left the remark alone
        DynamicObject bob = rows().get(1);
        // J01 resolves to job id 200001.
        assertEquals(List.of("bob again", 200001L), List.of(bob.getString("textfield"), bob.getDynamicObject("job").getPkValue()));
        assertEquals(3, rows().size());
    }

    /**
     * The entry is read live on every call, so a call after the import sees the written rows.
     */
    private DynamicObjectCollection rows() {
        return bill.getModel().getEntryEntity(DemoHost.ENTRY);
    }

    /**
     * Collects the string value of one column over every row of a named sheet; every row must have
     * a cell in that column.
     */
    private static List<String> column(byte[] workbook, String sheet, int column) throws IOException {
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(workbook))) {
            List<String> values = new ArrayList<>();
            wb.getSheet(sheet).forEach(row -> values.add(row.getCell(column).getStringCellValue()));
            return values;
        }
    }

    /** The workbook with one column's key, title and value cells removed, as a user deleting the column. */
    private static byte[] withoutColumn(byte[] workbook, int column) throws IOException {
        // The workbook is rewritten in memory. Rows 0 to 2 are left alone; from row 3 on, the key
        // row, the title row and the data rows all lose the cell, so the column vanishes as if a
        // user had deleted it.
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(workbook))) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                if (row.getRowNum() >= 3 && row.getCell(column) != null) {
                    row.removeCell(row.getCell(column));
                }
            }
            // The edited workbook is serialized back to bytes for upload.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Ignores the remark field at both points where checks are set up: the upload's template check
     * and the import's validator context.
     */
    public static class IgnoreRemark implements HREntryImportPlugin {
        @Override
        public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
            args.setIgnoreValidateField(List.of("textfield"));
        }

        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            args.setIgnoreValidateField(List.of("textfield"));
        }
    }

    /** Limits the jobs queried for the template to J01, through the filters. */
    public static class JobJ01Filter implements HREntryImportPlugin {
        /**
         * Only the job base-data query is changed: its filters are replaced by one that matches
         * number J01.
         */
        @Override
        public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
            if ("hbjm_jobhr".equals(args.getBaseDataName())) {
                args.setFilters(new QFilter[]{new QFilter("number", "=", "J01")});
            }
        }
    }

    /** Keeps only job J01 of the jobs queried for the template. */
    public static class JobJ01Keeper implements HREntryImportPlugin {
        @Override
        public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
            // Filters the rows already queried, so the other jobs are dropped after the query
            // instead of being excluded from it.
            if ("hbjm_jobhr".equals(args.getBaseDataName())) {
                args.setDatas(Arrays.stream(args.getDatas()).filter(job -> "J01".equals(job.getString("number"))).toArray(DynamicObject[]::new));
            }
        }
    }

    /**
     * Registers two validators for the must-fill stage: the AFTER one first, then the BEFORE one.
     */
    public static class AfterThenBefore implements HREntryImportPlugin {
        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            // Both calls use the same stage key; the test expects both validators to run, so the
            // second call does not replace the first.
            args.setValidator(EntryValidatorEnum.MUST_FILL_IN_VALIDATOR, new SeesRejection());
            args.setValidator(EntryValidatorEnum.MUST_FILL_IN_VALIDATOR, new SeesRejectionBefore());
        }
    }

    /** Records its order role and whether the rows of the batch were already rejected. */
    public static class SeesRejection extends AbstractEntryValidateHandler {
        /**
         * Validators run BEFORE or AFTER the built-in validator of their stage according to this
         * value.
         */
        @Override
        public ValidatorOrderEnum setValidatorRole() {
            return ValidatorOrderEnum.AFTER;
        }

        @Override
        public void validate(List<ImportBillData> rows, ImportLog log) {
            // Logs the order role it reports and whether any row error already exists when it
            // runs, so the event shows its position relative to the built-in check.
            PluginWalk.EVENTS.add(getValidatorOrderEnum() + (log.getRowErrors().isEmpty() ? ": open" : ": rejected"));
        }
    }

    /**
     * Identical to SeesRejection except for the role, so both log in the same format.
     */
    public static class SeesRejectionBefore extends SeesRejection {
        @Override
        public ValidatorOrderEnum setValidatorRole() {
            return ValidatorOrderEnum.BEFORE;
        }
    }

    /**
     * Setting an error message in afterTemplateValidate rejects the uploaded file, even after
     * other plug-ins have made it pass.
     */
    public static class Veto implements HREntryImportPlugin {
        @Override
        public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
            args.setErrorMsg("Not this file");
        }
    }
}
