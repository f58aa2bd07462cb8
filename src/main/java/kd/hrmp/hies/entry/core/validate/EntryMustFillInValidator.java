/*
 * Checks each imported bill's per-entity row data for required fields and for start and end date
 * or time pairs, and writes row errors into the import log. validate walks each bill's data
 * object, where each key names an entity and its value holds that entity's cells, and passes that
 * row with the entity's configured required fields to getErrCollect. getErrCollect maps each field
 * name to the key the row uses and reports absent or null values, and multilingual values that are
 * blank in the current language. It then runs checkRangeFields twice, once for date pairs and once
 * for time pairs. checkRangeFields reports pairs with only one side present and hands the rest to
 * compareDateOrTime, which reports a start later than its end.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 必填项校验
 *
 */
public final class EntryMustFillInValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryMustFillInValidator.class);


    /**
     * Returns without logging anything for a null or empty list. Required fields are looked up per
     * entity key, so an entity missing from that map still gets the range checks.
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        if(billDataList == null || billDataList.size() == 0){
            return;
        }
        // 获取需校验的字段集合
        Map<String, List<IDataEntityProperty>> entityToFields = getDataValidateParams().getEntity2MustFillInFields();

        for (ImportBillData billData : billDataList) {
            JSONObject data = billData.getData();
            // Every value in the bill's data is cast to JSONObject, so each entity's cells must be
            // stored as a nested object keyed by field.
            data.forEach((key, value) -> getErrCollect(importLog, billData, (JSONObject) value, entityToFields.get(key)));
        }
    }


    /**
     * 分录字段校验
     *
     * @param importLog             错误记录
     * @param billData              单据信息
     * @param rowJSON               导入信息
     * @param mustFillFields        必填字段
     */
    private void getErrCollect(ImportLog importLog, ImportBillData billData,
                               JSONObject rowJSON, Collection<IDataEntityProperty> mustFillFields) {
        // An entity with no configured required fields still gets the date and time range checks
        // below.
        if (mustFillFields == null) {
            mustFillFields = Collections.emptyList();
        }
        // Null entries are dropped before iteration so the getName call below never sees a null
        // property; on the empty fallback list this removal finds nothing.
        mustFillFields.remove(null);
        //遍历所有必填字段
        mustFillFields.forEach(fieldProp -> {
            String fieldKey = fieldProp.getName();

            // 校验忽略字段列表
            List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
            // A field on the ignore list is skipped only for the required check; the range checks
            // below do not consult that list.
            if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)) {
                return;
            }

            /** 判断id采用entrykey作为key **/
            // 主字段为id，子字段为id
            if (fieldKey.endsWith(".id")) {
                // Field keys ending in .id are stored in the row with underscores, e.g. org.id
                // becomes org_id; every dot is replaced, so a.b.id becomes a_b_id.
                fieldKey = fieldKey.replace(".", "_");
            } else if (fieldKey.equals("id")) {
                // 当只有id(entryKey)作为必填项时，采用entryKey_id作为key
                fieldKey = getDataValidateParams().getImportStarter().getImportContext().getEntryKey() + "_id";
            }

            // A key that is present but maps to null counts as unfilled, the same as an absent
            // key.
            if (!rowJSON.containsKey(fieldKey) || Objects.isNull(rowJSON.get(fieldKey))) {
                if (fieldProp instanceof MuliLangTextProp) {
                    // For a multilingual field the reported key gets the current language code
                    // appended after a dot, so the error points at that language's column.
                    fieldKey = fieldKey.concat(".").concat(Lang.get().toString());
                }
                String cellIndex = getCellIndex(fieldKey);
                // Error type 0 is written against the bill's start row, with the cell index and
                // its display name as message arguments.
                DataValidateServiceHelper.writeRowErrorLog(
                        0,
                        importLog,
                        billData.getSheetName(),
                        billData.getStartIndex(),
                        billData.getEndIndex(),
                        billData.getStartIndex(),
                        new Object[]{cellIndex, getCellName(cellIndex)});
            } else if (fieldProp instanceof MuliLangTextProp) {
                // 多语字段，有值未填写当前语种
                if (StringUtils.isBlank(rowJSON.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {

                    // Reached when the multilingual value exists but its entry for the current
                    // language is blank; the lookup above uses the unconverted property name,
                    // while the reported key uses the converted one.
                    fieldKey = fieldKey.concat(".").concat(Lang.get().toString());
                    String cellIndex = getCellIndex(fieldKey);
                    DataValidateServiceHelper.writeRowErrorLog(
                            0,
                            importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(),
                            billData.getEndIndex(),
                            billData.getStartIndex(),
                            new Object[]{cellIndex, getCellName(cellIndex)});
                }
            }
        });

        // 字段开始与结束日期校验（错误类型12：日期范围，15：时间范围）
        Map<String, String> dateRangeFields = getDataValidateParams().getDateRangeFields();
        // Date pairs use 12 for a missing end, 13 for a missing start and 14 for a start after its
        // end, since checkRangeFields adds 1 and compareDateOrTime adds 2.
        checkRangeFields(billData, importLog, 12,
                dateRangeFields, rowJSON);

        Map<String, String> timeRangeFields = getDataValidateParams().getTimeRangeFields();
        // Time pairs use the same offsets from 15: 16 for a missing start and 17 for a start after
        // its end.
        checkRangeFields(billData, importLog, 15,
                timeRangeFields, rowJSON);
    }

    /**
     * 检验开始与结束的日期或时间
     * @param billData billData
     * @param importLog  importLog
     * @param errType   errType
     * @param dateRangeFields 日期时间范围Map数据
     * @param dataJson dataJson
     */
    private void checkRangeFields(ImportBillData billData, ImportLog importLog, int errType,
                                  Map<String, String> dateRangeFields, JSONObject dataJson) {
        // No configured pairs means nothing to check.
        if (dateRangeFields == null) {
            return;
        }
        // Each map entry pairs a start field key with its end field key.
        dateRangeFields.forEach((key, value) -> {
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)) {
                int rowIndex = billData.getStartIndex();
                // With only the start present, the error points at the missing end cell.
                String cellIndex = getCellIndex(value);
                DataValidateServiceHelper.writeRowErrorLog(errType, importLog, billData.getSheetName(),
                        rowIndex, billData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex)});
            } else if(!dataJson.containsKey(key) && dataJson.containsKey(value)) {
                int rowIndex = billData.getStartIndex();
                // With only the end present, the error points at the missing start cell and uses
                // errType + 1.
                String cellIndex = getCellIndex(key);
                DataValidateServiceHelper.writeRowErrorLog(errType + 1, importLog, billData.getSheetName(),
                        rowIndex, billData.getEndIndex(), rowIndex, new Object[]{cellIndex, getCellName(cellIndex)});
            } else {
                // Reached when both sides are present or both are absent; compareDateOrTime skips
                // the pair unless both are present.
                compareDateOrTime(billData, importLog, errType, dataJson, key, value);
            }
        });
    }

    /**
     * 比较日期或者时间
     * @param billData  billData
     * @param importLog importLog
     * @param errType   errType
     * @param dataJson  dataJson
     * @param key       key
     * @param value     value
     */
    private void compareDateOrTime(ImportBillData billData, ImportLog importLog, int errType, JSONObject dataJson, String key, String value) {
        // 判断日期与实际时间，开始时间是否大于结束时间
        try {
            if (dataJson.containsKey(key) && dataJson.containsKey(value)) {
                // Timestamps are compared only for type 12; equal values pass because after is
                // strict.
                if (errType == 12
                        && ((Timestamp) dataJson.getTimestamp(key)).after((Timestamp) dataJson.getTimestamp(value))) {
                    DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                            new Object[]{getCellIndex(key), getCellIndex(value)});
                } else if (errType == 15
                        && LocalTime.parse(dataJson.getString(key)).isAfter(LocalTime.parse(dataJson.getString(value)))) {
                    // Type 15 values are parsed as ISO local times such as 09:30, and the message
                    // gets both cell indexes so it can name the pair.
                    DataValidateServiceHelper.writeRowErrorLog(errType + 2, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                            new Object[]{getCellIndex(key), getCellIndex(value)});
                }
            }
        }catch (Exception exception){
            // Any failure here, such as a null value, an unparsable time or an unexpected value
            // type, is only logged at info level and the pair gets no error; the remaining pairs
            // are still checked.
            LOGGER.info("EntryMustFillInValidator.compareDateOrTime(),error:{}",exception.getMessage());
        }
    }
}
