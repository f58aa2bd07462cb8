// Stand-in for the host platform: the fields of an entity a user may not read (sensitive fields) in one org.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class FieldControlRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityNum;
    private final Set<String> canNotReadFields;

    public FieldControlRule(String entityNum, Set<String> canNotReadFields) {
        this.entityNum = entityNum;
        this.canNotReadFields = new TreeSet<>(canNotReadFields);
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }
}
