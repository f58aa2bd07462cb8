// Stand-in for the host platform: radio button field design metadata.
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {
}
