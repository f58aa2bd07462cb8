/*
 * Implements both the import and the export plugin interfaces and passes the same two-key set,
 * "createorg" and "job", as display basic-data sheets. On import this happens when the template is
 * created, and on export after the context is initialised.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import java.util.HashSet;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class GenF7SheetPlugin implements HREntryImportPlugin, HREntryExportPlugin {
    /**
     * 哪个字段需要显示名称
     */
    @Override
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
        // Each call builds its own set, so the two hooks never share one mutable instance; the 10
        // only sets the initial capacity.
        Set<String> displayBdSheets = new HashSet<>(10);
        displayBdSheets.add("createorg");
        displayBdSheets.add("job");
        args.setDisplayBdSheets(displayBdSheets);
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        Set<String> displayBdSheets = new HashSet<>(10);
        displayBdSheets.add("createorg");
        displayBdSheets.add("job");
        args.setDisplayBdSheets(displayBdSheets);
    }
}
