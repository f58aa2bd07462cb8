// Stand-in for the host platform: defaults and ordering of the field tree of an import/export template.
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IBasedataField;
import kd.hr.hies.common.enu.TemplateTypeEnum;

public final class TemplateEntityFieldUtil {

    private TemplateEntityFieldUtil() {
    }

    /**
     * Puts the entities in the order of allEntity (keys "entity:..."), and the fields of an entity
     * in the order listed for it in orderObj (entity key to an array of field keys) when given;
     * fields not listed keep their place after the listed ones. Every entity of allEntity is in the result.
     */
    public static Map<String, Map<String, LinkedHashMap<String, Object>>> sortField(LinkedHashMap<String, String> allEntity,
            JSONObject orderObj, Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap, boolean keepUnlisted) {
        Map<String, Map<String, LinkedHashMap<String, Object>>> sorted = new LinkedHashMap<>();
        for (String entityKey : allEntity.keySet()) {
            Map<String, LinkedHashMap<String, Object>> fields = entityMap.get(entityKey);
            if (fields == null) {
                fields = entityMap.get(entityKey.split(":")[0]);
            }
            // An entity without configured rows yet (a new template) is listed with no field data.
            sorted.put(entityKey, fields == null ? new LinkedHashMap<>()
                    : orderFields(fields, orderObj == null ? null : orderObj.getJSONArray(entityKey.split(":")[0])));
        }
        if (keepUnlisted) {
            entityMap.forEach(sorted::putIfAbsent);
        }
        return sorted;
    }

    private static Map<String, LinkedHashMap<String, Object>> orderFields(Map<String, LinkedHashMap<String, Object>> fields, JSONArray order) {
        if (order == null || order.isEmpty()) {
            return fields;
        }
        Map<String, LinkedHashMap<String, Object>> ordered = new LinkedHashMap<>();
        for (int i = 0; i < order.size(); i++) {
            LinkedHashMap<String, Object> field = fields.get(order.getString(i));
            if (field != null) {
                ordered.put(order.getString(i), field);
            }
        }
        fields.forEach(ordered::putIfAbsent);
        return ordered;
    }

    /** A tree row is a field under an entity node (the roots have parent 0). */
    public static boolean isSubField(Long pid, boolean isField) {
        return isField && pid != null && pid != 0L;
    }

    /** Import match attribute of every base data field of the entity: "val" and "canEdit". */
    public static Map<String, Map<String, Object>> getImportF7BdFormatConfig(String entityNumber) {
        return formatConfigs(entityNumber, TemplateTypeEnum.IMPT.getCode());
    }

    /** Exported attributes of every base data field of the entity: "val" and "canEdit". */
    public static Map<String, Map<String, Object>> getExportF7BdFormatConfig(String entityNumber) {
        return formatConfigs(entityNumber, TemplateTypeEnum.EXPT.getCode());
    }

    private static Map<String, Map<String, Object>> formatConfigs(String entityNumber, String tplType) {
        Map<String, Map<String, Object>> configs = new HashMap<>();
        EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().forEach((key, prop) -> {
            Map<String, Object> config = getInitF7BdFormatConfig(prop, tplType);
            if (config != null) {
                configs.put(key, config);
            }
        });
        return configs;
    }

    /**
     * Default base data attribute of a field: imported by number, exported as number and name
     * (the base data's own property keys). Null for fields that are not base data.
     */
    public static Map<String, Object> getInitF7BdFormatConfig(IDataEntityProperty field, String tplType) {
        if (!(field instanceof IBasedataField)) {
            return null;
        }
        Map<String, Object> main = MethodUtil.getBdMainProp(((IBasedataField) field).getBaseEntityId());
        String number = main == null ? null : (String) main.get("number");
        String name = main == null ? null : (String) main.get("name");
        Map<String, Object> config = new HashMap<>(2);
        if (TemplateTypeEnum.IMPT.getCode().equals(tplType)) {
            config.put("val", number != null ? "number" : "id");
        } else {
            config.put("val", String.join(",", nonNull(number, name, "id")));
        }
        config.put("canEdit", Boolean.TRUE);
        return config;
    }

    private static List<String> nonNull(String number, String name, String fallback) {
        List<String> keys = new java.util.ArrayList<>(2);
        if (number != null) {
            keys.add(number);
        }
        if (name != null && !name.equals(number)) {
            keys.add(name);
        }
        if (keys.isEmpty()) {
            keys.add(fallback);
        }
        return keys;
    }
}
