// Stand-in for the host platform: time-of-day field, seconds since midnight (-1 = empty).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp() {
        super(Integer.class, -1);
    }
}
