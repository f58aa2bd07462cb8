// Stand-in for the host platform: attachment field; its value is the list of attachments.
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
}
