// Stand-in for the host platform: a property holding a collection of rows of an item type (entries).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        super(null, DynamicObjectCollection.class, null);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object createDefaultValue(DynamicObject owner) {
        return newCollection(owner);
    }

    @Override
    public Object toStoredValue(Object value, DynamicObject owner) {
        DynamicObjectCollection rows = newCollection(owner);
        if (value != null && value.getClass() == rows.getClass()
                && ((DynamicObjectCollection) value).getDynamicObjectType() == itemType) {
            return value;
        }
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                rows.add(toRow(row));
            }
        } else if (value instanceof Object[]) {
            for (Object row : (Object[]) value) {
                rows.add(toRow(row));
            }
        } else if (value != null) {
            rows.add(toRow(value));
        }
        return rows;
    }

    /** A row of the item type for one element of a value being set. */
    protected DynamicObject toRow(Object element) {
        return (DynamicObject) element;
    }

    protected static boolean isOfType(DynamicObject obj, IDataEntityType type) {
        return obj.getDynamicObjectType() == type;
    }
}
