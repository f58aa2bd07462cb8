// Stand-in for the host platform: modifier field.
package kd.bos.entity.property;

public class ModifierProp extends UserProp {
}
