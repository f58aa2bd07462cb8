// Stand-in for the host platform: date-time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        super(Date.class, null);
    }
}
