// Stand-in for the host platform: told before and when a toolbar item is clicked.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ItemClickListener extends EventListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
