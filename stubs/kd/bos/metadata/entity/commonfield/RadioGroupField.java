// Stand-in for the host platform: radio group field design metadata.
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<Object> {
}
