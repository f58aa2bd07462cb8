// Stand-in for the host platform: whole-number field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        super(Integer.class, 0);
    }
}
