// Stand-in for the host platform: base class of the simple field properties.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements IFieldHandle {
    private boolean zeroShow;

    public FieldProp() {
        this(Object.class, null);
    }

    protected FieldProp(Class<?> propertyType, Object defaultValue) {
        super(null, propertyType, defaultValue);
    }

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        zeroShow = Boolean.TRUE.equals(desc.get("zeroShow"));
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
