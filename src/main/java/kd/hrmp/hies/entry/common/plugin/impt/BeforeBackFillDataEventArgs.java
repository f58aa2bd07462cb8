/*
 * Passes the rows that are about to be written back into the entry to the before-back-fill event,
 * alongside the import context.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "分录回填数据前事件参数")
public class BeforeBackFillDataEventArgs extends EntryImportBaseEventArgs {

    /**
     * The rows to fill back; null until setRowData is called, and the list is stored as given.
     */
    private List<ImportBillData> rowData;

    public BeforeBackFillDataEventArgs(EntryImportContext context) {
        super(context);
    }

    public List<ImportBillData> getRowData() {
        return rowData;
    }

    public void setRowData(List<ImportBillData> rowData) {
        this.rowData = rowData;
    }
}
