/*
 * Writes parsed import rows into an entry grid of the form view's data model. addRow creates a new
 * grid row and fills it, and updateRow rewrites existing rows located by their seq. Both walk the
 * context's entry field map and turn each raw JSON value into a model value through getFieldValue,
 * chosen by property type. For multi-value combos getFieldValue calls getComboValue.
 * EntryImportContext supplies the shared view, entry key, field map, cell addresses and import
 * log, and bad combo captions are written to that log instead of thrown.
 */
package kd.hrmp.hies.entry.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.time.LocalTime;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ImportService {

    private static final Log LOGGER = LogFactory.getLog(ImportService.class);


    /**
     * Appends one row and sets every field in the context's field map from addJsonData, then flags
     * the new entry object as business-changed.
     */
    public static void addRow(JSONObject addJsonData, ImportBillData data,
                              Map<String, Map<String, Object>> comboItems, EntryImportContext importContext) {
        IDataModel model = importContext.getFormView().getModel();
        String entryKey = importContext.getEntryKey();
        // The returned index addresses every setValue call below, so all values go into this new
        // row.
        int rowNumber = model.createNewEntryRow(entryKey);
        Iterator<Map.Entry<String, IDataEntityProperty>> it = importContext.getEntryAllFields().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IDataEntityProperty> next = it.next();
            IDataEntityProperty field = next.getValue();
            Object val = getFieldValue(next.getKey(), comboItems, addJsonData, field, data, importContext);
            // A multilingual value arrives as a map holding the field and its "_tag" companion,
            // and each entry is set separately; continue skips the generic setValue, which would
            // otherwise write the map itself.
            if (field instanceof LargeTextProp) {
                Map<String, Object> result = (Map<String, Object>) val;
                if (result != null) {
                    result.entrySet().forEach((map) -> {
                        model.setValue(map.getKey(), map.getValue(), rowNumber);
                    });
                }
                continue;
            }
            if (val != null) {
                // If parsing fails, the error is logged with the field key and the unconverted
                // value is still written.
                if (field instanceof DateTimeProp) {
                    try {
                        val = HIESUtil.tranImptDateTimeProp(val, field, model.getDataEntity());
                    } catch (ParseException e) {
                        LOGGER.error("tranImptDateTimeProp_key:" + next.getKey(), e);
                    }
                }
                model.setValue(next.getKey(), val, rowNumber);
            }

        }
        DynamicObject entryEntity = null;
        // The row's DynamicObject is fetched from the concrete model type so its state can be
        // marked as changed after all values are set.
        if (model instanceof FormDataModel) {
            entryEntity = ((FormDataModel) model).getEntryEntity(entryKey, rowNumber);
        } else {
            entryEntity = ((BillModel) model).getEntryEntity(entryKey, rowNumber);
        }
        entryEntity.getDataEntityState().setBizChanged(true);
        entryEntity.getDataEntityState().setBizChangeFlags(new long[]{1L});

    }


    /**
     * Applies the same importData to every object in updateDynObjs, rewriting each matching grid
     * row field by field.
     */
    public static void updateRow(List<DynamicObject> updateDynObjs, JSONObject importData, EntryImportContext importContext,
                                 ImportBillData data, Map<String, Map<String, Object>> comboItems) {
        IDataModel model = importContext.getFormView().getModel();
        updateDynObjs.forEach((updateDynObj) -> {
            // seq is 1-based and row indexes are 0-based, so seq 3 updates row 2.
            int rowNumber = updateDynObj.getInt("seq") - 1;
            Iterator<Map.Entry<String, IDataEntityProperty>> it =
                    importContext.getEntryAllFields().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IDataEntityProperty> next = it.next();
                IDataEntityProperty field = next.getValue();
                Object val = getFieldValue(next.getKey(), comboItems, importData, field, data, importContext);
                // A field is written only when the converted value is non-empty and the raw key
                // holds a non-null value.
                if (!ObjectUtils.isEmpty(val) && importData.get(next.getKey()) != null) {
                    if (field instanceof LargeTextProp) {
                        Map<String, Object> result = (Map<String, Object>) val;
                        if (result != null) {
                            result.entrySet().forEach((map) -> {
                                model.setValue(map.getKey(), map.getValue(), rowNumber);
                            });
                        }
                        continue;
                    }
                    if (field instanceof DateTimeProp) {
                        try {
                            val = HIESUtil.tranImptDateTimeProp(val, field, model.getDataEntity());
                        } catch (ParseException e) {
                            LOGGER.error("tranImptDateTimeProp_key:" + next.getKey(), e);
                        }
                    }
                    model.setValue(next.getKey(), val, rowNumber);
                } else {
                    // When the key is present but its value is null or converts to empty, for
                    // example an unmatched combo caption, the cell is cleared. When the key is
                    // absent, the cell keeps its current value.
                    if (importData.containsKey(next.getKey())) {
                        model.setValue(next.getKey(), null, rowNumber);
                    }
                }
            }
        });
    }


    /**
     * 取得界面的字段值
     *
     * @param fieldName 界面标识
     * @param comboItems 下拉项字段
     * @param importData 导入值
     * @param field 界面标识所有的字段
     * @param importContext 导入上下文
     */
    private static Object getFieldValue(String fieldName, Map<String, Map<String, Object>> comboItems, JSONObject importData,
                                        IDataEntityProperty field, ImportBillData data, EntryImportContext importContext) {

        // A missing time value returns "-1" instead of null, so adding a row still writes
        // something for time fields; updateRow leaves them unchanged.
        Object fieldData = importData.get(fieldName);
        if (fieldData == null) {
            if (field instanceof TimeProp) {
                return "-1";
            }
            return null;
        }
        Object returnVal = null;
        // Combo values are converted only when comboItems has a caption map for this field;
        // otherwise the result stays null.
        if (field instanceof ComboProp) {
            if (!comboItems.isEmpty() && comboItems.containsKey(field.getName())) {
                Map<String, Object> fieldVal = comboItems.get(field.getName());
                String comboVal = fieldData.toString();
                // The full-width comma is checked before the ASCII one. "A，B" is split, each
                // caption is mapped and the results are joined with an ASCII comma.
                if (comboVal.contains("，")) {
                    List<String> list = getComboValue(fieldVal, comboVal, "，", data, fieldName, importContext);
                    returnVal = String.join(",", list);
                } else if (comboVal.contains(",")) {
                    List<String> list = getComboValue(fieldVal, comboVal, ",", data, fieldName, importContext);
                    returnVal = String.join(",", list);
                } else {
                    // A single caption is looked up directly. When there is no match, an error
                    // naming the cell address and raw value is logged, and an empty result is
                    // returned.
                    returnVal = fieldVal.get(fieldData);
                    if (ObjectUtils.isEmpty(returnVal)) {
                        String cell = (String) importContext.getCellIndexOfEntities().get(fieldName);
                        String msg = String.format(ResManager.loadKDString("%1$s列值%2$s填写错误，请检查。",
                                HiesEntryRes.EntryImportStarter_1.resId(), "hrmp-hies-entry"), cell, fieldData);
                        importContext.getImportLog().writeRowLog(data.getSheetName(), data.getStartIndex(),
                                data.getEndIndex(), msg);
                    }
                }
            }

        } else if (field instanceof MulBasedataProp) {
            // Expects a JSON array of objects. Elements without "id" are dropped, and the
            // remaining ids are returned as an Object[].
            returnVal = ((JSONArray) fieldData).stream().filter(ele -> ((JSONObject) ele).containsKey("id"))
                    .map(ele -> ((JSONObject) ele).get("id")).collect(Collectors.toList()).toArray();
        }
        //基础资料
        else if (field instanceof BasedataProp) {
            returnVal = ((JSONObject) fieldData).get("id");
        }
        //引入列表
        else if (field instanceof RefBillProp) {
            returnVal = ((JSONObject) fieldData).get("id");
        }
        //时间类型
        else if (field instanceof TimeProp) {
            // Converts the LocalTime to seconds since midnight, so 08:30:15 becomes 8*3600 + 30*60
            // + 15 = 30615.
            LocalTime localTime = (LocalTime) fieldData;
            returnVal = localTime.getHour() * 60 * 60 + localTime.getMinute() * 60 + localTime.getSecond();

        }
        //多语言
        else if (field instanceof LargeTextProp) {
            // The "_tag" value is read alongside the text and may be null; addRow and updateRow
            // write both keys.
            Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
            result.put(fieldName, fieldData);
            Object fieldDataTag = importData.get(fieldName + "_tag");
            result.put(fieldName + "_tag", fieldDataTag);
            returnVal = result;
        } else if (field instanceof AdminDivisionProp) {
            // StringUtils.split treats each '#' as a separator and collapses adjacent ones, so
            // "p##q" yields "q". Any other number of parts leaves the result null.
            String[] split = StringUtils.split((String) fieldData, "##");
            if (split.length == 2) {
                returnVal = split[1];
            }
        } else {
            returnVal = fieldData;
        }
        return returnVal;
    }

    /**
     * Splits comboVal on dot and maps each part through fieldVal; parts are not trimmed, so "A, B"
     * looks up " B". Unmatched parts are logged and left out, so "A,X" with X unknown gives one
     * value plus one log entry. If every part is unmatched, the list is empty and the caller joins
     * it to "".
     */
    public static List<String> getComboValue(Map<String, Object> fieldVal, String comboVal, String dot,
                                             ImportBillData data, String fieldName, EntryImportContext importContext) {
        List<String> list = Lists.newArrayListWithExpectedSize(fieldVal.size());
        String[] split = comboVal.split(dot);
        for (String str : split) {
            String val = (String) fieldVal.get(str);
            if (Objects.nonNull(val)) {
                list.add(val);
            } else {
                String cell = (String) importContext.getCellIndexOfEntities().get(fieldName);
                String msg = String.format(ResManager.loadKDString("%1$s列值%2$s填写错误，请检查。",
                        HiesEntryRes.EntryImportStarter_1.resId(), "hrmp-hies-entry"), cell, str);
                importContext.getImportLog().writeRowLog(data.getSheetName(), data.getStartIndex(),
                        data.getEndIndex(), msg);

            }

        }
        return list;
    }

}
