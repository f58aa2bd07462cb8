/*
 * Carries the set of base-data sheet names and an F7 format map to the event fired before the
 * import template is created.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 创建导入模板前事件参数
 */
@SdkPublic(scriptName = "创建导入模板前事件参数")
public class BeforeCreateTemplateEventArgs extends EntryImportBaseEventArgs {
    /**
     * @Description 基础资料sheet页签集合
     */
    private Set<String> displayBdSheets;

    /**
     * @Description 基础资料格式化
     */
    private Map<String, String> f7formatCfg;

    /**
     * Both fields start null, so values must be given through the setters; the getters cannot be
     * used to add to them before that.
     */
    public BeforeCreateTemplateEventArgs(String extParams, String entityId, String entryKey, IFormView parentView, String tplType) {
        super(extParams, entityId, entryKey, parentView, tplType);
    }

    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }
}
