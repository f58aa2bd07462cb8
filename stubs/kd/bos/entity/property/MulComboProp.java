// Stand-in for the host platform: multi-select drop-down field; the value is the chosen item values separated by commas.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class MulComboProp extends ComboProp {
    /** The display names of the comma-separated values, joined by commas (unknown values skipped). */
    @Override
    public String getItemByName(String values) {
        if (values == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (String value : values.split(",")) {
            String name = value.trim().isEmpty() ? null : super.getItemByName(value.trim());
            if (name != null) {
                names.add(name);
            }
        }
        return String.join(",", names);
    }
}
