/*
 * Export plugin that waits until user plugins are loaded, runs the interface's default handling
 * for that hook, and then appends a new DemoEntryExportPlugin to the loaded plugin list.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hrmp.hies.entry.common.plugin.expt.AfterLoadUserPluginEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

@ExcludeFromJacocoGeneratedReport
public class DemoDynamicEntryExportPlugin implements HREntryExportPlugin {
    @Override
    public void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {
        HREntryExportPlugin.super.afterLoadUserPlugin(args);
        args.getUserPlugin().add(new DemoEntryExportPlugin());
    }
}
