/*
 * Runs four plug-in scenarios against the demo bill and prints, for each step, which plug-ins were
 * loaded and which events reached them. run first swaps the global plug-in setting for one naming
 * Trace and restores the old value in a finally block. Trace and the validators that Checks
 * registers append to the shared EVENTS list; Trace also keeps the newest loaded plug-in list in
 * lastLoaded. Each scenario clears EVENTS just before the action it reports, then prints events(),
 * which folds repeats, and loadedPlugins(). templatePlugins saves its own template record and
 * deletes it in a finally block.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterF7MatchedEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterUploadFileEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

/**
 * Issue 7, user extension plug-ins (J17): plug-ins named in the wizard's importPlugin and the export
 * dialog's exportPlugin custom params, in the global setting (hies_diaesysparam.plugin) and in a
 * template's plugin JSON are created by class name and receive the events. The plugindemo classes do
 * their work on the demo bill; Trace (named in the global setting) records the events it receives,
 * Checks registers validators in beforeInitValidator. The walk leaves the global setting as it found
 * it and removes its template.
 */
public class PluginWalk {

    /**
     * Package prefix joined with a simple class name to give the full names passed to the wizard
     * and dialog.
     */
    public static final String DEMO = "kd.hrmp.hies.entry.formplugin.plugindemo.";
    /**
     * Placed after a real plug-in name in dynamicImportPlugin, so the printed plug-in list shows
     * whether loading went on past a name that is not shown as a class here.
     */
    public static final String MISSING = "example.NoSuchPlugin";
    /**
     * Number of the template record storeTemplate saves.
     */
    public static final String TPL_NUMBER = "PLUGIN-WALK-TPL";

    /** What Trace and the validators below saw, in order. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
    /** The plug-in list of the latest load, as the engines fire events to it. */
    static volatile List<?> lastLoaded = Collections.emptyList();

    public static void run(FormView bill) {
        // Read before anything changes so the finally block can put back exactly this value, null
        // included when no record exists.
        String global = globalPlugins();
        // Gives, for example, [{"Enabled":true,"ClassName":"example.PluginWalk$Trace"}]. getName
        // returns the binary name with $, the form that loading a nested class by name needs.
        String trace = pluginJson(Trace.class.getName(), true);
        setGlobalPlugins(trace);
        System.out.println("J17 global plug-in setting (hies_diaesysparam.plugin): " + trace);
        try {
            importWithOperationPlugins(bill);
            dynamicImportPlugin(bill);
            exports(bill);
            templatePlugins(bill);
        } finally {
            setGlobalPlugins(global);
        }
    }

