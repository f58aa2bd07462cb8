// Stand-in for the host platform: modification time field.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
