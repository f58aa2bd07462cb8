// Stand-in for the host platform: attachment field design metadata.
package kd.bos.metadata.entity.commonfield;

public class AttachmentField extends Field<Object> {
}
