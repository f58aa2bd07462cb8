/*
 * Carries a single parsed ImportBillData record to the after-parse event, alongside the import
 * context.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 原始数据解析后事件参数
 */
@SdkPublic(scriptName = "原始数据解析后事件参数")
public class AfterParseBillDataEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 1094732921224916134L;

    /**
     * The one record produced by the parse step; null until setData is called.
     */
    private ImportBillData data;

    public ImportBillData getData() {
        return data;
    }

    public void setData(ImportBillData data) {
        this.data = data;
    }

    public AfterParseBillDataEventArgs(EntryImportContext context) {
        super(context);
    }
}
