// Stand-in for the host platform: a field referencing base data (single or multiple).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField extends IDataEntityProperty {
    String getBaseEntityId();

    DynamicObjectType getComplexType();

    /** The property of the base data holding its use organisation (null when not org-controlled). */
    String getOrgProp();

    boolean isShowUsed();
}
