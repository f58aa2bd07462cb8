/*
 * Carries the arguments for the beforeValidate event, built from the import context and handed by
 * the engine to each plugin in turn. It exposes the parsed bill rows and two F7 maps, one mapping
 * strings to strings and one mapping strings to nested string maps. All three stay null until a
 * caller or plugin sets them.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据校验前事件参数
 *
 */
@SdkPublic(scriptName = "数据校验前事件参数")
public class BeforeValidateEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = -8117940446302172709L;
    private List<ImportBillData> billDatas;

    private Map<String, String> f7ExtUniqueValMap;

    private Map<String, Map<String,String>> f7ExtUniqueValFieldMap;

    /**
     * Fills the base fields from the context through the EntryImportBaseEventArgs context
     * constructor.
     */
    public BeforeValidateEventArgs(EntryImportContext context) {
        super(context);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }


    public Map<String, String> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, String> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, Map<String,String>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, String>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }
}
