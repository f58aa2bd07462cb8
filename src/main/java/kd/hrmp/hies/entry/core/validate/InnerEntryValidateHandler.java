/*
 * Builds lookup keys for base-data (F7) values and maps field keys to spreadsheet column indexes
 * and names for entry-import validation, while its own validate step checks nothing. The
 * parameters given to setCustomParams supply the import context and both cell maps, so they must
 * be set before getCellIndex or getCellName runs. Key building starts from a DynamicObject row,
 * gathers its number, name or id into JSON and hands that to the JSON overload, which builds the
 * key through ImportServiceHelper. getFieldKey and getCellIndex resolve a base-data format to a
 * property in the same way, with a primary-key property standing for "id".
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

class InnerEntryValidateHandler extends AbstractEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(InnerEntryValidateHandler.class);

    /**
     * Source of the import context and the cell-index and cell-name maps; getCellIndex and
     * getCellName read it without a null check.
     */
    private EntryDataValidateParams customParams;

    public void setCustomParams(EntryDataValidateParams customParams) {
        this.customParams = customParams;
    }

    public EntryDataValidateParams getDataValidateParams() {
        return this.customParams;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Performs no checks, so the rows and the log passed in are left as they are.
     */
    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) { }

    /**
     * Builds the lookup key for one base-data value in a row. The number and name properties
     * listed in bdFieldMainPropName are each read from the row property named customKey followed
     * by that property name, and are skipped when not listed.
     */
    protected Object getPutWhereKey(DynamicObject dynamicObject, String customKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName, String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap) {
        String realNumber = (String) bdFieldMainPropName.get("number");
        String realName = (String) bdFieldMainPropName.get("name");
        JSONObject jsonObject = new JSONObject();
        if (StringUtils.isNotEmpty(realNumber)) {
            jsonObject.put(realNumber, dynamicObject.get(customKey.concat(realNumber)));
        }
        if (StringUtils.isNotEmpty(realName)) {
            jsonObject.put(realName, dynamicObject.get(customKey.concat(realName)));
        }
        // number_name adds the "$bdSplit" entry set to "##", and the id format takes the row's own
        // "id" without the customKey prefix.
        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("$bdSplit", "##");
        }
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("id", dynamicObject.get("id"));
        }
        // billJson is passed as null, so the other overload appends no extension values; they are
        // appended here instead, each as "," plus the row's value for that property name, with no
        // renaming through f7ExtUniqueValFieldMap.
        Object putWhereKey = getPutWhereKey(jsonObject, baseDataFormat, bdFieldMainPropName, null, extF7UniqueVal, f7ExtUniqueValFieldMap);
        if (ObjectUtils.isNotEmpty(extF7UniqueVal)) {
            for (String ext : extF7UniqueVal) {
                putWhereKey += "," + dynamicObject.getString(ext);
            }
        }
        LOGGER.info("InnerEntryValidateHandler.getPutWhereKey()_customKey:{},baseDataFormat:{},bdFieldMainPropName:{},putWhereKey:{}", customKey, baseDataFormat, bdFieldMainPropName, putWhereKey);
        return putWhereKey;
    }

    /**
     * Gets the base key from ImportServiceHelper and, only when both extension names and billJson
     * are given, appends "," plus each extension value read from billJson. A name is first
     * replaced by its mapping when f7ExtUniqueValFieldMap has one; for example names [a, b], map
     * {a: x} and billJson {x: 1, b: 2} append ",1,2".
     */
    protected Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName, JSONObject billJson, String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap) {
        StringBuilder builder = new StringBuilder();
        //扩展唯一字段的值拼接到key后面
        if (ObjectUtils.isNotEmpty(extF7UniqueVal) && ObjectUtils.isNotEmpty(billJson)) {
            for (String ext : extF7UniqueVal) {
                if(ObjectUtils.isNotEmpty(f7ExtUniqueValFieldMap) && f7ExtUniqueValFieldMap.containsKey(ext)){
                    ext = f7ExtUniqueValFieldMap.get(ext);
                }
                builder.append(",").append(billJson.getString(ext));
            }
        }
        String extValues = builder.toString();
        Object key = ImportServiceHelper.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName);
        if (StringUtils.isNotEmpty(extValues)) {
            key += extValues;
        }
        return key;
    }

    /**
     * Adds the property the format resolves to, so fieldKey "dept" with format "number" mapped to
     * "number" gives "dept.number", and a primary-key property gives "dept.id". number_name leaves
     * fieldKey unchanged.
     */
    protected String getFieldKey(String fieldKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        if (!("number_name".equalsIgnoreCase(baseDataFormat))) {
            Object val = bdFieldMainPropName.get(baseDataFormat);
            String propKey;
            if (val instanceof PKFieldProp) {
                propKey = "id";
            } else {
                propKey = (String) val;
            }
            fieldKey = fieldKey.concat(".").concat(propKey);
        }
        return fieldKey;
    }

    /**
     * Returns the column index for a field key. A direct hit is used as is; otherwise the lookup
     * tries in turn the key plus its base-data format property, the key plus the current language,
     * and for "id" or "<entryKey>.id" the "<entryKey>_id" entry.
     */
    protected String getCellIndex(String fieldKey) {
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
        Map<String, DynamicObject> tplFieldConfig = importContext.getTplFieldConfig();
        Map<String, String> cellIndexOfEntities = this.getDataValidateParams().getCellIndexOfEntities();
        String cellIndex = cellIndexOfEntities.get(fieldKey);
        //若获取不到，需要判断是当前字段是否为基础资料格式化字段，若为格式化字段，则需要从关联的字段中获取单元格索引位置
        try {
            if (StringUtils.isBlank(cellIndex)) {
                DynamicObject fieldDy = tplFieldConfig.get(MethodUtil.getLevelOneKey(fieldKey));
                Map<String, Map<String, Object>> entityBdFieldMainPropName = this.getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(fieldKey);
                if (bdFieldMainPropName != null) {
                    String bdFormat = fieldDy.getString("imptattr");
                    // imptattr is translated through the field's main-prop map when it is a key
                    // there (a primary-key prop gives "id", as in getFieldKey), otherwise it is
                    // used as is.
                    Object mainProp = bdFieldMainPropName.getOrDefault(bdFormat, bdFormat);
                    bdFormat = mainProp instanceof PKFieldProp ? "id" : (String) mainProp;
                    if (cellIndexOfEntities.get(fieldKey.concat(".").concat(bdFormat)) != null) {
                        cellIndex = cellIndexOfEntities.get(fieldKey.concat(".").concat(bdFormat));
                    }
                }
                if (StringUtils.isBlank(cellIndex)) {
                    // Falls back to the column keyed by the field key, a dot and the current
                    // language's string form.
                    cellIndex = cellIndexOfEntities.get(fieldKey.concat(".").concat(Lang.get().toString()));
                }
                if (StringUtils.isBlank(cellIndex)) {
                    if ("id".equals(fieldKey) || importContext.getEntryKey().concat(".id").equals(fieldKey)) {
                        cellIndex = cellIndexOfEntities.get(importContext.getEntryKey().concat("_id"));
                    }
                }
            }

        }catch (NullPointerException ex){
            // A null met anywhere in the fallback chain, such as a field with no template config,
            // ends up here; it is logged and whatever index was found so far is returned.
            LOGGER.info("AbstractEntryValidateHandler.getCellIndex(),fieldKey:{},cellIndexOfEntities:{}",fieldKey,cellIndexOfEntities);
            LOGGER.error(ex);
        }
        // A null or empty result is only logged, not raised, so callers get it back as is.
        if(StringUtils.isEmpty(cellIndex)){
            LOGGER.error("getCellIndex方法返回null值。fieldKey="+fieldKey);
            LOGGER.info("AbstractEntryValidateHandler.getCellIndex(),fieldKey:{},cellIndexOfEntities:{}",fieldKey,cellIndexOfEntities);
        }
        return cellIndex;
    }

    /**
     * Turns a column index into its column name; an empty index gives "" and an index not in the
     * map gives null.
     */
    protected String getCellName(String fieldCellIndex) {
        if (StringUtils.isEmpty(fieldCellIndex)) {
            return "";
        }
        Map<String, String> cellNameIndexOfEntities = this.getDataValidateParams().getCellNameIndexOfEntities();
        return cellNameIndexOfEntities.get(fieldCellIndex);
    }
}
