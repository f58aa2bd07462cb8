/*
 * Holds the settings for writing one field's column header into a template: column width, caption,
 * required flag, input type, decimal formatting, dropdown options, referenced base-data entity and
 * import attribute, the metadata property, display name and description. Every member is a plain
 * field with a getter and setter, so the object has no logic of its own. Fields left unset keep
 * Java defaults: 0 for colWidth, false for isMustInput and null for the rest.
 */
package kd.hrmp.hies.entry.common.dto;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 字段标题的格式数据
 **/
public class FieldHeaderWriterFormat {
    /**
     * 列宽
     */
    private int colWidth;
    /**
     * 字段标题
     */
    private String comment;
    /**
     * 是否必填
     */
    private boolean isMustInput;
    /**
     * 录入类型
     */
    private String inputType;
    /**
     * 小数格式化
     *
     * decimalFormatFlag 是否有小数标识
     */
    private Map<String,Object> decimalFormat;
    /**
     * 基础资料字段存放的基础资料的属性
     *
     * 例：
     * <br>
     * bizorg.structproject
     *
     */
    private String propType;

    /**
     * 下拉框的可选值
     */
    private Object dropdownValues;

    /**
     * F7 基础资料的实体名
     */
    private String bdEntityName;

    /**
     * F7基础资料导入属性名
     */
    private String imptattr;

    /**
     * 模板中字段对应的属性
     */
    private IDataEntityProperty prop;

    /**
     * 字段实际展示名称
     */
    private String displayName;

    /**
     * 属性描述
     */
    private String entityDescription;

    public int getColWidth() {
        return colWidth;
    }

    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The getter is isMustInput and the setter is setMustInput, a JavaBean boolean pair, so bean
     * tools see the property as mustInput.
     */
    public boolean isMustInput() {
        return isMustInput;
    }

    public void setMustInput(boolean mustInput) {
        isMustInput = mustInput;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller that edits it changes this format's
     * decimal settings.
     */
    public Map<String, Object> getDecimalFormat() {
        return decimalFormat;
    }

    public void setDecimalFormat(Map<String, Object> decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    public String getPropType() {
        return propType;
    }

    public void setPropType(String propType) {
        this.propType = propType;
    }

    /**
     * Typed as Object, so this class puts no limit on the shape of the dropdown values; readers
     * must cast to whatever the writer stored.
     */
    public Object getDropdownValues() {
        return dropdownValues;
    }

    public void setDropdownValues(Object dropdownValues) {
        this.dropdownValues = dropdownValues;
    }

    public String getBdEntityName() {
        return bdEntityName;
    }

    public void setBdEntityName(String bdEntityName) {
        this.bdEntityName = bdEntityName;
    }

    public String getImptattr() {
        return imptattr;
    }

    public void setImptattr(String imptattr) {
        this.imptattr = imptattr;
    }

    /**
     * Returns the same IDataEntityProperty instance that was passed to setProp.
     */
    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEntityDescription() {
        return entityDescription;
    }

    public void setEntityDescription(String entityDescription) {
        this.entityDescription = entityDescription;
    }
}
