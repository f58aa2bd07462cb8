/*
 * Reports imported basedata references whose id lies outside the ids that a controlled basedata
 * allows. validate walks every field group of every bill. checkData picks out single or
 * multi-value references whose entity is listed as controlled. checkControlledRefBD looks up the
 * allowed ids by use organization, falling back to the current user, and writes a row error naming
 * the cell and the entered value. The container and the extra unique-value maps come from the
 * shared validate parameters.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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

/**
 * @Description: 受控基础资料校验
 */
public final class EntryControlledBDValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryControlledBDValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // Null or empty input writes nothing to the log.
        if (billDataList == null || billDataList.isEmpty()) {
            return;
        }
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        for (ImportBillData billData : billDataList) {
            billData.getData().values().forEach(json -> checkData(importLog, billData, baseDataContainer, json));
        }

    }

    /**
     * Each value of a bill's data is read as a JSONObject whose values are either one basedata
     * reference (an object) or a multi-select list of them (an array).
     */
    private void checkData(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer, Object json) {
        ((JSONObject) json).values().forEach(bdJson -> {
            if (bdJson instanceof JSONObject) {
                String val = ((JSONObject) bdJson).getString("$basedataentity");
                if (StringUtils.isNotEmpty(val)
                        && baseDataContainer.getAllControlledBDPermTable().contains(val)) {
                    checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) bdJson);
                }
            } else if (bdJson instanceof JSONArray) {
                // For a list, only the first element's entity is tested; when it is controlled,
                // every element is checked.
                String val = ((JSONArray) bdJson).getJSONObject(0).getString("$basedataentity");
                if (StringUtils.isNotEmpty(val)
                        && baseDataContainer.getAllControlledBDPermTable().contains(val)) {
                    JSONArray basedataJsonArray = (JSONArray) bdJson;
                    basedataJsonArray.forEach(jsonObject ->
                            checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject) jsonObject));
                }
            }
        });
    }

    /**
     * 校验受控中字段关联的基础资料
     */
    private void checkControlledRefBD(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer, JSONObject basedata) {
        final String baseDataEntity = basedata.getString("$basedataentity");
        List<Long> controlledBDPermIds = baseDataContainer.getControlledBDPermTable(baseDataEntity,
                basedata.getLong("$useOrgId"));
        // A null lookup means there is no table for that use organization, so the id list keyed by
        // the current user id is tried instead.
        if (controlledBDPermIds == null) {
            controlledBDPermIds = baseDataContainer.getControlledBDPermTable(baseDataEntity,
                    RequestContext.get().getCurrUserId());
            LOGGER.info("ControlledBDPermValidator_checkControlledRefBD(),currUserId:{}",
                    RequestContext.get().getCurrUserId());
        }

        // If the list is still null, no restriction is known and the reference passes; otherwise
        // its id must be in the list. Example: with allowed [10, 12], id 11 is reported and id 12
        // passes.
        if (controlledBDPermIds == null || controlledBDPermIds.contains(basedata.getLong("id"))) {
            return;
        }

        LOGGER.info("EntryControlledBDValidator.checkControlledRefBD(),baseDataNum:{},useOrg:{},id:{}",
                basedata.getString("$basedataentity"),
                basedata.getLong("$useOrgId"),
                basedata.getLong("id"));
        // Cell position and header are derived from the reference's field key; its first-level key
        // selects the format and unique-value settings below.
        String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"));

        Map<String, Map<String, Object>> bdFieldMainPropName =
                getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
        String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        // 存放额外的值唯一型字段映射Map，取值的时候根据二级字段（父字段_唯一业务值）来取[{表头Key},{字段_基础资料唯一业务值}]
        Map<String, String> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, String>> f7ExtUniqueValFieldMapGroup =
                getDataValidateParams().getF7ExtUniqueValFieldMap();
        // computeIfAbsent also stores an empty map for this field in the shared group, so later
        // calls see the same instance.
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMapGroup)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMapGroup.computeIfAbsent(fieldKey,
                    val -> Maps.newHashMapWithExpectedSize(0));
        }
        Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldKey);
        String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(getDataValidateParams().getImportStarter()
                .getImportContext(), fieldKey);
        // Error code 7 is written for the bill's whole row range; the third argument is the
        // entered value rebuilt from the format, the main property names and any extra unique
        // values.
        DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(),
                billData.getEndIndex(), billData.getStartIndex(),
                new Object[]{cellIndex, getCellName(cellIndex),
                getPutWhereKey(basedata, baseDataFormat, fieldMainPropName, billData.getData(), getExtF7UniqueVal(fieldKey),
                        f7ExtUniqueValFieldMap)});

    }

    /**
     * Returns the field's comma-separated extra unique value names, so "number,name" gives two
     * names. It returns null when the map is empty or has no entry for the field, because
     * StringUtils.split returns null for null.
     */
    private String[] getExtF7UniqueVal(String fieldKey) {
        Map<String, String> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (!ObjectUtils.isEmpty(f7UniqueValMap)) {
            return StringUtils.split(f7UniqueValMap.get(fieldKey), ",");
        }
        return null;
    }

}
