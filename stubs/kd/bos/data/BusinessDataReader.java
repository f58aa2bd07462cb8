// Stand-in for the host platform: loads stored records by pk.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public final class BusinessDataReader {
    private BusinessDataReader() {
    }

    /**
     * The records of the type's entity (type name = entity number) with these pks, in pk order; unknown pks are
     * skipped. Records come with all their fields and loaded references whatever the type selects.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        // loadReferenceData is ignored here, unlike the platform, which loads references only when
        // it is true.
        return DataStore.loadByPks(type.getName(), pks);
    }
}
