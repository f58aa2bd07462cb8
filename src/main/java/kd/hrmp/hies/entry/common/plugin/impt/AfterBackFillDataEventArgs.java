/*
 * Event arguments for the after-back-fill event; they only wrap the import context and add no
 * fields.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "分录回填数据后事件参数")
public class AfterBackFillDataEventArgs extends EntryImportBaseEventArgs {

    public AfterBackFillDataEventArgs(EntryImportContext context) {
        super(context);
    }

}