    /** GenF7SheetPlugin, UniqueFieldsPlugin, BeforeBackFillDataEventPlugin and Checks named by the bill's import action. */
    static void importWithOperationPlugins(FormView bill) {
        // Row count before the import, compared with the count printed after it.
        int before = bill.getModel().getEntryRowCount(DemoHost.ENTRY);
        // The four class names are joined with commas, the form the importPlugin custom param
        // takes.
        FormView wizard = DemoHost.openWizard(bill, String.join(",", DEMO + "GenF7SheetPlugin", DEMO + "UniqueFieldsPlugin",
            DEMO + "BeforeBackFillDataEventPlugin", Checks.class.getName()));
        System.out.println("J17 import wizard, importPlugin GenF7SheetPlugin,UniqueFieldsPlugin,BeforeBackFillDataEventPlugin,PluginWalk$Checks:");
        // Cleared after the wizard opens, so events fired while opening are dropped. lastLoaded is
        // not cleared and still reports the plug-ins of that load.
        EVENTS.clear();
        byte[] template = ImportWalk.downloadTemplate(wizard);
        System.out.println("   template " + where(ImportWalk.lastDownload(wizard)) + ", sheets " + sheetNames(template));
        System.out.println("     events to " + loadedPlugins() + ": " + events());
        // A String array makes every cell text, dates and salaries included. The first row carries
        // employee E001, the second has no remark, and the third's remark contains "reject",
        // matching the outcomes listed in the note printed below.
        byte[] filled = ImportWalk.fillTemplate(template, new String[][]{
            {null, "alice again", "J03##Manager", "E001##Alice", null, null, "Senior", "2024-02-01", "5200", "是"},
            {null, null, "J01##Engineer", "E004##Dave", null, null, "Junior", "2024-03-01", "3000", "否"},
            {null, "reject me", "J01##Engineer", "E002##Bob", null, null, "Junior", "2024-03-01", "3000", "否"},
        });
        // Cleared again so only the upload's events are printed.
        EVENTS.clear();
        ImportWalk.upload(wizard, "plugins.xlsx", filled);
        System.out.println("   upload of it filled (code sheets and all): wizard " + wizard.getPageCache().get("currentStatus") + "; events: " + events());
        EVENTS.clear();
        // The returned task is not used; the result is read from the wizard's count labels.
        ImportWalk.importAndWait(wizard);
        System.out.println("   import: " + ImportWalk.label(wizard, "lblsuccesscount2") + " imported, "
            + ImportWalk.label(wizard, "lblfailcount2") + " failed; events: " + events());
        System.out.println("   entry " + before + " -> " + bill.getModel().getEntryRowCount(DemoHost.ENTRY) + " rows: " + entry(bill));
        // Fixed text stating the expected outcome. It is printed whatever the import did, so
        // compare it with the counts and entry list above.
        System.out.println("     Alice's row matched on the employee (UniqueFieldsPlugin), imported remarks 'after edit'"
            + " (BeforeBackFillDataEventPlugin), Dave's row without remark let in by RemarkOptional (REPLACE of the must-fill"
            + " check), 'reject me' refused by NoReject (AFTER the format check), the IGNORE validator not run");
        wizard.close();
    }

    /** DemoDynamicEntryImportPlugin adds DemoEntryImportPlugin, whose beforeCreateTemplate picks the employee sheet. */
    static void dynamicImportPlugin(FormView bill) {
        // MISSING follows the real plug-in in the comma list.
        FormView wizard = DemoHost.openWizard(bill, DEMO + "DemoDynamicEntryImportPlugin," + MISSING);
        System.out.println("J17 import wizard, importPlugin DemoDynamicEntryImportPlugin," + MISSING + " (no such class: logged, skipped):");
        EVENTS.clear();
        // The template download is the step whose plug-in list is printed, showing what the
        // dynamic plug-in added to the load.
        byte[] template = ImportWalk.downloadTemplate(wizard);
        System.out.println("   template " + where(ImportWalk.lastDownload(wizard)) + ", sheets " + sheetNames(template)
            + " (DemoEntryImportPlugin's beforeCreateTemplate); events to " + loadedPlugins());
        wizard.close();
    }

    static void exports(FormView bill) {
        // The dialog runs the whole export as it opens, so EVENTS is cleared before each of the
        // two exports.
        EVENTS.clear();
        FormView dialog = exportAndWait(bill, DEMO + "GenF7SheetPlugin");
        String url = ImportWalk.lastDownload(dialog);
        // The first export's workbook is read back for its visible sheet names; the second export
        // prints only its path.
        System.out.println("J17 export dialog, exportPlugin GenF7SheetPlugin: " + where(url) + ", sheets " + sheetNames(fileBytes(url)));
        System.out.println("     events to " + loadedPlugins() + ": " + events());
        dialog.close();
        EVENTS.clear();
        dialog = exportAndWait(bill, DEMO + "DemoDynamicEntryExportPlugin");
        System.out.println("J17 export dialog, exportPlugin DemoDynamicEntryExportPlugin: " + where(ImportWalk.lastDownload(dialog)));
        System.out.println("     events to " + loadedPlugins() + ": " + events());
        dialog.close();
    }

