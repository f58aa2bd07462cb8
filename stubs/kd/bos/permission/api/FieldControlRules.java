// Stand-in for the host platform: a user's field rules of an entity, per org (org 0: rules holding in all orgs).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FieldControlRules implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<Long, Set<String>> canNotReadFieldsByOrg = new TreeMap<>();

    /** Fields the user may not read, by org id; org 0 holds those restricted in every org. */
    public FieldControlRules(Map<Long, Set<String>> canNotReadFieldsByOrg) {
        this.canNotReadFieldsByOrg.putAll(canNotReadFieldsByOrg);
    }

    /** The rule in an org: its own restricted fields plus those restricted in every org. */
    public FieldControlRule getRule(long orgId) {
        Set<String> fields = new TreeSet<>(canNotReadFieldsByOrg.getOrDefault(0L, Set.of()));
        fields.addAll(canNotReadFieldsByOrg.getOrDefault(orgId, Set.of()));
        return new FieldControlRule(fields);
    }
}
