// Stand-in for the host platform: flat queries over the store (rows keyed by the selected field strings).
package kd.bos.servicehelper;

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

}
