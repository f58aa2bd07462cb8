// Stand-in for the host platform: item class type field: a drop-down whose values are the base data entities an item class field may reference.
package kd.bos.entity.property;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ValueMapItem;

public class ItemClassTypeProp extends ComboProp {
    public List<String> getBaseEntityIds() {
        return getComboItems().stream().map(ValueMapItem::getValue).collect(Collectors.toList());
    }
}
