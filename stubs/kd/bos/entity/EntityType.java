// Stand-in for the host platform: an entity or entry type with its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.IFieldHandle;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The type's own fields by name (field properties that are not system properties such as id/seq/pid). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof IFieldHandle && !((IFieldHandle) p).isSysField()) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
