/*
 * Validator for the AFTER phase. For each value in every row's data, it checks that a non-blank
 * "end" comes with a non-blank "start"; values with a blank "end" are skipped.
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
public class DoubleMustInputEntryValidateHandler extends AbstractEntryValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDatas, ImportLog entryLog) {
        if(CollectionUtils.isEmpty(billDatas))
        {
            return;
        }
        // Unlike the Control validators, this one iterates the given rows directly instead of a
        // JSON copy.
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();

            data.forEach((k, v) -> {
                String end = ((JSONObject) v).getString("end");
                if(StringUtils.isBlank(end))
                {
                    // This return leaves only the lambda for the current key; forEach goes on with
                    // the next value.
                    return;
                }
                String start = ((JSONObject) v).getString("start");
                if(StringUtils.isBlank(start))
                {
                    //log
                }
            });

        }
    }
}
