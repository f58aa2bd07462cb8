// Stand-in for the host platform: a control holding other controls; controls can be added or removed at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls described as maps (key, type, items), as a designer item's createControl() yields. */
    @SuppressWarnings("unchecked")
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> description : controls) {
            Control control = ((FormView) getView()).addControl((String) description.get("key"), (String) description.get("type"));
            items.add(control);
            Object children = description.get("items");
            if (control instanceof Container && children instanceof List) {
                ((Container) control).addControls((List<Map<String, Object>>) children);
            }
        }
    }

    public void deleteControls(String... keys) {
        List<String> removed = Arrays.asList(keys);
        items.removeIf(c -> removed.contains(c.getKey()));
        for (String key : keys) {
            ((FormView) getView()).removeControl(key);
        }
    }
}
