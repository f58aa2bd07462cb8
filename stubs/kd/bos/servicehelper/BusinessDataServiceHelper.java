// Stand-in for the host platform: loads full data objects (with entries and references) from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** The first record matching the filters (null: any record), or null. */
    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        DynamicObject[] objs = DataStore.load(entityNumber, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /** The record with this pk of the type's entity; fails when there is none. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        DynamicObject[] objs = DataStore.loadByPks(entityNumber, pk);
        if (objs.length == 0) {
            throw new KDBizException("No " + entityNumber + " record with id " + pk);
        }
        return objs[0];
    }

    /** The records matching the filters, sorted (selected fields are loaded with all others). */
    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> objs = new ArrayList<>(Arrays.asList(DataStore.load(entityNumber, filters)));
        ORM.sort(objs, orderBy);
        return objs.toArray(new DynamicObject[0]);
    }
}
