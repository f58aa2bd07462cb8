// Stand-in for the host platform: marker type of entry-export plug-ins handed to export helpers.
package kd.bos.form.plugin;

public interface IExportEntryPlugin {
}
