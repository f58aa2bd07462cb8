// Stand-in for the host platform: text field with length bounds.
package kd.bos.entity.property;

import java.util.Map;

public class TextProp extends FieldProp {
    private int maxLenth = 255;
    private int minLenth;

    public TextProp() {
        super(String.class, "");
    }

    protected TextProp(Class<?> propertyType, Object defaultValue) {
        super(propertyType, defaultValue);
    }

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        if (desc.get("maxLength") != null) {
            maxLenth = ((Number) desc.get("maxLength")).intValue();
        }
        if (desc.get("minLength") != null) {
            minLenth = ((Number) desc.get("minLength")).intValue();
        }
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }
}
