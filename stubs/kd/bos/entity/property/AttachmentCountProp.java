// Stand-in for the host platform: attachment count field.
package kd.bos.entity.property;

public class AttachmentCountProp extends IntegerProp {
}
