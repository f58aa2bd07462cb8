// Stand-in for the host platform: rows of a multi base data value; each row holds fbasedataid (ref) / fbasedataid_id (pk).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        super(rowType, parent);
    }
}