    /** A template whose plugin JSON names two enabled demo plug-ins and a disabled one. */
    static void templatePlugins(FormView bill) {
        JSONArray plugins = new JSONArray();
        plugins.add(plugin(DEMO + "AfterTemplateValidatePlugin", true));
        plugins.add(plugin(DEMO + "BeforeBackFillDataEventPlugin", true));
        // Listed with Enabled false, so this template's plug-in JSON keeps UniqueFieldsPlugin
        // switched off.
        plugins.add(plugin(DEMO + "UniqueFieldsPlugin", false));
        // Saved before the try, so the finally block runs only once there is a record to delete.
        DynamicObject tpl = storeTemplate(plugins.toJSONString());
        try {
            System.out.println("J17 template " + TPL_NUMBER + " stored, plugin " + plugins.toJSONString() + ":");
            FormView wizard = DemoHost.openWizard(bill);
            EVENTS.clear();
            // With a template stored, the download click leads to the picker list, found as the
            // wizard's child hies_entrytplselect.
            wizard.click("btndowntpl");
            ListView picker = (ListView) wizard.findChild("hies_entrytplselect");
            // Confirming the pick records the workbook as a download of the picker view, not of
            // the wizard, so lastDownload reads the picker.
            picker.click("btnok");
            String url = ImportWalk.lastDownload(picker);
            System.out.println("   picked in the wizard, workbook " + where(url));
            System.out.println("     events to " + loadedPlugins() + ": " + events());
            // columns: textfield, hsasemployee.number, hsasemployee.name, job.number, job.name
            byte[] filled = ImportWalk.fillTemplate(fileBytes(url), new String[][]{{"bob again", "E002", null, "J01", null}});
            EVENTS.clear();
            ImportWalk.upload(wizard, "tpl.xlsx", filled);
            System.out.println("   upload of it filled: wizard " + wizard.getPageCache().get("currentStatus") + ", AfterTemplateValidatePlugin's"
                + " mark in the bill's page cache: " + bill.getPageCache().get("xxxx") + "; events: " + events());
            EVENTS.clear();
            ImportWalk.importAndWait(wizard);
            System.out.println("   import: " + ImportWalk.label(wizard, "lblsuccesscount2") + " imported; events: " + events());
            System.out.println("   entry: " + entry(bill) + " (Bob matched on the template's unique field, remark 'after edit')");
            wizard.close();
        } finally {
            // Deletes the record by primary key whatever happened above, so no template is left
            // behind.
            DataStore.delete("hies_entry_tpl", tpl.getPkValue());
        }
    }

    /** The least template the wizard picks and checks: the entry node and three fields, matched on the employee. */
    public static DynamicObject storeTemplate(String plugins) {
        // Creates the record from the hies_entry_tpl metadata and fills the header fields.
        DynamicObject tpl = EntityMetadataCache.getDataEntityType("hies_entry_tpl").createInstance();
        tpl.set("number", TPL_NUMBER);
        tpl.set("name", "Plug-in walk");
        tpl.set("enable", "1");
        // The first record loaded for the bill's entity id ties the template to the demo bill.
        tpl.set("entity", DataStore.loadByPks("bos_entityobject", DemoHost.BILL)[0]);
        tpl.set("entrytype", DemoHost.ENTRY);
        tpl.set("tmpltype", "IMPT");
        tpl.set("importtype", "updateandnew");
        tpl.set("source", "full");
        // The employee field is the unique value rows are matched on, as the note printed in
        // templatePlugins expects.
        tpl.set("mainentityuniqueval", "hsasemployee");
        tpl.set("plugin", plugins);
        DynamicObjectCollection tree = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // The node's id is drawn first because each field row below stores it as its pid. The node
        // itself has pid 0.
        long node = DataStore.newId();
        addTreeRow(tree, node, 0L, DemoHost.ENTRY, false, "");
        addTreeRow(tree, DataStore.newId(), node, "textfield", true, "");
        addTreeRow(tree, DataStore.newId(), node, "hsasemployee", true, "number");
        addTreeRow(tree, DataStore.newId(), node, "job", true, "number");
        DataStore.save(tpl);
        return tpl;
    }

