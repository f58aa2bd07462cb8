/*
 * Before imported rows are back-filled, rewrites the entry object of each row so that its
 * "textfield" value becomes "after edit".
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class BeforeBackFillDataEventPlugin implements HREntryImportPlugin {


    @Override
    public void beforeBackFillData(BeforeBackFillDataEventArgs args) {
        for (ImportBillData billData : args.getRowData()) {
            JSONObject jsonObject = billData.getData();
            // A row without an "entryentity" object is left as it is.
            JSONObject entryinfo = jsonObject.getJSONObject("entryentity");
            if (entryinfo != null) {
                // put replaces a value already stored under "textfield" and adds the key when it
                // is absent; for example {"textfield":"abc"} becomes {"textfield":"after edit"}.
                entryinfo.put("textfield","after edit");
            }
        }
    }

}
