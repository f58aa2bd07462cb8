// Stand-in for the host platform: field referencing another bill; holds the referenced bill object.
package kd.bos.entity.property;

public class RefBillProp extends RefEntityProp {
    public String getBillEntityId() {
        return getBaseEntityId();
    }
}
