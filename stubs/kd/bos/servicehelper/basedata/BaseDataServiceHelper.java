// Stand-in for the host platform: base data control: which base data entities are shared across orgs by a strategy.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    /**
     * Whether the base data entity is under org control: a bd_ctrlstrategy record names it in field "entity"
     * (an optional entity: without its description nothing is controlled).
     */
    public static boolean checkBaseDataCtrl(String entityNumber) {
        return DataStore.loadOptional("bd_ctrlstrategy", new QFilter[]{new QFilter("entity", "=", entityNumber)}).length > 0;
    }
}
