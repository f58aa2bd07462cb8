/*
 * Validator run in the BEFORE phase. It walks every imported row, and for each value in the row's
 * data whose "controlFlag" is "Y" it checks whether its "cusfield" is blank. The field keys come
 * from the constants in DemoEntryImportPlugin.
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
public class ControlCusFieldMustInputEntryValidatorHandler extends AbstractEntryValidateHandler {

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
        // Round-trips the list through a JSON string to get fresh ImportBillData objects, so work
        // on billDataList cannot alter the caller's rows.
        List<ImportBillData> billDataList = JSONObject.parseArray(JSONObject.toJSONString(billDatas), ImportBillData.class);
        for (ImportBillData billData : billDataList) {

            JSONObject data = billData.getData();
            data.forEach((k, v) -> {
                // Every value in the row data must be a JSONObject; a value of any other type
                // throws ClassCastException here.
                String controlFlag = ((JSONObject) v).getString(DemoEntryImportPlugin.CONTROL_FLAG);
                String cusField = ((JSONObject) v).getString(DemoEntryImportPlugin.CUS_FIELD);
                if("Y".equals(controlFlag))
                {
                    if(StringUtils.isBlank(cusField))
                    {
                        //log
                    }
                }
            });
        }

    }
}
