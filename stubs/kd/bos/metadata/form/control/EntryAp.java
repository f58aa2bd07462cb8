// Stand-in for the host platform: design-time grid of an entry; its items are the entry's field items.
package kd.bos.metadata.form.control;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.container.ContainerAp;

public class EntryAp extends ContainerAp<EntryGrid> {
    public EntryAp() {
        super("EntryGrid");
    }
}
