/*
 * Gives each plugin's afterLoadUserPlugin hook the list of loaded export plugins. The list is null
 * until setUserPlugin is called and is returned as stored, not copied.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "系统加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs extends EntryExportBaseEventArgs{

    private static final long serialVersionUID = -8197435951752741144L;

    private List<HREntryExportPlugin> userPlugin;


    public AfterLoadUserPluginEventArgs(EntryExportContext context) {
        super(context);
    }

    public List<HREntryExportPlugin> getUserPlugin() {
        return userPlugin;
    }

    public void setUserPlugin(List<HREntryExportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }
}
