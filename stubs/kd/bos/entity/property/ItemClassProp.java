// Stand-in for the host platform: item class field: base data whose entity is chosen by the item class type property.
package kd.bos.entity.property;

import java.util.Map;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        typePropName = (String) desc.get("typeProp");
    }

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
