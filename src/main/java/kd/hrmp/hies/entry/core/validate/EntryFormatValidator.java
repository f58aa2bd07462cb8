/*
 * Checks the format of every non-empty value in each imported bill against its entity's metadata
 * and writes one row error per failed check into the import log. validate resolves the main entity
 * type once, then hands each entity's row object and property collection to iterateProp.
 * iterateProp sends each property down exactly one path: telephone, email, or the general format
 * check, and only the general path also runs the text length and combo checks, plus the decimal
 * range check when the format check passes. Telephone, email, format and text-length errors honour
 * the ignore list; combo and decimal range errors do not.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @apiName EntryFormatValidator
 * @description 入职类模型格式校验
 */
public final class EntryFormatValidator extends InnerEntryValidateHandler {

    // 校验工具
    private ValidatorUtils validatorUtils = new ValidatorUtils();

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // 获取模型对应实体
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());
        // Every bill is taken to share the first bill's main entity, and each entity key found in
        // a bill's data must be a key of this map, since its properties are fetched without a null
        // check.
        final Map<String, EntityType> allEntities = entityType.getAllEntities();
        // 字段描述标记，即模板中字段附带的：必填，非空等标记
        Map<String, String> marksMap = getDataValidateParams().getMarksMap();
        // 循环校验导入数据中每个对象
        for (ImportBillData billData : billDataList) {
            // 对对象下每个实体数据进行校验，获取到对象下每个实体，通过实体对应的值进行判断
            billData.getData().forEach((k, v) -> // k:实体标识 ， v: 实体数据内容
            iterateProp(importLog, billData, allEntities.get(k).getProperties(), (JSONObject)v, marksMap));
        }
    }

    /**
     * Walks every property of one entity and reads the value stored under the property's full name
     * in the row object; fieldKey is the level-one key and serves only the ignore-list test.
     */
    private void iterateProp(ImportLog importLog, ImportBillData billData, DataEntityPropertyCollection properties,
                             JSONObject data, Map<String, String> marksMap) {
        // One list is reused across properties and cleared before each check, so
        // errorCollect.get(0) always holds the current property's first message.
        ArrayList<String> errorCollect = Lists.newArrayListWithCapacity(16); // 用于收集单元格存在的错误
        for (IDataEntityProperty property : properties) {
            String fieldKey = MethodUtil.getLevelOneKey(property.getName());
            // 实体数据有值，才进行校验
            Object keyValue = data.get(property.getName());
            // Absent and null values skip every check below, so an empty cell never yields a
            // format, length or combo error.
            if (Objects.isNull(keyValue)) {
                continue;
            }
            List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
            // Telephone fields are checked against the area code map and, pass or fail, end with
            // continue, so they never reach the general format, text length or combo checks; a
            // failure logs code 1 with the checker's first message.
            if (getDataValidateParams().getNeedFormatTelFields().contains(property.getName())) {
                errorCollect.clear();
                // 手机号格式校验
                ValidatorUtils.checkTelFormat((String)keyValue, errorCollect,
                    getDataValidateParams().getCountryToAreaCode());
                if (errorCollect.size() > 0) {
                    // The check has already run for an ignored field; only its log entry is
                    // suppressed.
                    if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)) {
                        continue; // 忽略校验字段
                    }
                    // 在实体v中获取该字段k,对应的在excel中对应单元格index
                    final String cellIndex = getCellIndex(property.getName());
                    // 手机格式不对
                    DataValidateServiceHelper.writeRowErrorLog(1, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                        errorCollect.get(0));
                }
                continue;
            }
            // 邮箱格式校验
            if (getDataValidateParams().getNeedFormatEmailFields().contains(property.getName())) {
                errorCollect.clear();
                ValidatorUtils.checkEmailFormat((String)keyValue, errorCollect);
                if (errorCollect.size() > 0) {
                    if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)) {
                        continue; // 忽略校验字段
                    }
                    // 在实体v中获取该字段k,对应的在excel中对应单元格index
                    String cellIndex = getCellIndex(property.getName());
                    // 邮箱格式不对
                    DataValidateServiceHelper.writeRowErrorLog(2, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                        getCellName(cellIndex), keyValue);
                }
                continue;
            }
            errorCollect.clear();
            // 字段数据格式校验
            validatorUtils.formatValidate(data, errorCollect, property, marksMap);
            // On a format failure only the decimal range check is skipped; the text length and
            // combo checks below still run, so one bad cell can log several errors.
            if (errorCollect.size() > 0) {
                if (CollectionUtils.isNotEmpty(ignoreValidateField) && ignoreValidateField.contains(fieldKey)) {
                    continue; // 忽略校验字段
                }
                // 在实体v中获取该字段k,对应的在excel中对应单元格index
                String cellIndex = getCellIndex(property.getName());
                // 单元格格式不对
                DataValidateServiceHelper.writeRowErrorLog(3, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                    getCellName(cellIndex), keyValue);
            } else {
                // 校验字段值的范围：金额格式长度精度校验
                checkFieldValueRange(data, billData, importLog, property, data.get(property.getName()));
            }
            // 文本类型字段长度校验
            checkTextFieldLength(importLog, billData, data, property, keyValue);
            // 列表字段内容校验
            checkMulComboField(importLog, billData, data, property, keyValue);
        }
    }

    /**
     * 列表字段内容校验,适配导入多选场景
     * 
     * @param importLog
     * @param billData
     * @param data
     * @param property
     * @param keyValue 字段值
     */
    private void checkMulComboField(ImportLog importLog, ImportBillData billData, JSONObject data,
        IDataEntityProperty property, Object keyValue) {
        // The map always gets an entry for this property, so the later guard always passes; keys
        // are item names in the current locale and values are stored item values, so the import
        // must carry display names.
        Map<String, Map<String, Object>> comboItems = new HashMap<>(16);
        if (property instanceof ComboProp) {
            Map<String, Object> items = new HashMap<>(16);
            comboItems.put(property.getName(), items);
            ComboProp comboProp = (ComboProp)property;
            for (ValueMapItem item : comboProp.getComboItems()) {
                items.put(item.getName().getLocaleValue(), item.getValue());
            }
            boolean isValidCombo = true;
            if (!comboItems.isEmpty() && comboItems.containsKey(property.getName())) {
                Map<String, Object> fieldVal = comboItems.get(property.getName());
                String comboVal = keyValue.toString();
                // The full-width comma is tested first, so a value containing both kinds is split
                // only on it and a part still holding an ASCII comma matches nothing. Example with
                // items Male and Female: "Male,Female" gives two known names and passes,
                // "Male,Other" fails.
                if (comboVal.contains("，")) {
                    isValidCombo = checkComboValue(fieldVal, comboVal, "，");
                } else if (comboVal.contains(",")) {
                    isValidCombo = checkComboValue(fieldVal, comboVal, ",");
                } else {
                    // A single value must equal a display name whose stored value is non-empty;
                    // ObjectUtils.isEmpty counts both null and an empty string as a miss.
                    Object returnVal = fieldVal.get(keyValue);
                    if (ObjectUtils.isEmpty(returnVal)) {
                        isValidCombo = false;
                    }
                }
            }
            // The value shown in the code 22 error is cut to 30 characters.
            if (!isValidCombo) {
                String cellIndex = getCellIndex(property.getName());
                // 单元格格式不对
                DataValidateServiceHelper.writeRowErrorLog(22, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                    getCellName(cellIndex), optimizeTipsValue(keyValue.toString()));
            }
        }
    }

    /**
     * Returns false on the first part with no matching name; parts are not trimmed, so "Male,
     * Female" fails, and split drops trailing empty parts, so "Male," is judged like "Male" while
     * "Male,,Female" fails.
     */
    private boolean checkComboValue(Map<String, Object> fieldVal, String comboVal, String separator) {
        String[] split = comboVal.split(separator);
        for (String str : split) {
            String val = (String)fieldVal.get(str);
            if (Objects.isNull(val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * description: 校验字段值的范围<br>
     * 金额格式长度精度校验<br>
     * 
     * @param property 实体下的字段
     * @param value 字段值
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkFieldValueRange(JSONObject data, ImportBillData billData, ImportLog importLog,
        IDataEntityProperty property, Object value) {
        if (Objects.isNull(value)) {
            return;
        }
        // 金额格式长度精度校验
        if (property instanceof DecimalProp) {
            // checkScope decides the allowed magnitude, and a failure logs code 25 with the data
            // scope; both decimal errors take the row from the row object's $excelIndex rather
            // than the bill's start index.
            if (!((DecimalProp)property).checkScope(value)) {
                // 在实体v中获取该字段k,对应的在excel中对应单元格index
                final String cellIndex = getCellIndex(property.getName());
                // 金额超出范围
                DataValidateServiceHelper.writeRowErrorLog(25, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex,
                    getCellName(cellIndex), optimizeTipsValue(value.toString()),
                    ((DecimalProp)property).getDataScope());
            } else {
                if (value != null) {
                    String valueTemp = String.valueOf(value);// 正则匹配必须是字符串
                    // Precision counts all digits and scale the fraction digits: with precision 10
                    // and scale 2, up to 8 integer and 2 fraction digits are allowed, so
                    // "12345678.99" and "-5" pass while "123.456" and "123456789" log code 28.
                    int integerPlaces = ((DecimalProp)property).getPrecision() - ((DecimalProp)property).getScale();
                    int decimalPlaces = ((DecimalProp)property).getScale();
                    // Precision and scale both zero means no length limit is configured, so the
                    // pattern check is skipped.
                    if (integerPlaces == 0 && decimalPlaces == 0) {
                        return;
                    }
                    // Only an upper-case E is detected; "1.5E+3" becomes "1500" before matching,
                    // since the pattern accepts only sign, digits and a point.
                    if (valueTemp.contains("E")) {
                        // 避免科学计数法影响
                        valueTemp = new BigDecimal(valueTemp).toPlainString();
                    }
                    Pattern pattern;
                    // With a positive scale either a decimal with 1 to scale fraction digits or a
                    // plain integer matches; with scale zero only integers match, so "3.0" fails.
                    if (decimalPlaces > 0) {
                        // 普通表达式
                        pattern = Pattern.compile(
                            "^[-+]?([0-9]{1," + integerPlaces + "})[.]([0-9]{1," + decimalPlaces + "})$" + // 小数，小数位最长为decimalPlaces
                                "|^[-+]?[0-9]{1," + integerPlaces + "}$"); // 贪婪匹配，整数位最长为integerPlaces位
                    } else {
                        pattern = Pattern.compile(
                            "^[-+]?[0-9]{1," + integerPlaces + "}$"); // 贪婪匹配，整数位最长为integerPlaces位
                    }
                    Matcher matcher = pattern.matcher(valueTemp);
                    if (!matcher.matches()) {
                        // 在实体v中获取该字段k,对应的在excel中对应单元格index
                        final String cellIndex = getCellIndex(property.getName());
                        // 金额长度不对
                        DataValidateServiceHelper.writeRowErrorLog(28, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), data.getIntValue("$excelIndex"), cellIndex,
                            getCellName(cellIndex), optimizeTipsValue(value.toString()), integerPlaces, decimalPlaces);
                    }
                }
            }
        }
    }

    /**
     * 文本类型字段长度校验，超出配置的最小值、最大值时记录错误
     * 
     * @param importLog
     * @param billData
     * @param data
     * @param property
     * @param keyValue 字段值
     */
    private void checkTextFieldLength(ImportLog importLog, ImportBillData billData, JSONObject data,
        IDataEntityProperty property, Object keyValue) {

        if (Objects.isNull(keyValue)) {
            return;
        }
        // 不校验未设置长度（0-0）的标识类字段
        if (property.getName().endsWith("tag") && ((TextProp)property).getMaxLenth() == 0
            && ((TextProp)property).getMinLenth() == 0) {
            return;
        }

        List<String> ignoreValidateField = getDataValidateParams().getIgnoreValidateField();
        // Multi-language text is tested first; its value is read as a JSON object of per-language
        // values, each held to the same bounds and reported at the cell named property.language.
        if (property instanceof MuliLangTextProp) {
            int maxLenth = ((TextProp)property).getMaxLenth();
            int minLenth = ((TextProp)property).getMinLenth();
            data.getJSONObject(property.getName()).forEach((fieldKey, fieldValue) -> {
                if (Objects.isNull(fieldValue)) {
                    return;
                }
                // Length counts UTF-16 chars; with bounds 2 and 5, "abcdefg" (7) fails and logs
                // code 21 with the range text "[2,5]".
                if (fieldValue.toString().length() > maxLenth || fieldValue.toString().length() < minLenth) {
                    if (CollectionUtils.isNotEmpty(ignoreValidateField)
                        && ignoreValidateField.contains(MethodUtil.getLevelOneKey(property.getName()))) {
                        return; // 忽略校验字段
                    }
                    // 在实体v中获取该字段k,对应的在excel中对应单元格index
                    String cellIndex = getCellIndex(property.getName().concat(".").concat(fieldKey));
                    DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                        getCellName(cellIndex), optimizeTipsValue(fieldValue.toString()),
                        "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));
                }
            });
        } else if (property instanceof TextProp) {
            int maxLenth = ((TextProp)property).getMaxLenth();
            int minLenth = ((TextProp)property).getMinLenth();
            // Plain text checks the value's toString and reports at the property's own cell.
            if (keyValue.toString().length() > maxLenth || keyValue.toString().length() < minLenth) {
                if (CollectionUtils.isNotEmpty(ignoreValidateField)
                    && ignoreValidateField.contains(MethodUtil.getLevelOneKey(property.getName()))) {
                    return; // 忽略校验字段
                }
                // 在实体v中获取该字段k,对应的在excel中对应单元格index
                String cellIndex = getCellIndex(property.getName());
                // 文本字段长度不对，配置最大值最小值
                DataValidateServiceHelper.writeRowErrorLog(21, importLog, billData.getSheetName(),
                    billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                    getCellName(cellIndex), optimizeTipsValue(keyValue.toString()),
                    "[".concat(String.valueOf(minLenth)).concat(",").concat(String.valueOf(maxLenth)).concat("]"));
            }
        }
    }

    /*
     * 提示值超过30个字符时截断
     */
    private String optimizeTipsValue(String fieldValue) {
        // A 35-character value is shown as its first 30 characters plus "...", 33 in all; values
        // of 30 or fewer come back unchanged.
        if (fieldValue.length() > 30) {
            fieldValue = fieldValue.substring(0, 30).concat("...");
        }
        return fieldValue;
    }
}
