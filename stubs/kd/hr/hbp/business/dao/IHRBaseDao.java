// Stand-in for the host platform: data access object of one entity.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {
    /** Full data objects matching the filters. */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    /** Flat rows keyed by the selected field strings (aliases allowed: "adminorg.id adminorg"). */
    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);
}
