/*
 * Carries the arguments for the beforeTemplateValidate event, where plugins can name fields to
 * skip during template validation and supply an F7 format configuration map. The engine passes
 * this one instance to each plugin in order, so each plugin sees what earlier ones set.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.sdk.annotation.SdkPublic;

/**
 * 模板校验前事件参数
 *
 */
@SdkPublic(scriptName = "模板校验前事件参数")
public class BeforeTemplateValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 8820678166216290835L;
    private List<String> ignoreValidateField;
    private Map<String, String> f7formatCfg;

    /**
     * The custom parameters must be a ConcurrentHashMap because that is the type the base
     * constructor takes.
     */
    public BeforeTemplateValidateEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams,
                                           String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }


    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }
}
