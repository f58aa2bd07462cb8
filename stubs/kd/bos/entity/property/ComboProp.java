// Stand-in for the host platform: drop-down field; the value is the item value (null until chosen, unless the
// description gives a "default").
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(String.class, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        List<Map<String, Object>> items = (List<Map<String, Object>>) desc.get("items");
        if (items != null) {
            for (Map<String, Object> item : items) {
                Object caption = item.get("name");
                ValueMapItem vmi = new ValueMapItem(String.valueOf(item.get("value")),
                        caption instanceof Map ? new LocaleString((Map<String, String>) caption)
                                : new LocaleString(String.valueOf(caption)));
                vmi.setItemVisible(!Boolean.FALSE.equals(item.get("visible")));
                comboItems.add(vmi);
            }
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The display name of the item with the given value, or null. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
