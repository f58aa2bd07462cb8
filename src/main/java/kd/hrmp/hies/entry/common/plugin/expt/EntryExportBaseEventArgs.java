/*
 * Base of the export event args, filled from an export context: the String under extOption key
 * "extParam", the custom parameters, entity id, entry key, view, the view's model and the template
 * type.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

public class EntryExportBaseEventArgs extends EntryAbstractEventArgs{

    private static final long serialVersionUID = 6052546085098428707L;

    public EntryExportBaseEventArgs(EntryExportContext context) {
        super((String) context.getExtOption().get("extParam"),
                context.getCustomParams(),
                context.getEntityId(),
                context.getEntryKey(),
                context.getFormView(),
                context.getFormView().getModel(),
                context.getTplType());
    }
}
