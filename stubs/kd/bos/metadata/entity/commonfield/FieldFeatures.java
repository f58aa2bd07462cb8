// Stand-in for the host platform: whether a field takes part in import and export.
package kd.bos.metadata.entity.commonfield;

public class FieldFeatures {
    private boolean importable = true;
    private boolean exportable = true;

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
