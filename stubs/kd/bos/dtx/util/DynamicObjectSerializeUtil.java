// Stand-in for the host platform: serialises data objects (with references and entry rows) to JSON and back.
package kd.bos.dtx.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object obj : objs) {
            rows.add(toMap((DynamicObject) obj));
        }
        return JSON.toJSONString(rows, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        List<Object> rows = JSON.parseArray(json);
        Object[] objs = new Object[rows.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = fromMap(asMap(rows.get(i)), type);
        }
        return objs;
    }

    private static Map<String, Object> toMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(p);
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = toMap((DynamicObject) value);
            } else if (value == null && p instanceof DynamicComplexProperty) {
                map.put(p.getName() + "_id", obj.get(p.getName() + "_id"));
            }
            map.put(p.getName(), value);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static DynamicObject fromMap(Map<String, Object> map, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object value = map.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(p);
                for (Object row : value == null ? List.of() : (List<?>) value) {
                    DynamicObject item = fromMap(asMap(row), ((DynamicCollectionProperty) p).getItemType());
                    item.setParent(obj);
                    rows.add(item);
                }
            } else if (p instanceof DynamicComplexProperty) {
                obj.set(p, value instanceof Map ? fromMap(asMap(value), ((DynamicComplexProperty) p).getComplexType())
                        : map.get(p.getName() + "_id"));
            } else if (map.containsKey(p.getName())) {
                obj.set(p, value);
            }
        }
        return obj;
    }
}
