// Stand-in for the host platform: decimal field with precision, scale and an optional value range such as "[0,100]" or "(0,)".
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Map;

public class DecimalProp extends FieldProp {
    private int precision = 23;
    private int scale = 10;
    private String controlPropName;
    private String dataScope = "";

    public DecimalProp() {
        super(BigDecimal.class, BigDecimal.ZERO);
    }

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        if (desc.get("precision") != null) {
            precision = ((Number) desc.get("precision")).intValue();
        }
        if (desc.get("scale") != null) {
            scale = ((Number) desc.get("scale")).intValue();
        }
        controlPropName = (String) desc.get("controlProp");
        dataScope = desc.get("dataScope") == null ? "" : desc.get("dataScope").toString().trim();
    }

    /** Whether the value lies in the data scope (always true without a scope). */
    public boolean checkScope(Object value) {
        if (dataScope.length() < 2 || value == null) {
            return true;
        }
        BigDecimal v = new BigDecimal(value.toString().trim());
        String[] bounds = dataScope.substring(1, dataScope.length() - 1).split(",", -1);
        String low = bounds[0].trim();
        String high = bounds.length > 1 ? bounds[1].trim() : "";
        if (!low.isEmpty()) {
            int c = v.compareTo(new BigDecimal(low));
            if (c < 0 || c == 0 && dataScope.charAt(0) == '(') {
                return false;
            }
        }
        if (!high.isEmpty()) {
            int c = v.compareTo(new BigDecimal(high));
            return c < 0 || c == 0 && dataScope.charAt(dataScope.length() - 1) == ']';
        }
        return true;
    }

    public String getDataScope() {
        return dataScope;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The currency property that gives this value its precision. */
    public String getControlPropName() {
        return controlPropName;
    }
}
