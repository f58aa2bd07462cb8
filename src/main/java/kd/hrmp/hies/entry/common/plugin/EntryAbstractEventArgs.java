/*
 * Common base of the entry event arguments, adding the form view, its data model, the entity id,
 * the entry key and the template type to the inherited extension parameters. One constructor takes
 * only the view and derives the model from it. The other takes custom parameters and an explicit
 * model, and forwards extParams and customParams to the parent constructor.
 */
package kd.hrmp.hies.entry.common.plugin;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hies.common.dto.AbstractEventArgs;

public abstract class EntryAbstractEventArgs extends AbstractEventArgs {
    private static final long serialVersionUID = 4764997579254192936L;

    /**
     * Both the Jackson and the fastjson annotations are present, so the view and the model below
     * are left out whichever of the two libraries serializes these args.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;

    @JsonIgnore
    @JSONField(serialize = false)
    private IDataModel dataModel;

    private String entityId;

    private String entryKey;

    private String tplType;

    public EntryAbstractEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        setExtParams(extParams);
        this.formView = formView;
        // A null view gives a null model instead of an exception; this constructor does not pass
        // customParams to the parent.
        this.dataModel = formView == null ? null : formView.getModel();
        this.entityId = entityId;
        this.entryKey = entryKey;
        this.tplType = tplType;
    }

    public EntryAbstractEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams,customParams);
        this.formView = formView;
        this.dataModel = dataModel;
        this.entityId = entityId;
        this.entryKey = entryKey;
        this.tplType = tplType;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public IDataModel getDataModel() {
        return dataModel;
    }

    public void setDataModel(IDataModel dataModel) {
        this.dataModel = dataModel;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }
}
