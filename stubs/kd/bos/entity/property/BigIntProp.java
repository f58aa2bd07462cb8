// Stand-in for the host platform: big integer field.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
