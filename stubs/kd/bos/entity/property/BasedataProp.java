// Stand-in for the host platform: base data field; holds the referenced base data object (its pk is readable as "<key>_id").
package kd.bos.entity.property;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp extends RefEntityProp implements IBasedataField {
    private String orgProp;
    private boolean showUsed = true;

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        orgProp = (String) desc.get("orgProp");
        showUsed = !Boolean.FALSE.equals(desc.get("showUsed"));
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    @Override
    public boolean isShowUsed() {
        return showUsed;
    }

    /** Whether the other property references the same base data entity. */
    public boolean isFromSampleMaster(IDataEntityProperty other) {
        return other instanceof BasedataProp && Objects.equals(getBaseEntityId(), ((BasedataProp) other).getBaseEntityId());
    }
}
