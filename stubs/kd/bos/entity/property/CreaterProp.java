// Stand-in for the host platform: creator field.
package kd.bos.entity.property;

public class CreaterProp extends UserProp {
}
