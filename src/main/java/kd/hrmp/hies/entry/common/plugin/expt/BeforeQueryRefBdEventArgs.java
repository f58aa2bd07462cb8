/*
 * Export-side form of the before-query args, with no fields of its own and built only from raw
 * values, so a null view is accepted.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends EntryBaseBeforeQueryRefBdEventArgs{
    private static final long serialVersionUID = 7409280426679678172L;

    public BeforeQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }
}
