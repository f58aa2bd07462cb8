// Stand-in for the host platform: what the template field tree builder needs for one entity (view, entry, flags, saved field data).
package kd.hr.hies.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class EntityFieldContext {

    private final IFormView view;
    private final String entityNumber;
    private final String treeEntryEntity;
    private final boolean importFlag;
    private final boolean openFlag;
    private final String uniqueVal;
    private final Map<String, LinkedHashMap<String, Object>> dataMap;
    private boolean needPrimaryKey;
    private Boolean inhRelation = Boolean.FALSE;

    public EntityFieldContext(IFormView view, String entityNumber, String treeEntryEntity, Boolean importFlag,
            Boolean openFlag, Boolean canEdit, Boolean baseCanEdit, String uniqueVal,
            Map<String, LinkedHashMap<String, Object>> dataMap) {
        this.view = view;
        this.entityNumber = entityNumber;
        this.treeEntryEntity = treeEntryEntity;
        this.importFlag = Boolean.TRUE.equals(importFlag);
        this.openFlag = Boolean.TRUE.equals(openFlag);
        this.uniqueVal = uniqueVal;
        this.dataMap = dataMap;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getTreeEntryEntity() {
        return treeEntryEntity;
    }

    public boolean isImportFlag() {
        return importFlag;
    }

    public boolean isOpenFlag() {
        return openFlag;
    }

    public String getUniqueVal() {
        return uniqueVal;
    }

    public Map<String, LinkedHashMap<String, Object>> getDataMap() {
        return dataMap;
    }

    public boolean isNeedPrimaryKey() {
        return needPrimaryKey;
    }

    public void setNeedPrimaryKey(boolean needPrimaryKey) {
        this.needPrimaryKey = needPrimaryKey;
    }

    public Boolean isInhRelation() {
        return inhRelation;
    }

    public void setInhRelation(Boolean inhRelation) {
        this.inhRelation = inhRelation;
    }
}
