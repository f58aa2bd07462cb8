// Stand-in for the host platform: data access for one entity: full objects (load/query) or flat rows (queryOriginal*).
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * load*, query and queryOne give full data objects of the entity (all fields, entries and references, whatever
 * fields are selected); queryOriginal*, queryDataSet give flat rows keyed by the selected field strings (see ORM).
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** The record with this pk, or null. */
    public DynamicObject loadSingle(Object pk) {
        DynamicObject[] objs = DataStore.loadByPks(entityName, pk);
        return objs.length == 0 ? null : objs[0];
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        DynamicObject[] objs = query(selectFields, new QFilter[]{filter});
        return objs.length == 0 ? null : objs[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return DataStore.load(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return DataStore.loadByPks(entityName, pks);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    /** Number of records of the given entity matching the filters. */
    public int count(String entityNumber, QFilter[] filters) {
        return DataStore.load(entityNumber, filters).length;
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        DynamicObjectCollection rows = ORM.create().query(entityName, selectFields, new QFilter[]{filter}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** Flat rows as a DataSet; distinct drops repeated rows, limit &gt; 0 keeps rows start .. start+limit-1. */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBy, boolean distinct,
            int start, int limit) {
        DynamicObjectCollection rows = ORM.create().query(entityName, selectFields, filters, orderBy, -1);
        DataSet all = ORM.toDataSet(rows);
        List<Object[]> kept = new ArrayList<>();
        Set<List<Object>> seen = new HashSet<>();
        int index = 0;
        while (all.hasNext()) {
            Row row = all.next();
            Object[] values = new Object[row.getColumns().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            if ((distinct && !seen.add(Arrays.asList(values))) || index++ < start) {
                continue;
            }
            if (limit > 0 && kept.size() >= limit) {
                break;
            }
            kept.add(values);
        }
        return new DataSet(all.getColumns(), kept);
    }
}
