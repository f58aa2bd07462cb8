/*
 * Import plugin that adds a DemoEntryImportPlugin to the loaded user-plugin list and then calls
 * the interface's default hook, so the default runs with the new plugin already in the list.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hrmp.hies.entry.common.plugin.impt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class DemoDynamicEntryImportPlugin implements HREntryImportPlugin {
    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        args.getUserPlugin().add(new DemoEntryImportPlugin());
        HREntryImportPlugin.super.afterLoadUserPlugin(args);
    }
}
