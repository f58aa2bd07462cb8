// Stand-in for the host platform: variable-length text field.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
