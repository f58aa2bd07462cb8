/*
 * Event arguments that carry the list of loaded import plugins. Unlike most of its siblings, it is
 * built from seven raw values instead of an import context.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 系统加载用户插件后事件参数
 */

@SdkPublic(scriptName = "系统加载用户插件后事件参数")
public class AfterLoadUserPluginEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = -273573974819378969L;

    /**
     * Stored exactly as passed to the setter, without a copy; null until set.
     */
    private List<HREntryImportPlugin> userPlugin;

    /**
     * The seven values go to the base constructor unchanged and in the same order.
     */
    public AfterLoadUserPluginEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }

    public List<HREntryImportPlugin> getUserPlugin() {
        return userPlugin;
    }

    public void setUserPlugin(List<HREntryImportPlugin> userPlugin) {
        this.userPlugin = userPlugin;
    }
}
