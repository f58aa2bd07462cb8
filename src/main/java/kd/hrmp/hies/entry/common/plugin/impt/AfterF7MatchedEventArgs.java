/*
 * Holds one F7 match step during entry import on top of the import context: the field id, the key
 * being matched, the records found, and a map from keys to query results. All values are exchanged
 * through plain getters and setters and stay null until set.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description F7数据匹配后事件参数
 */
@SdkPublic(scriptName = "F7数据匹配后事件参数")
public class AfterF7MatchedEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 115955662623375603L;

    /**
     * Id of the field whose F7 value is being matched.
     */
    private String fieldId;

    /**
     * The records matched for the current key; the list is stored as given, without a copy.
     */
    private List<DynamicObject> baseDataDys;

    /**
     * Typed as Object, so the key can be of any type.
     */
    private Object currentF7Key;
    
    /**
     * Lookups in this map need keys that are equal, by equals and hashCode, to the keys used when
     * the map was filled.
     */
    private Map<Object, List<DynamicObject>> f7QueryDataMap;

    public AfterF7MatchedEventArgs(EntryImportContext context) {
        super(context);
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }

    public void setBaseDataDys(List<DynamicObject> baseDataDys) {
        this.baseDataDys = baseDataDys;
    }

    public Object getCurrentF7Key() {
        return currentF7Key;
    }

    public void setCurrentF7Key(Object currentF7Key) {
        this.currentF7Key = currentF7Key;
    }

    public Map<Object, List<DynamicObject>> getF7QueryDataMap() {
        return f7QueryDataMap;
    }

    public void setF7QueryDataMap(Map<Object, List<DynamicObject>> f7QueryDataMap) {
        this.f7QueryDataMap = f7QueryDataMap;
    }
}
