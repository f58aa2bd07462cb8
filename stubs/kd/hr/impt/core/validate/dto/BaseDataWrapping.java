// Stand-in for the host platform: everything needed to look up the imported values of one base data field in one query.
package kd.hr.impt.core.validate.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

public class BaseDataWrapping {

    private final IBasedataField prop;
    private final Set<String> selectFields;
    private final Map<Object, JSONObject> whereMap = new LinkedHashMap<>();
    private final List<Map<String, Object>> sourceCondition = new ArrayList<>();
    private final Set<Object> useOrgValue = new LinkedHashSet<>();
    private String appId;
    private String mainFormId;
    private MainEntityType entityType;
    private String baseDataEntityNum;
    private boolean baseDataCtrl;
    private boolean allowDisableData;
    private String[] extF7UniqueVal;
    private String useOrgFieldKey;

    public BaseDataWrapping(IBasedataField prop, Set<String> selectFields, String baseDataFormat) {
        this.prop = prop;
        this.selectFields = selectFields;
    }

    /**
     * Filters finding every record that may match one of the collected values: for each property
     * the values use (number, name, id, extra unique fields), the record's value must be among
     * them; disabled records only when allowed. Null when no value was collected.
     */
    public QFilter[] getQFiltrs(BaseDataContainer container) {
        if (whereMap.isEmpty()) {
            return null;
        }
        Map<String, Set<Object>> valuesByProp = new LinkedHashMap<>();
        for (JSONObject condition : whereMap.values()) {
            condition.forEach((key, value) -> {
                if (!key.startsWith("$") && value != null && StringUtils.isNotEmpty(value.toString())) {
                    valuesByProp.computeIfAbsent(getHRControlQueryKey(key), k -> new LinkedHashSet<>()).add(value);
                }
            });
        }
        List<QFilter> filters = new ArrayList<>();
        valuesByProp.forEach((key, values) -> filters.add(new QFilter(key, "in", new ArrayList<>(values))));
        if (filters.isEmpty()) {
            return null;
        }
        filters.addAll(ImportServiceHelper.getDefaultQFilter(mainFormId, prop, baseDataEntityNum, allowDisableData));
        return filters.toArray(new QFilter[0]);
    }

    /** The current user's data rule on the referenced base data through this field; null when none. */
    public QFilter getBDRefPermQFilters() {
        String formId = StringUtils.defaultIfBlank(mainFormId, entityType == null ? null : entityType.getName());
        return DataValidateServiceHelper.getDataRuleForBdProp(formId, appId, prop.getName(), ImportServiceHelper.VIEW_PERM_ITEM);
    }

    /** Property path on the queried entity; HR person queries read the same property names. */
    public String getHRControlQueryKey(String key) {
        return key;
    }

    public boolean isHRPersonProp() {
        return prop instanceof IQueryProp;
    }

    public void putWhere(Object key, JSONObject condition) {
        whereMap.put(key, condition);
    }

    public Map<Object, JSONObject> getWhereMap() {
        return whereMap;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public IBasedataField getProp() {
        return prop;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getBaseDataEntityNum() {
        return baseDataEntityNum;
    }

    public void setBaseDataEntityNum(String baseDataEntityNum) {
        this.baseDataEntityNum = baseDataEntityNum;
    }

    public boolean isBaseDataCtrl() {
        return baseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        this.baseDataCtrl = baseDataCtrl;
    }

    public void setAllowDisableData(boolean allowDisableData) {
        this.allowDisableData = allowDisableData;
    }

    public String[] getExtF7UniqueVal() {
        return extF7UniqueVal;
    }

    public void setExtF7UniqueVal(String[] extF7UniqueVal) {
        this.extF7UniqueVal = extF7UniqueVal;
    }

    public String getUseOrgFieldKey() {
        return useOrgFieldKey;
    }

    public void setUseOrgFieldKey(String useOrgFieldKey) {
        this.useOrgFieldKey = useOrgFieldKey;
    }

    /** Use orgs met so far (each row may add one). */
    public Set<Object> getUseOrgValue() {
        return useOrgValue;
    }

    public void setUseOrgValue(Object value) {
        useOrgValue.add(value);
    }
}
