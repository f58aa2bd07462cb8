// Stand-in for the host platform: check box field design metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Object> {
}
