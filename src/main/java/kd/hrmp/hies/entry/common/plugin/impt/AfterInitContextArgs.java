/*
 * Lets the after-context-initialisation event exchange three import settings: the unique field
 * names, an F7 format map from string to string, and the fields to leave out of validation. Every
 * field starts null, and the setters store the given collections without copying or checking them.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 初始化上下文后的事件参数
 */
@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 7773305493330063016L;

    /**
     * Names of the fields listed as unique for the import.
     */
    private List<String> uniqueFields;

    private Map<String, String> f7formatCfg;

    /**
     * Names of the fields that validation should skip.
     */
    private List<String> ignoreValidateField;

    public AfterInitContextArgs(EntryImportContext context) {
        super(context);
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
