/*
 * Holds the shared inputs that the entry import validators read during one validation pass, such
 * as ignored fields, field permissions, cell positions, format lists and template data. Most
 * members are plain get/set pairs that store and return the caller's object as is, so every
 * validator holding these params sees the same map or list. Three differ. The telephone and email
 * field lists are created on first use and only grow through add calls. The no-permission fields
 * are kept per entity through a keyed setter and getter. A reader gets null until the matching
 * setter or add has run, except getNonFieldPermMap, which returns an empty set while nothing was
 * ever stored.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

/**
 * @description 入职模型数据导入校验参数
 */
public class EntryDataValidateParams {

    /**
     * 忽略校验的字段的一级字段标识
     */
    private List<String>                   ignoreValidateField;

    /**
     * 需要校验必填字段的实体 key：实体标识，value：实体下必填字段
     */
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;

    /**
     * 模型基础数据容器
     */
    private BaseDataContainer baseDataContainer;

    /**
     * 管理范围内的行政组织
     */
    private Map<String, Object> orgMap;

    /**
     * 需要校验手机号格式的字段
     */
    private List<String>       needFormatTelFields;

    /**
     * 需要校验邮箱格式的字段
     */
    private List<String>       needFormatEmailFields;

    /**
     * 国家区号
     */
    private Map<String, String> countryToAreaCode;

    /**
     * 无字段权限的字段 key：实体标识，value：字段集合
     */
    private Map<String, Set<String>> nonFieldPermMap;

    /**
     * 实体下字段的单元格信息
     */
    private Map<String, String> cellIndexOfEntities;

    /**
     * 实体下字段的单元格名称信息
     */
    private Map<String, String> cellNameIndexOfEntities;

    /**
     * 日期区间字段：key：起始字段，value：结束字段
     */
    private Map<String, String> dateRangeFields;

    /**
     * 时间区间字段：key：起始字段，value：结束字段
     */
    private Map<String, String> timeRangeFields;

    /**
     * 字段描述标记，如必填、非空的标记，如：[必填]
     */
    private Map<String, String> marksMap;

    /**
     * 入职导入启动器
     */
    private EntryImportStarter importStarter;

    /**
     * 自定义参数
     */
    private Object customParam;

    /**
     * 模板中的默认值
     */
    private JSONObject tplFieldDefValue;

    /**
     * f7扩展字段的唯一性索引
     */
    private Map<String, String> f7ExtUniqueValMap;

    /**
     * f7扩展字段的唯一性索引(key:扩展字段标识)
     */
    private Map<String, Map<String, String>> f7ExtUniqueValFieldMap;

    /**
     * The ignore list holds level-one field keys; the format validator compares it against
     * MethodUtil.getLevelOneKey of each property name, and only after a check has already failed,
     * so a listed field is still checked but its telephone, email, format and text-length errors
     * are not written.
     */
    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public Map<String, String> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public void setCellIndexOfEntities(Map<String, String> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, String> getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    public void setCellNameIndexOfEntities(Map<String, String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public Map<String, Object> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Object> orgMap) {
        this.orgMap = orgMap;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Stays null until the first addNeedFormatTelFields call; the format validator calls contains
     * on this result for every non-empty property, so it must have been added to, even with an
     * empty list, before validation runs.
     */
    public List<String> getNeedFormatTelFields() {
        return needFormatTelFields;
    }

    /**
     * Appends rather than replaces, so repeated calls accumulate fields and a field passed twice
     * is held twice; the creation on the first call is what turns the getter from null into a
     * list.
     */
    public void addNeedFormatTelFields(List<String> needFormatTelFields) {
        if(this.needFormatTelFields == null) {
            this.needFormatTelFields = new ArrayList<>();
        }
        this.needFormatTelFields.addAll(needFormatTelFields);
    }

    public List<String> getNeedFormatEmailFields() {
        return needFormatEmailFields;
    }

    /**
     * Works like the telephone version: creates the list on first use and appends, and the format
     * validator likewise needs it non-null before checking any property.
     */
    public void addNeedFormatEmailFields(List<String> needFormatEmailFields) {
        if(this.needFormatEmailFields == null) {
            this.needFormatEmailFields = new ArrayList<>();
        }
        this.needFormatEmailFields.addAll(needFormatEmailFields);
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * Returns a fresh empty set when no entity was ever registered, but null when other entities
     * were registered and this one was not; the field control validator treats both as nothing to
     * check.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if(nonFieldPermMap == null) {
            return new HashSet<>();
        }
        return nonFieldPermMap.get(entityNum);
    }

    /**
     * Stores the set under the entity key and replaces any set stored earlier for that key; the
     * first call creates the backing map, after which the getter returns null rather than an empty
     * set for unknown entities.
     */
    public void setNonFieldPermMap(String entityNum, Set<String> nonFieldPermMap) {
        if(this.nonFieldPermMap == null) {
            this.nonFieldPermMap = new HashMap<>();
        }
        this.nonFieldPermMap.put(entityNum,nonFieldPermMap);
    }

    public Map<String, String> getDateRangeFields() {
        return dateRangeFields;
    }

    public void setDateRangeFields(Map<String, String> dateRangeFields) {
        this.dateRangeFields = dateRangeFields;
    }

    public Map<String, String> getTimeRangeFields() {
        return timeRangeFields;
    }

    public void setTimeRangeFields(Map<String, String> timeRangeFields) {
        this.timeRangeFields = timeRangeFields;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    public EntryImportStarter getImportStarter() {
        return importStarter;
    }

    public void setImportStarter(EntryImportStarter importStarter) {
        this.importStarter = importStarter;
    }

    public Map<String, String> getMarksMap() {
        return marksMap;
    }

    public void setMarksMap(Map<String, String> marksMap) {
        this.marksMap = marksMap;
    }

    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public void setTplFieldDefValue(JSONObject tplFieldDefValue) {
        this.tplFieldDefValue = tplFieldDefValue;
    }

    public Map<String, String> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, String> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, String>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }
}
