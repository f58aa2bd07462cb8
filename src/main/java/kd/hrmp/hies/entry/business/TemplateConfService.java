/*
 * Reads entry import template records from the "hies_entry_tpl" entity through
 * HRBaseServiceHelper. load fetches a whole record by primary key. getByNumber queries only a
 * fixed set of header fields, entity-relation entries and template tree entries, filtered by the
 * template number.
 */
package kd.hrmp.hies.entry.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

public class TemplateConfService {

    /**
     * Loads the complete record, including fields that getByNumber does not select.
     */
    public static DynamicObject load(Object pkid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_entry_tpl");
        return helper.loadSingle(pkid);
    }


    /**
     * 根据模板Number，获取模板
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject getByNumber(String number) {
        // Only the listed properties are filled on the returned object, so code that reads any
        // other template field needs it added here or must use load. The tree entry columns
        // include seq and pid, which describe each entry's position and parent within the template
        // tree.
        return new HRBaseServiceHelper("hies_entry_tpl").queryOne("number," +
                        "entity,"+
                        "entitytype," +
                        "baseinfoformat," +
                        "entityrelation," +
                        "entityrelation.rentity,"+
                        "entityrelation.relationleftprop,"+
                        "entityrelation.relationrightprop,"+
                        "plugin," +
                        "importtype," +
                        "tpltreeentryentity,"+
                        "tpltreeentryentity.childentity," +
                        "tpltreeentryentity.fieldnumber," +
                        "tpltreeentryentity.ismustinput," +
                        "tpltreeentryentity.isimport," +
                        "tpltreeentryentity.isfield,"+
                        "tpltreeentryentity.entitydescription," +
                        "tpltreeentryentity.seq," +
                        "tpltreeentryentity.pid",
                new QFilter("number", "=", number));
    }

}
