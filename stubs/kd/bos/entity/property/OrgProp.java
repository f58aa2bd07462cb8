// Stand-in for the host platform: organisation field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
