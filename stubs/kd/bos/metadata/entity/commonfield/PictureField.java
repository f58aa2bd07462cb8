// Stand-in for the host platform: picture field design metadata.
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {
}
