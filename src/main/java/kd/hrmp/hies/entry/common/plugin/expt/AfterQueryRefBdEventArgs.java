/*
 * Export-side form of the after-query args, with no fields of its own. Its only constructor is the
 * raw-value one, which accepts a null view.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "F7基础资料查询后事件参数")
public class AfterQueryRefBdEventArgs extends EntryBaseAfterQueryRefBdEventArgs{
    private static final long serialVersionUID = 2724993984404980308L;

    public AfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }
}
