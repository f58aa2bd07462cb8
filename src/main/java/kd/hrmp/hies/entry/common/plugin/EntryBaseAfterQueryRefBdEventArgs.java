/*
 * Carries the result of a reference base-data query: the base-data name, the loaded DynamicObject
 * array and a source string, alongside the shared event fields. It can be built from raw values or
 * from an import or export context.
 */
package kd.hrmp.hies.entry.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

public class EntryBaseAfterQueryRefBdEventArgs extends EntryAbstractEventArgs {
    private static final long serialVersionUID = -6724454663567884896L;

    private String baseDataName;

    private DynamicObject[] datas;

    private String source;

    public EntryBaseAfterQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType){
        super(extParams,entityId,entryKey,formView,tplType);
    }

    /**
     * Takes extParams from the extOption entry "extParam", cast to String, and uses getMainFormId
     * as the entity id. The view must not be null because its model is read here.
     */
    public EntryBaseAfterQueryRefBdEventArgs(EntryImportContext importContext) {
        super(
                (String) importContext.getExtOption().get("extParam"),
                importContext.getCustomParams(),
                importContext.getMainFormId(),
                importContext.getEntryKey(),
                importContext.getFormView(),
                importContext.getFormView().getModel(),
                importContext.getTplType());
    }

    /**
     * Same as the import form, except that the entity id comes from getEntityId of the export
     * context.
     */
    public EntryBaseAfterQueryRefBdEventArgs(EntryExportContext exportContext) {
        super(
                (String) exportContext.getExtOption().get("extParam"),
                exportContext.getCustomParams(),
                exportContext.getEntityId(),
                exportContext.getEntryKey(),
                exportContext.getFormView(),
                exportContext.getFormView().getModel(),
                exportContext.getTplType());
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    /**
     * Returns the array as stored, so changes to its elements are seen by every holder of that
     * array.
     */
    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
