// Stand-in for the host platform: roles and permissions of users, read from records in the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Data: perm_userrole (user, role, org, includesuborg) assigns a role to a user in an org (no org: in all orgs);
 * perm_role (string pk) lists its grants in entry permentry (app, entity, permitem; empty app = any app);
 * perm_fieldrule (role, entity, field; optional entity) marks a field the role's users may not read;
 * bos_org.parent builds the org tree.
 */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Pks of the roles assigned to the user. */
    public static Set<String> getRolesByUser(Long userId) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject assignment : assignments(userId)) {
            roles.add(assignment.getString("role_id"));
        }
        return roles;
    }

    /** Whether one of the user's roles grants the permission item on the entity in the app. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        for (DynamicObject assignment : assignments(userId)) {
            if (grants(assignment.getDynamicObject("role"), appId, entityNum, permItemId)) {
                return true;
            }
        }
        return false;
    }

    /** The orgs in which the user holds the permission, with sub orgs where the assignment includes them. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        Set<Long> orgs = new TreeSet<>();
        for (DynamicObject assignment : assignments(userId)) {
            if (!grants(assignment.getDynamicObject("role"), appId, entityNum, permItemId)) {
                continue;
            }
            long org = assignment.getLong("org_id");
            if (org == 0L) {
                return new HasPermOrgResult(true, new ArrayList<>());
            }
            orgs.addAll(scope(assignment));
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /** The fields of the entity the user may not read, per org of the user's role assignments (0: all orgs). */
    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        Map<Long, Set<String>> fieldsByOrg = new HashMap<>();
        for (DynamicObject assignment : assignments(userId)) {
            QFilter filter = new QFilter("role", "=", assignment.get("role_id")).and("entity", "=", entityNum);
            for (DynamicObject rule : DataStore.loadOptional("perm_fieldrule", new QFilter[]{filter})) {
                for (Long org : scope(assignment)) {
                    fieldsByOrg.computeIfAbsent(org, k -> new TreeSet<>()).add(rule.getString("field"));
                }
            }
        }
        return new FieldControlRules(fieldsByOrg);
    }

    private static DynamicObject[] assignments(Long userId) {
        return DataStore.load("perm_userrole", new QFilter[]{new QFilter("user", "=", userId)});
    }

    private static boolean grants(DynamicObject role, String appId, String entityNum, String permItemId) {
        if (role == null) {
            return false;
        }
        for (DynamicObject grant : role.getDynamicObjectCollection("permentry")) {
            String app = grant.getString("app");
            if (entityNum != null && entityNum.equals(grant.getString("entity"))
                    && permItemId != null && permItemId.equals(grant.getString("permitem"))
                    && (app == null || app.isEmpty() || app.equals(appId))) {
                return true;
            }
        }
        return false;
    }

    /** Org ids an assignment covers: its org (0 for all orgs) and, when it includes them, the sub orgs. */
    private static Set<Long> scope(DynamicObject assignment) {
        Set<Long> orgs = new TreeSet<>();
        long org = assignment.getLong("org_id");
        orgs.add(org);
        if (org != 0L && assignment.getBoolean("includesuborg")) {
            orgs.addAll(subOrgs(org));
        }
        return orgs;
    }

    /** All orgs below the org in the bos_org tree (field parent). */
    private static List<Long> subOrgs(long orgId) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : DataStore.load("bos_org", null)) {
            children.computeIfAbsent(org.getLong("parent_id"), k -> new ArrayList<>()).add(org.getLong("id"));
        }
        List<Long> result = new ArrayList<>();
        List<Long> pending = new ArrayList<>(children.getOrDefault(orgId, List.of()));
        while (!pending.isEmpty()) {
            Long next = pending.remove(pending.size() - 1);
            if (!result.contains(next)) {
                result.add(next);
                pending.addAll(children.getOrDefault(next, List.of()));
            }
        }
        return result;
    }
}
