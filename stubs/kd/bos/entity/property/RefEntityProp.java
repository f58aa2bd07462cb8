// Stand-in for the host platform: common part of the properties that reference another entity by its number (base data, bills); the referenced type is loaded on first use.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public abstract class RefEntityProp extends DynamicComplexProperty implements IFieldHandle {
    private String baseEntityId;

    @Override
    public void configure(Map<String, Object> desc) {
        super.configure(desc);
        baseEntityId = (String) desc.get("baseEntity");
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        setComplexType(null);
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null && baseEntityId != null) {
            setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        }
        return super.getComplexType();
    }
}
