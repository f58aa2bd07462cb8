/*
 * Passes the list of validated ImportBillData records to the after-validation event, alongside the
 * import context.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 数据校验完成后事件参数
 */
@SdkPublic(scriptName = "数据校验完成后事件参数")
public class AfterValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 115955665623375603L;

    /**
     * Set by the caller through setBillDatas; null until then and stored without a copy.
     */
    private List<ImportBillData> billDatas;

    public AfterValidateEventArgs(EntryImportContext context) {
        super(context);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
