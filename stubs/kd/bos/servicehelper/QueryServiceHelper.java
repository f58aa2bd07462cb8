// Stand-in for the host platform: flat queries over the store (rows keyed by the selected field strings).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return ORM.create().query(entityNumber, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters,
            String orderBy) {
        return query(entityNumber, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null, -1);
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return queryOne(entityNumber, "id", filters) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters,
            String orderBy) {
        return ORM.create().queryDataSet(algoKey, entityNumber, selectFields, filters, orderBy);
    }
}
