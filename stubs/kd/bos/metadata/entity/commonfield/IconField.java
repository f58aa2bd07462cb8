// Stand-in for the host platform: icon field design metadata.
package kd.bos.metadata.entity.commonfield;

public class IconField extends Field<Object> {
}
