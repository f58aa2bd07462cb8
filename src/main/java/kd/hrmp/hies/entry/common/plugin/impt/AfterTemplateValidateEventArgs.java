/*
 * Carries the template's entry field names and an error message for the after-template-validation
 * event; both stay null until set.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "模板校验后事件参数")
public class AfterTemplateValidateEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = -911079898340332777L;

    /**
     * Names of the entry fields found in the template, kept as the given collection.
     */
    private Collection<String> entryFields;

    /**
     * Message text that describes a failed template check.
     */
    private String errorMsg;

    public AfterTemplateValidateEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }


    public Collection<String> getEntryFields() {
        return entryFields;
    }

    public void setEntryFields(Collection<String> entryFields) {
        this.entryFields = entryFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
