// Stand-in for the host platform: the ordered properties of a type, looked up by name (the name a property had when
// added, then its current name, then ignoring case).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, IDataEntityProperty> index = new HashMap<>();
    private final transient IDataEntityType owner;
    private boolean readOnly;

    public DataEntityPropertyCollection() {
        this(null, null, false);
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> properties, IDataEntityType owner,
            boolean readOnly) {
        this.owner = owner;
        this.readOnly = false;
        if (properties != null) {
            properties.forEach(this::add);
        }
        this.readOnly = readOnly;
    }

    public IDataEntityType getOwner() {
        return owner;
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        if (readOnly) {
            throw new IllegalStateException("The property collection is read-only");
        }
        index.putIfAbsent(property.getName(), property);
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        IDataEntityProperty indexed = index.get(name);
        if (indexed != null && contains(indexed)) {
            return indexed;
        }
        for (IDataEntityProperty p : this) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
