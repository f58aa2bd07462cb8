// Stand-in for the host platform: the fields of an entity a user may not read (sensitive fields) in one org.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class FieldControlRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<String> canNotReadFields;

    public FieldControlRule(Set<String> canNotReadFields) {
        this.canNotReadFields = new TreeSet<>(canNotReadFields);
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
