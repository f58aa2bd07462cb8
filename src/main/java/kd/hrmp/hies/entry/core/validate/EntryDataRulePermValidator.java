/*
 * Evaluates the data-rule expression for the main form against each imported bill and writes a row
 * error for each bill the rule rejects. validate loads the expression and settles the constant
 * true and false cases at once. It then takes each variable's value from the form model where it
 * can. putVarValues reads the remaining variables from each bill's data before the formula is run.
 * Model values are shared by all bills, while bill values live in a per-bill copy.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.lang3.StringUtils;

public class EntryDataRulePermValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryDataRulePermValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.isEmpty()) {
            return;
        }

        EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        IDataModel model = importContext.getFormView().getModel();

        String mainFormId = importContext.getMainFormId();
        // The app id used for the rule lookup is resolved from the context's app id and the main
        // form.
        String bizAppId = DataValidateServiceHelper.getPermAppIdPkid(importContext.getAppId(), mainFormId, true);
        // One of two fixed keys is passed, depending on whether the model's id is 0.
        BOSExpression bosExpression =
                DataValidateServiceHelper.getDataRuleScript((long) model.getValue("id") == 0 ?
                        "47156aff000000ac" : "4715a0df000000ac", mainFormId, bizAppId);

        // 数据规则为恒真表达式"1=1"时无需校验
        if ("1=1".equals(bosExpression.getExpression())) {
            return;
        }
        String dataRuleScript = bosExpression.getExpression();
        LOGGER.info("EntryDataRulePermValidator.validate_dataRuleScript:{}", dataRuleScript);
        // A constant-false rule rejects every bill with error code 11 without evaluating anything.
        if ("1!=1".equals(dataRuleScript)) {
            billDataList.forEach(billData ->
                    DataValidateServiceHelper.writeRowErrorLog(11, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                            new Object[0]));
        } else {
            Set<String> vars = bosExpression.getVars();

            // 数据规则值初始化
            Map<String, Object> varValues = new HashMap<>(vars.size());
            LOGGER.info("EntryDataRulePermValidator_validate(),entityId:{},isError:{},bosExpression：{}", mainFormId,
                    bosExpression.isError(), bosExpression.toString());
            // An erroneous or blank expression ends validation with no row errors written.
            if (bosExpression.isError() || StringUtils.isBlank(bosExpression.toString())) {
                return;
            }

            // 模型中取不到值的变量，从导入数据中取值
            Set<String> nonVars = Sets.newHashSetWithExpectedSize(vars.size());

            // Example: "org.number" reads model field org and, if it is a DynamicObject, its
            // number property; a plain "status" is kept only when it is not null. Anything
            // unresolved goes to nonVars, to be read from bill data.
            vars.forEach(tempKey -> {
                if (tempKey.contains(".")) {
                    Object value = model.getValue(tempKey.split("\\.")[0]);
                    if (value instanceof DynamicObject) {
                        varValues.put(tempKey, ((DynamicObject) value).get(tempKey.split("\\.")[1]));
                    } else {
                        nonVars.add(tempKey);
                    }
                } else {
                    Object value = model.getValue(tempKey);
                    if (value != null) {
                        varValues.put(tempKey, value);
                    } else {
                        nonVars.add(tempKey);
                    }
                }
            });
            LOGGER.info("EntryDataRulePermValidator.validate_varValues:{}", varValues);
            billDataList.forEach(billData -> {
                // Each bill starts from the model's values, so a variable missing from this bill
                // does not keep the value a previous bill put there.
                Map<String, Object> billVarValues = new HashMap<>(varValues);
                // Only nonVars are filled from bill data, so values taken from the model are never
                // replaced by imported ones; a later entry matching the same variable overwrites
                // an earlier one.
                billData.getData().entrySet().forEach(entry -> putVarValues(nonVars, billVarValues, entry));

                // A false result writes error code 11 for the bill's row range.
                Object execExcelFormula = FormulaEngine.execExcelFormula(bosExpression.getExpr(), billVarValues);
                if (!(Boolean) execExcelFormula) {
                    DataValidateServiceHelper.writeRowErrorLog(11, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(),
                            new Object[0]);
                }
            });
        }
    }

    /**
     * Keys are compared case-insensitively. For "a.b", b is taken from the entry's value when its
     * key is a. Otherwise b is taken from a nested object a inside that value; a nested value
     * that is no object (text, number, list) gives no value. Each entry value must be a
     * JSONObject for dotted variables.
     */
    private void putVarValues(Set<String> vars, Map<String, Object> varValues, Map.Entry<String, Object> entry) {
        // Example: for variable "org.number", an entry keyed "ORG" gives its value's number. An
        // entry keyed "main" whose value holds an object under org gives that object's number. A
        // match on the whole variable name stores the entry value itself.
        vars.forEach(tempKey -> {
            if (tempKey.equalsIgnoreCase(entry.getKey())) {
                varValues.put(tempKey, entry.getValue());
            } else if (tempKey.contains(".")) {
                String[] split = tempKey.split("\\.");
                if (split[0].equalsIgnoreCase(entry.getKey())) {
                    varValues.put(tempKey, ((JSONObject) entry.getValue()).get(split[1]));
                } else {
                    Object nested = ((JSONObject) entry.getValue()).get(split[0]);
                    JSONObject jsonObject = nested instanceof JSONObject ? (JSONObject) nested : null;
                    if (jsonObject != null) {
                        varValues.put(tempKey, jsonObject.get(split[1]));
                    }
                }
            }
        });
    }

}
