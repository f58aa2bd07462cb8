/*
 * Wraps the import context and also keeps a reference to it in a field of its own, so
 * getImportContext returns it directly.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import kd.hrmp.hies.entry.core.init.EntryImportContext;

public class AfterInitContextDto extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 2127638428450499507L;

    private EntryImportContext importContext;

    public AfterInitContextDto(EntryImportContext context) {
        super(context);
        this.importContext = context;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(EntryImportContext importContext) {
        // Replaces only this field; the context given to the base constructor is left as it was.
        this.importContext = importContext;
    }
}
