// Stand-in for the host platform: attachment count field design metadata.
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field<Object> {
}
