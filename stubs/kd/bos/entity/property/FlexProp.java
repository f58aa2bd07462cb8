// Stand-in for the host platform: flexible (assistant dimension) field bound to a base property.
package kd.bos.entity.property;

import java.util.Map;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        basePropertyKey = (String) desc.get("basePropertyKey");
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }
}
