// Stand-in for the host platform: lookups shared by the validators of one import (matched base data, id maps, permission tables).
package kd.hr.impt.core.validate.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataContainer {

    /** Base data / bill entity to a ConcurrentHashMap of match value to id. */
    private final Map<String, Object> basedataIdMap = new ConcurrentHashMap<>();

    /** Bill entity to a ConcurrentHashMap of bill number to id. */
    private final Map<String, Object> refBillIdMap = new ConcurrentHashMap<>();

    /** "country/full name" of administrative divisions to id. */
    private final Map<String, Long> adminDivisionMap = new ConcurrentHashMap<>();

    /** "main&field" to {base data entity: ids the user may use by data rule}. */
    private final Map<String, Map<String, Set<Long>>> dataRulePermBasedata = new ConcurrentHashMap<>();

    /** "main&bd&field" to matched objects by match key. */
    private final Map<String, Map<Object, List<DynamicObject>>> baseDataDys = new ConcurrentHashMap<>();

    /** Org-controlled base data entity to {use org (or user) id: ids it may use}. */
    private final Map<String, Map<Long, List<Long>>> controlledBDPermTable = new ConcurrentHashMap<>();

    public Map<String, Object> getBasedataIdMap() {
        return basedataIdMap;
    }

    public Map<String, Object> getRefBillIdMap() {
        return refBillIdMap;
    }

    public Map<String, Long> getAdminDivisionMap() {
        return adminDivisionMap;
    }

    private static String key(String... parts) {
        return String.join("&", parts);
    }

    /** Null when no data rule was evaluated for the field. */
    public Set<Long> getDataRulePermBasedata(String mainEntity, String bdEntity, String field) {
        Map<String, Set<Long>> byEntity = dataRulePermBasedata.get(key(mainEntity, field));
        return byEntity == null ? null : byEntity.get(bdEntity);
    }

    public void addDataRulePermBasedata(String mainEntity, String bdEntity, String field, Set<Long> ids) {
        dataRulePermBasedata.computeIfAbsent(key(mainEntity, field), k -> new LinkedHashMap<>()).put(bdEntity, ids);
    }

    public Map<String, Map<String, Set<Long>>> getAllDataRulePermBasedata() {
        return dataRulePermBasedata;
    }

    public void addBaseDataDy(String mainEntity, String bdEntity, String field, Object matchKey, List<DynamicObject> objects) {
        getBaseDataDyMap(mainEntity, bdEntity, field)
            .computeIfAbsent(matchKey, k -> new ArrayList<>()).addAll(objects);
    }

    /** Objects matched by the key, or null. */
    public List<DynamicObject> getBaseDataDy(String mainEntity, String bdEntity, String field, Object matchKey) {
        Map<Object, List<DynamicObject>> byKey = baseDataDys.get(key(mainEntity, bdEntity, field));
        return byKey == null ? null : byKey.get(matchKey);
    }

    public Map<Object, List<DynamicObject>> getBaseDataDyMap(String mainEntity, String bdEntity, String field) {
        return baseDataDys.computeIfAbsent(key(mainEntity, bdEntity, field), k -> new ConcurrentHashMap<>());
    }

    public void setControlledBDPermTable(String bdEntity, Long orgOrUserId, List<Long> ids) {
        if (orgOrUserId != null) {
            controlledBDPermTable.computeIfAbsent(bdEntity, k -> new ConcurrentHashMap<>()).put(orgOrUserId, ids);
        }
    }

    /** Null when no table was computed for the entity and id. */
    public List<Long> getControlledBDPermTable(String bdEntity, Long orgOrUserId) {
        Map<Long, List<Long>> byId = controlledBDPermTable.get(bdEntity);
        return byId == null || orgOrUserId == null ? null : byId.get(orgOrUserId);
    }

    /** Base data entities that have a controlled table. */
    public Collection<String> getAllControlledBDPermTable() {
        return controlledBDPermTable.keySet();
    }
}
