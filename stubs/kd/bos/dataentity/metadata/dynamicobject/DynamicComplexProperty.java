// Stand-in for the host platform: a property that holds a reference to another data object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        super(null, DynamicObject.class, null);
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** A referenced object is kept; anything else (a pk) leaves no object (the owner keeps the pk as "x_id"). */
    @Override
    public Object toStoredValue(Object value, DynamicObject owner) {
        return value instanceof DynamicObject ? value : null;
    }
}