    private static void addTreeRow(DynamicObjectCollection tree, long id, long pid, String field, boolean isField, String imptattr) {
        // addNew appends the row to the tree collection that DataStore.save writes with the
        // template.
        DynamicObject row = tree.addNew();
        row.set("id", id);
        row.set("pid", pid);
        row.set("childentity", DemoHost.BILL);
        row.set("fieldnumber", field);
        row.set("isfield", isField);
        row.set("ischecked", true);
        row.set("isimport", true);
        // Required only for fields other than job: textfield and hsasemployee become must-input,
        // while job and the entry node (isField false) do not.
        row.set("ismustinput", isField && !"job".equals(field));
        row.set("imptattr", imptattr);
        row.set("issheet", "");
    }

    /** Opens the export dialog naming export plug-ins (it starts the export itself) and polls its bar to the end. */
    public static FormView exportAndWait(FormView bill, String exportPlugins) {
        // Waits like CurrentLayoutWalk.exportAndWait, with the plug-in names passed on to the
        // dialog.
        FormView dialog = DemoHost.openExportDialog(bill, exportPlugins);
        try {
            // runProgress returns false if the bar has not finished within 60,000 ms.
            if (!dialog.runProgress("progressbarap", 60_000L)) {
                throw new IllegalStateException("The export did not finish within a minute");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return dialog;
    }

    /** A plug-in setting as the global setting and templates hold it: [{"Enabled":..,"ClassName":..}]. */
    public static String pluginJson(String className, boolean enabled) {
        // A one-element array, the shape the global setting and templates hold.
        JSONArray plugins = new JSONArray();
        plugins.add(plugin(className, enabled));
        return plugins.toJSONString();
    }

    public static JSONObject plugin(String className, boolean enabled) {
        // The true argument keeps insertion order, so Enabled is written before ClassName.
        JSONObject plugin = new JSONObject(true);
        plugin.put("Enabled", enabled);
        plugin.put("ClassName", className);
        return plugin;
    }

    public static String globalPlugins() {
        // With no filters, loadSingle returns the setting record; when there is none, null is
        // returned instead of a plugin value.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null);
        return param == null ? null : param.getString("plugin");
    }

    /** The administrator's global plug-in setting: the plugin field of the one hies_diaesysparam record. */
    public static void setGlobalPlugins(String json) {
        // Loads the record afresh, sets its plugin field and saves it. json may be null when run
        // restores a value that was absent.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null);
        param.set("plugin", json);
        DataStore.save(param);
    }

    /** The recorded events, runs of one event or of a pair folded ("(beforeQueryRefBd, AfterQueryRefBd) x3"). */
    static String events() {
        // Works on a copy so events added while folding cannot shift the indexes. Copying a
        // synchronized list goes through its lock.
        List<String> all = new ArrayList<>(EVENTS);
        List<String> folded = new ArrayList<>();
        int i = 0;
        while (i < all.size()) {
            // A pair is chosen only when the single event does not repeat but the pair does. For
            // a, b, a, b, a, b, c: the single count at 0 is 1 and the pair count is 3, giving "(a,
            // b) x3", then "c".
            int period = repeats(all, i, 1) == 1 && repeats(all, i, 2) > 1 ? 2 : 1;
            // For x, x, x the period stays 1 and times is 3, giving "x x3". A lone event has times
            // 1 and is printed bare.
            int times = repeats(all, i, period);
            String item = period == 1 ? all.get(i) : "(" + all.get(i) + ", " + all.get(i + 1) + ")";
            folded.add(times > 1 ? item + " x" + times : item);
            // Skips every element folded into this item; period and times are each at least 1, so
            // the loop always advances.
            i += period * times;
        }
        return String.join(", ", folded);
    }

    private static int repeats(List<String> all, int from, int period) {
        // Counts how many copies of the period-long block at from follow one another, the first
        // included. It stops at the first mismatch or when the next copy would run past the end.
        int times = 1;
        // The size check comes first so subList is never asked for a range beyond the list.
        while (from + period * (times + 1) <= all.size()
            && all.subList(from, from + period).equals(all.subList(from + period * times, from + period * (times + 1)))) {
            times++;
        }
        return times;
    }

    /** Class names of the plug-in list of the latest load, the list the engines fire the later events to. */
    public static List<String> loadedPlugins() {
        // lastLoaded outlives EVENTS.clear, so this reports the most recent load even when its
        // afterLoadUserPlugin record was cleared.
        return names(lastLoaded);
    }

    static List<String> names(List<?> plugins) {
        // Copies the list before streaming and keeps simple names, so Trace prints as Trace
        // without its outer class.
        return new ArrayList<>(plugins).stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList());
    }

    static List<String> entry(FormView bill) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : bill.getModel().getEntryEntity(DemoHost.ENTRY)) {
            // Dotted names read the referenced employee's name and the job's number; the remark is
            // quoted.
            rows.add(row.get("hsasemployee.name") + " '" + row.get("textfield") + "' " + row.get("job.number"));
        }
        return rows;
    }

    /** The URL the view downloaded last. */
    public static String lastDownload(FormView view) {
        // Delegates to ImportWalk.lastDownload, whose error message lists the view's tip
        // notifications.
        return ImportWalk.lastDownload(view);
    }

    /** The bytes of a file the view downloaded. */
    public static byte[] fileBytes(String url) {
        // Reads the whole file into memory through the temp file cache.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The workbook's visible sheets. */
    public static List<String> sheetNames(byte[] workbook) {
        // Walks the sheets in order and keeps those not hidden, looking each up by index because
        // isSheetHidden takes an index.
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(workbook))) {
            List<String> names = new ArrayList<>();
            for (Sheet sheet : wb) {
                if (!wb.isSheetHidden(wb.getSheetIndex(sheet))) {
                    names.add(sheet.getSheetName());
                }
            }
            return names;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String where(String url) {
        // Used only to print local paths.
        return LocalFileStore.fileOf(url).getAbsolutePath();
    }

    /** Records every event it receives; named in the global setting, it is loaded for every import and export. */
    public static class Trace implements HREntryImportPlugin, HREntryExportPlugin {
        /**
         * The import and export engines pass different argument types, so each has its own
         * overload. Both overloads record the same text and both update lastLoaded, so the output
         * does not tell the engines apart.
         */
        @Override
        public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
            // Written to the volatile field so the value is visible to whichever thread later
            // prints it.
            lastLoaded = args.getUserPlugin();
            EVENTS.add("afterLoadUserPlugin");
        }

        @Override
        public void afterLoadUserPlugin(kd.hrmp.hies.entry.common.plugin.expt.AfterLoadUserPluginEventArgs args) {
            lastLoaded = args.getUserPlugin();
            EVENTS.add("afterLoadUserPlugin");
        }

        /**
         * This method and the ones after it each append one fixed text; events() folds that text,
         * not the method name.
         */
        @Override
        public void afterUploadFile(AfterUploadFileEventArgs args) {
            EVENTS.add("afterUploadFile");
        }

        @Override
        public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
            EVENTS.add("beforeShowTemplateSelectList");
        }

        @Override
        public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
            EVENTS.add("beforeCreateTemplate");
        }

        @Override
        public void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
            EVENTS.add("beforeCreateHeaderColumn");
        }

        @Override
        public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
            EVENTS.add("beforeTemplateValidate");
        }

        @Override
        public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
            EVENTS.add("afterTemplateValidate");
        }

        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            EVENTS.add("afterInitContext");
        }

        @Override
        public void afterParseBillData(AfterParseBillDataEventArgs args) {
            EVENTS.add("afterParseBillData");
        }

        @Override
        public void beforeValidate(BeforeValidateEventArgs args) {
            EVENTS.add("beforeValidate");
        }

        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            EVENTS.add("beforeInitValidator");
        }

        @Override
        public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
            EVENTS.add("beforeQueryRefBd");
        }

        @Override
        public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
            // Recorded with a capital A, the spelling the events() comment shows in its folded
            // pair.
            EVENTS.add("AfterQueryRefBd");
        }

        @Override
        public void afterF7Matched(AfterF7MatchedEventArgs args) {
            // Also recorded with a capital letter.
            EVENTS.add("AfterF7Matched");
        }

        @Override
        public void afterValidate(AfterValidateEventArgs args) {
            EVENTS.add("afterValidate");
        }

        @Override
        public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
            EVENTS.add("beforeBackFillData");
        }

        @Override
        public void afterBackFillData(AfterBackFillDataEventArgs args) {
            EVENTS.add("afterBackFillData");
        }

        /**
         * Export counterparts of the import events above; they record the same texts.
         */
        @Override
        public void afterInitContext(kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs args) {
            EVENTS.add("afterInitContext");
        }

        @Override
        public void beforeCreateHeaderColumn(kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs args) {
            EVENTS.add("beforeCreateHeaderColumn");
        }

        @Override
        public void beforeQueryRefBd(kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs args) {
            EVENTS.add("beforeQueryRefBd");
        }

        @Override
        public void afterQueryRefBd(kd.hrmp.hies.entry.common.plugin.expt.AfterQueryRefBdEventArgs args) {
            EVENTS.add("AfterQueryRefBd");
        }

        @Override
        public void beforeWriteData(BeforeWriteDataEventArgs args) {
            // Export-only event, so it appears only in export traces.
            EVENTS.add("beforeWriteData");
        }
    }

    /** Registers a validator per order role in beforeInitValidator. */
    public static class Checks implements HREntryImportPlugin {
        @Override
        public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
            // Each validator is keyed by a built-in check: RemarkOptional by the must-fill check,
            // NoReject by the format check, Ignored by the custom one. The role each returns
            // decides how it relates to that check.
            args.setValidator(EntryValidatorEnum.MUST_FILL_IN_VALIDATOR, new RemarkOptional());
            args.setValidator(EntryValidatorEnum.FORMAT_VALIDATOR, new NoReject());
            args.setValidator(EntryValidatorEnum.CUSTOM_VALIDATOR, new Ignored());
        }
    }

    /** In place of the built-in must-fill check: only the employee is required. */
    public static class RemarkOptional extends AbstractEntryValidateHandler {
        @Override
        public ValidatorOrderEnum setValidatorRole() {
            return ValidatorOrderEnum.REPLACE;
        }

        @Override
        public void validate(List<ImportBillData> rows, ImportLog log) {
            // Recorded before the loop, so the run shows in the events even when no row fails.
            EVENTS.add("RemarkOptional(REPLACE)");
            for (ImportBillData row : rows) {
                // Reads the row's entry object. A missing employee logs one message spanning the
                // row's start to end index.
                if (row.getData().getJSONObject(DemoHost.ENTRY).get("hsasemployee") == null) {
                    log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), "Employee is required");
                }
            }
        }
    }

    /** After the built-in format check: a remark may not ask to be rejected. */
    public static class NoReject extends AbstractEntryValidateHandler {
        @Override
        public ValidatorOrderEnum setValidatorRole() {
            return ValidatorOrderEnum.AFTER;
        }

        @Override
        public void validate(List<ImportBillData> rows, ImportLog log) {
            EVENTS.add("NoReject(AFTER)");
            for (ImportBillData row : rows) {
                // A missing remark is skipped. contains is case-sensitive, so "reject me" is
                // flagged and "Reject me" would not be.
                String remark = row.getData().getJSONObject(DemoHost.ENTRY).getString("textfield");
                if (remark != null && remark.contains("reject")) {
                    log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(), "The remark asks to be rejected");
                }
            }
        }
    }

    /** Marked IGNORE: registered, never called. */
    public static class Ignored extends AbstractEntryValidateHandler {
        @Override
        public ValidatorOrderEnum setValidatorRole() {
            return ValidatorOrderEnum.IGNORE;
        }

        @Override
        public void validate(List<ImportBillData> rows, ImportLog log) {
            // This text shows up in the printed events only if the handler runs, which is how the
            // output shows it was skipped.
            EVENTS.add("Ignored(IGNORE)");
        }
    }
}
