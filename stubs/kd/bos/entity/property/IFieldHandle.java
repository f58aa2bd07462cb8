// Stand-in for the host platform: a field that the import/export handles (importable, exportable, system field).
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isImportable();

    boolean isExportable();

    boolean isSysField();

    boolean isMustInput();
}
