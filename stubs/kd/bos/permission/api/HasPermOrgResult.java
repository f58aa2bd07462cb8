// Stand-in for the host platform: the orgs in which a user holds a permission (or all orgs).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean allOrgs;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> hasPermOrgs) {
        this.allOrgs = allOrgs;
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    /** Whether the permission holds in every org (then getHasPermOrgs is empty). */
    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
