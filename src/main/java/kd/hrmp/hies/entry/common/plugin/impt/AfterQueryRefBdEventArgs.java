/*
 * Event arguments for the after-F7-query event. The three constructors build the shared base from
 * raw values, from an import context or from an export context, and this class adds one flag.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description F7基础资料查询后事件参数
 */
@SdkPublic(scriptName = "F7基础资料查询后事件参数")
public class AfterQueryRefBdEventArgs extends EntryBaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = 8226498618247404147L;

    /**
     * Starts false. No constructor sets it, the import-context one included, so it becomes true
     * only through setImportInvoke.
     */
    private boolean isImportInvoke = false;

    public AfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public AfterQueryRefBdEventArgs(EntryImportContext importContext) {
        super(importContext);
    }

    public AfterQueryRefBdEventArgs(EntryExportContext exportContext) {
        super(exportContext);
    }

    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }
}
