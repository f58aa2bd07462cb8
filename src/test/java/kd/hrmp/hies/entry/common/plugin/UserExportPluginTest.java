/*
 * Checks export plug-ins end to end: they are loaded from the export action, the global setting
 * and the template, and they change the exported workbook. Every test opens the demo bill on an
 * empty DataStore with PluginWalk's event record cleared. The first two tests run an export
 * through the dialog and read the downloaded file back. The third calls UserEntryExportPluginUtil
 * directly and compares the order of the loaded plug-ins. RowEditor is a test plug-in that renames
 * the file and edits the first data row.
 */
package kd.hrmp.hies.entry.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import example.DemoHost;
import example.ImportWalk;
import example.PluginWalk;
import kd.bos.fileservice.LocalFileStore;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

/** J17, export side: plug-ins named by the export action and the global setting, at work in the export dialog. */
class UserExportPluginTest {

    private static final String DEMO = PluginWalk.DEMO;

    private FormView bill;

    @BeforeEach
    void openBill() {
        DataStore.clear();
        bill = DemoHost.openDemo();
        // EVENTS is shared static state, so it is cleared before each test for the event assertion
        // in the third test to hold.
        PluginWalk.EVENTS.clear();
    }

    @Test
    void exportPluginsOfTheActionWorkOnTheFile() {
        // Plug-ins are passed as one comma-separated list of class names.
        FormView dialog = PluginWalk.exportAndWait(bill, RowEditor.class.getName() + "," + DEMO + "GenF7SheetPlugin");
        String url = PluginWalk.lastDownload(dialog);

        // GenF7SheetPlugin's afterInitContext adds the code sheets; RowEditor renamed the file and edited a row
        assertEquals(List.of("Staff", "Create org码表", "Job码表"), PluginWalk.sheetNames(PluginWalk.fileBytes(url)));
        assertEquals("Edited staff.xlsx", LocalFileStore.fileOf(url).getName());
        TreeMap<Integer, List<String>> sheet = ImportWalk.readSheet(url);
        // The row keyed 3 holds the field keys, so the position of "textfield" gives the column to
        // check in the data rows.
        int remark = sheet.get(3).indexOf("textfield");
        // Rows from key 5 on are the three data rows; only the first one, which RowEditor changed,
        // differs from the seeded values.
        assertEquals(List.of("edited by plug-in", "second", "third"), sheet.tailMap(5).values().stream()
            .map(row -> row.get(remark)).collect(Collectors.toList()));
    }

    @Test
    void aLaterExportPluginKeepsTheCodeSheetsOfAnEarlierOne() {
        FormView dialog = PluginWalk.exportAndWait(bill, DEMO + "GenF7SheetPlugin," + DEMO + "DemoEntryExportPlugin");
        // GenF7SheetPlugin's code sheets outlive DemoEntryExportPlugin's afterInitContext, which sets none
        List<String> sheets = PluginWalk.sheetNames(PluginWalk.fileBytes(PluginWalk.lastDownload(dialog)));
        // Compared as a set, so only the presence of the code sheets is checked, not their order.
        assertEquals(Set.of("Staff", "Create org码表", "Job码表"), Set.copyOf(sheets));
    }

    @Test
    void exportPluginsComeFromGlobalOperationAndTemplateInThatOrderEachOnce() {
        // GenF7SheetPlugin is flagged false here and true in the template; the expected list has
        // it only once, at its template place after the operation's plug-ins.
        JSONArray global = new JSONArray();
        global.add(PluginWalk.plugin(PluginWalk.Trace.class.getName(), true));
        global.add(PluginWalk.plugin(DEMO + "GenF7SheetPlugin", false));
        PluginWalk.setGlobalPlugins(global.toJSONString());
        JSONArray template = new JSONArray();
        template.add(PluginWalk.plugin(RowEditor.class.getName(), true));
        template.add(PluginWalk.plugin(DEMO + "GenF7SheetPlugin", true));
        template.add(PluginWalk.plugin(DEMO + "DemoEntryExportPlugin", false));
        // an import-only plug-in and a missing class are left out
        String operation = String.join(",", DEMO + "UniqueFieldsPlugin", PluginWalk.Trace.class.getName(), PluginWalk.MISSING,
            DEMO + "DemoDynamicEntryExportPlugin", RowEditor.class.getName());
        EntryExportContext context = new EntryExportContext();
        context.setFormView(bill);
        context.setEntityId(DemoHost.BILL);
        context.setEntryKey(DemoHost.ENTRY);

        List<HREntryExportPlugin> plugins = UserEntryExportPluginUtil.getHREntryExportPlugin(operation, template.toJSONString(), context);

        List<String> names = plugins.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList());
        // Tracing the expected order: Trace from the global list; then from the operation
        // DemoDynamicEntryExportPlugin and RowEditor, with Trace not repeated; then
        // GenF7SheetPlugin and DemoEntryExportPlugin from the template, with RowEditor not
        // repeated.
        assertEquals(List.of("Trace", "DemoDynamicEntryExportPlugin", "RowEditor", "GenF7SheetPlugin", "DemoEntryExportPlugin"), names);
        // Loading alone records only the afterLoadUserPlugin event; no export step is run here.
        assertEquals(List.of("afterLoadUserPlugin"), PluginWalk.EVENTS);
        assertEquals(names, PluginWalk.loadedPlugins());
    }

    /**
     * Public and static, so it can be created by its class name like the other plug-ins.
     */
    public static class RowEditor implements HREntryExportPlugin {
        @Override
        public void afterInitContext(AfterInitContextArgs args) {
            args.setFileName("Edited staff");
        }

        @Override
        @SuppressWarnings("unchecked")
        public void beforeWriteData(BeforeWriteDataEventArgs args) {
            // Edits the "val" of the textfield cell in the first row; since the rows list is the
            // generator's own, the change ends up in the written file.
            Map<String, Object> cells = (Map<String, Object>) args.getRows().get(0).get("cells");
            ((Map<String, Object>) cells.get("textfield")).put("val", "edited by plug-in");
        }
    }
}
