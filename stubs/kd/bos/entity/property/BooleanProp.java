// Stand-in for the host platform: yes/no field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        super(Boolean.class, Boolean.FALSE);
    }
}
