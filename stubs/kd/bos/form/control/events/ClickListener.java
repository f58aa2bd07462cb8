// Stand-in for the host platform: told before and when a control is clicked.
package kd.bos.form.control.events;

import java.util.EventListener;
import java.util.EventObject;

public interface ClickListener extends EventListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
