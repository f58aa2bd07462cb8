// Stand-in for the host platform: large text field; its full text lives in the companion text property "<key>_tag".
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
