/*
 * Wraps the export context itself, so the AFTER_INIT_CONTEXT handler in
 * UserEntryExportPluginEngine can read its fields and write plugin changes back to it.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.hrmp.hies.entry.core.init.EntryExportContext;

public class AfterInitContextDto extends EntryExportBaseEventArgs{

    private static final long serialVersionUID = -7295792977324978197L;

    private EntryExportContext context;

    public AfterInitContextDto(EntryExportContext context) {
        super(context);
        this.context = context;
    }

    public EntryExportContext getContext() {
        return context;
    }

    public void setContext(EntryExportContext context) {
        this.context = context;
    }
}
