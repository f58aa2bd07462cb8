/*
 * Serves as the shared base for this package's import event arguments, forwarding everything to
 * EntryAbstractEventArgs. Its constructors differ only in input: loose values without custom
 * parameters or data model, loose values with them, or an EntryImportContext unpacked into the
 * same fields.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

public class EntryImportBaseEventArgs extends EntryAbstractEventArgs {
    private static final long serialVersionUID = 4100151476462184730L;

    public EntryImportBaseEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public EntryImportBaseEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey, IFormView formView, IDataModel dataModel, String tplType) {
        super(extParams, customParams, entityId, entryKey, formView, dataModel, tplType);
    }

    /**
     * Reads the extension parameter from the context's option map under "extParam" and casts it to
     * String. It takes the data model from the context's form view, so a null form view ends in a
     * NullPointerException here.
     */
    public EntryImportBaseEventArgs(EntryImportContext context) {
        super((String) context.getExtOption().get("extParam"), context.getCustomParams(),
                context.getMainFormId(), context.getEntryKey(), context.getFormView(), context.getFormView().getModel(), context.getTplType());
    }
}
