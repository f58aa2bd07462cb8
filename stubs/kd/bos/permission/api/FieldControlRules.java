// Stand-in for the host platform: a user's field rules of an entity, per org (org 0: rules holding in all orgs).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class FieldControlRules implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entityNum;
    private final Map<Long, FieldControlRule> orgRules = new TreeMap<>();

    public FieldControlRules(String entityNum, Map<Long, FieldControlRule> orgRules) {
        this.entityNum = entityNum;
        this.orgRules.putAll(orgRules);
    }

    public String getEntityNum() {
        return entityNum;
    }

    /** Rules by org id; org 0 holds the rules that apply in every org. */
    public Map<Long, FieldControlRule> getOrgRules() {
        return orgRules;
    }

    /** The rule in an org: its own restricted fields plus those restricted in every org. */
    public FieldControlRule getRule(long orgId) {
        Set<String> fields = new TreeSet<>();
        for (long key : new long[]{0L, orgId}) {
            FieldControlRule rule = orgRules.get(key);
            if (rule != null) {
                fields.addAll(rule.getCanNotReadFields());
            }
        }
        return new FieldControlRule(entityNum, fields);
    }
}
