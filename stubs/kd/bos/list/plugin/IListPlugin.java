// Stand-in for the host platform: the events a list plug-in receives besides the form events.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);

    void setFilter(SetFilterEvent e);

    void packageData(PackageDataEvent e);
}
