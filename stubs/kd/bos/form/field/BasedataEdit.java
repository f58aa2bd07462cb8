// Stand-in for the host platform: editor of a base data field; its F7 lookup asks listeners first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** Lets the listeners adjust (or cancel) the lookup list about to open for the given row. */
    public BeforeF7SelectEvent fireBeforeF7Select(FormShowParameter lookup, int row) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), row, lookup);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                break;
            }
        }
        return evt;
    }
}
