// Stand-in for the host platform: user field.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
