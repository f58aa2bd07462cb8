/*
 * Carries the arguments plugins receive in the beforeQueryRefBd event, which the engine hands, as
 * one shared object, to each plugin's beforeQueryRefBd in list order. Besides the inherited fields
 * it holds the parsed bill rows, a list of condition maps and an import-invoke flag. A value one
 * plugin sets is therefore seen by later plugins and by the caller.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询F7基础资料前事件参数
 *
 */
@SdkPublic(scriptName = "查询F7基础资料前事件参数")
public class BeforeQueryRefBdEventArgs extends EntryBaseBeforeQueryRefBdEventArgs {
    private static final long serialVersionUID = 232334484766962797L;
    /**
     * Stays null until setBillDataList runs; only the constructors' super calls fill other state.
     */
    private List<ImportBillData> billDataList;
    private List<Map<String, Object>> sourceCondition;

    /**
     * Defaults to false, so the getter reports a non-import call unless a caller sets it.
     */
    private boolean isImportInvoke = false;

    public BeforeQueryRefBdEventArgs(String extParams, String entityId,String entryKey,IFormView formView,String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public BeforeQueryRefBdEventArgs(EntryImportContext context) {
        super(context);
    }


    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    @Override
    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    @Override
    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }
}
