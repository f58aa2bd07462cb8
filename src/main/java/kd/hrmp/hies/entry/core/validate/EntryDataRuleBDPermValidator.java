/*
 * Reports imported basedata references that a data rule on the bill's main entity excludes.
 * validate first collects the basedata entity names that carry data-rule permissions, then walks
 * each bill's field groups. checkData passes single and multi-value references of those entities
 * to checkBaseDataBD. That method compares the id with the allowed ids for the main entity, entity
 * and field, and writes a row error when the id is missing.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class EntryDataRuleBDPermValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryDataRuleBDPermValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.isEmpty()) {
            return;
        }

        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();

        // 保存有关联数据规则基础资料的引入实体编码
        Set<String> baseDataSet = new HashSet<>();
        // Only the first key of each inner map is added; the loop breaks after one entry, so other
        // keys of the same map are not collected.
        baseDataContainer.getAllDataRulePermBasedata().values().forEach(item -> {
            for (Map.Entry<String, Set<Long>> entry : item.entrySet()) {
                baseDataSet.add(entry.getKey());
                break;
            }
        });

        for (ImportBillData billData : billDataList) {

            billData.getData().values().forEach(json -> checkData(importLog, billData, baseDataContainer, baseDataSet, json));

        }

    }

    private void checkData(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer,
                           Set<String> baseDataSet, Object json) {
        ((JSONObject) json).values().forEach(bdJson -> {
            // As with the array branch below, only element 0's entity decides whether the whole
            // multi-select list is checked.
            if (bdJson instanceof JSONObject &&
                    (baseDataSet.contains(((JSONObject) bdJson).getString("$basedataentity")))) {
                checkBaseDataBD(importLog, billData, baseDataContainer, (JSONObject) bdJson);
            } else if (bdJson instanceof JSONArray &&
                    (baseDataSet.contains(((JSONArray) bdJson).getJSONObject(0).getString("$basedataentity")))) {
                JSONArray basedataJsonArray = (JSONArray) bdJson;
                basedataJsonArray.forEach(jsonObject ->
                        checkBaseDataBD(importLog, billData, baseDataContainer, (JSONObject) jsonObject));
            }
        });
    }

    /**
     * 校验有关联业务模型的字段关联的基础资料
     */
    private void checkBaseDataBD(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer,
                                 JSONObject basedata) {
        // The first-level key selects the permission set and, further down, the display format and
        // the unique-value settings.
        final String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        // 存放额外的值唯一型字段映射Map，取值的时候根据二级字段（父字段_唯一业务值）来取[{表头Key},{字段_基础资料唯一业务值}]
        Map<String, String> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, String>> f7ExtUniqueValFieldMapGroup =
                getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapGroup)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapGroup.computeIfAbsent(fieldKey,
                    val -> Maps.newHashMapWithExpectedSize(0));
        }

        // Allowed ids are keyed by the bill's main entity, the basedata entity and the field, so
        // the same basedata may be limited differently per field.
        Set<Long> dataRulePermBasedata = baseDataContainer.getDataRulePermBasedata(billData.getMainEntityId(),
                basedata.getString("$basedataentity"), fieldKey);

        // A null set means no data rule applies to this field, and the reference passes. Example:
        // with the set {5, 8}, id 7 logs an error and id 8 passes.
        if (dataRulePermBasedata == null || dataRulePermBasedata.contains(basedata.getLong("id"))) {
            return;
        }

        LOGGER.info("EntryDataRuleBDPermValidator.checkBaseDataBD(),baseDataNum:{},id:{}",
                basedata.getString("$basedataentity"),
                basedata.getLong("id"));

        String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"));

        Map<String, Map<String, Object>> bdFieldMainPropName =
                getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
        Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldKey);
        String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(getDataValidateParams().getImportStarter()
                .getImportContext(), fieldKey);
        // Error code 24 covers the bill's full row range; its arguments are the cell position, the
        // header name and the entered value rebuilt from the format and the unique values.
        DataValidateServiceHelper.writeRowErrorLog(24, importLog, billData.getSheetName(), billData.getStartIndex(),
                billData.getEndIndex(), billData.getStartIndex(),
                new Object[]{cellIndex, getCellName(cellIndex),
                getPutWhereKey(basedata, baseDataFormat, fieldMainPropName, billData.getData(), getExtF7UniqueVal(fieldKey),
                        f7ExtUniqueValFieldMap)});
    }

    /**
     * Splits the field's comma-separated extra unique value names; returns null when the map is
     * empty or the field has no entry.
     */
    private String[] getExtF7UniqueVal(String fieldKey) {
        Map<String, String> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (!ObjectUtils.isEmpty(f7UniqueValMap)) {
            return StringUtils.split(f7UniqueValMap.get(fieldKey), ",");
        }
        return null;
    }

}
