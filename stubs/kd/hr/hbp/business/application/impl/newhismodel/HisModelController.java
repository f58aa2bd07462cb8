// Stand-in for the host platform: tells which history-model template an entity inherits from.
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    private HisModelController() {
    }

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * The number of the history-model template the entity inherits from (EnumEntityTpl numbers), from the
     * hbp_entityinhrelation record naming the entity (fields entity, tplnumber); null when it inherits none.
     */
    public String entityInhRelation(String entityNumber) {
        DynamicObject[] relations = DataStore.loadOptional("hbp_entityinhrelation",
                new QFilter[]{new QFilter("entity", "=", entityNumber)});
        return relations.length == 0 ? null : relations[0].getString("tplnumber");
    }
}
