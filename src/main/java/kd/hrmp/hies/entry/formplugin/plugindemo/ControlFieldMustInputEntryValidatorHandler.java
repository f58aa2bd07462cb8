/*
 * Validator for the BEFORE phase. For each imported row, every data value whose "controlFlag" is
 * "Y" has its "textfield" value checked for blankness, using the key names from
 * DemoEntryImportPlugin.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.validate.AbstractEntryValidateHandler;

@ExcludeFromJacocoGeneratedReport
public class ControlFieldMustInputEntryValidatorHandler extends AbstractEntryValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> billDatas, ImportLog entryLog) {
        if(CollectionUtils.isEmpty(billDatas))
        {
            return;
        }
        // Works on a copy made by serialising billDatas to JSON and parsing it back, so the
        // caller's objects are never modified through this loop.
        List<ImportBillData> billDataList = JSONObject.parseArray(JSONObject.toJSONString(billDatas), ImportBillData.class);
        for (ImportBillData billData : billDataList) {

            JSONObject data = billData.getData();
            data.forEach((k, v) -> {
                String controlFlag = ((JSONObject) v).getString(DemoEntryImportPlugin.CONTROL_FLAG);
                String entityField = ((JSONObject) v).getString(DemoEntryImportPlugin.ENTITY_FIELD);
                // Only an exact "Y" counts; "y", "N" or a missing flag skips the check.
                if("Y".equals(controlFlag))
                {
                    // StringUtils.isBlank treats null, "" and whitespace-only text alike as blank.
                    if(StringUtils.isBlank(entityField))
                    {
                        //log
                    }
                }
            });
        }

    }
}
