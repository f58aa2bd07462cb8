// Stand-in for the host platform: a list of data objects of one row type (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType dynamicObjectType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.dynamicObjectType = rowType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent, Collection<DynamicObject> rows) {
        this(rowType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    /** Creates a row of the row type (seq = position when the type has one), adds it and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        row.setParent(parent);
        if (dynamicObjectType.getProperties().containsKey("seq")) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }
}
