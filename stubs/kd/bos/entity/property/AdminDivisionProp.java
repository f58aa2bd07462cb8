// Stand-in for the host platform: administrative division field (division id as text).
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    public AdminDivisionProp() {
        super(String.class, "");
    }
}
