/*
 * Reports, for each imported bill, every field that the import supplied for an entity but that the
 * user has no field permission on. Each entity's row object is matched against that entity's
 * no-permission set from the shared validate params, and each hit writes one row error of code 4
 * against the bill's row span and the field's cell.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * @description 入职类模型字段控制权限校验
 */
public final class EntryFieldControlValidator extends InnerEntryValidateHandler {

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        for (ImportBillData billData : billDataList) {
            // 对对象下每个实体数据进行校验，获取到对象下每个实体，通过实体对应的值进行判断
            billData.getData().forEach((k, v) -> {
                Set<String> nonFieldPerm = getDataValidateParams().getNonFieldPermMap(k);
                if (nonFieldPerm == null || nonFieldPerm.size() == 0) {
                    return;
                }
                JSONObject rowJSON = (JSONObject) v;
                getErrCollect(importLog, billData, rowJSON, nonFieldPerm);
            });
        }
    }

    private void getErrCollect(ImportLog importLog, ImportBillData billData, JSONObject rowJSON,
                               Collection<String> nonFieldPerm) {
        // containsKey is used, so a field present with a null value still counts as supplied and
        // is reported.
        nonFieldPerm.forEach(field -> {
            if (rowJSON.containsKey(field)) {
                String cellIndex = getCellIndex(field);
                // 该字段无操作权限
                DataValidateServiceHelper.writeRowErrorLog(4, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                    getCellName(cellIndex));
            }
        });
    }
}
