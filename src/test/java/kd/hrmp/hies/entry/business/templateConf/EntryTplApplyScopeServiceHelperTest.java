/*
 * Checks which entry templates a user may use, by loading the saved "hies_entry_tpl" rows that
 * match the filters from EntryTplApplyScopeServiceHelper and comparing their numbers. Each test
 * starts from an empty DataStore with DemoHost.USER signed in and two admin org structure rows: HQ
 * and BRANCH, whose long number "HQ!BR1" puts it under HQ. Templates are saved with an allocation
 * policy and user, role, org or org-role rows, then filters built for a given user, role set and
 * org are run against them.
 */
package kd.hrmp.hies.entry.business.templateConf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.TemplateWalk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** The apply scope that limits the templates a user may pick or upload (J2, J5, J9). */
class EntryTplApplyScopeServiceHelperTest {

    private static final long HQ = 100001L;
    private static final long BRANCH = 100002L;
    private static final String ROLE = "demo_importer";

    @BeforeEach
    void setUp() {
        // Clearing the store first keeps templates and orgs saved by one test out of the next
        // test's filter results.
        DataStore.clear();
        DemoHost.signIn(DemoHost.USER);
        structure(HQ, "HQ");
        structure(BRANCH, "HQ!BR1");
    }

    /**
     * Saves a current, active structure row for an existing org; the "!"-separated long number is
     * what places one org under another in these tests.
     */
    private static void structure(long org, String longNumber) {
        DynamicObject row = EntityMetadataCache.getDataEntityType("haos_adminorgstruct").createInstance();
        row.set("adminorg", DataStore.loadByPks("bos_org", org)[0]);
        row.set("structlongnumber", longNumber);
        row.set("iscurrentversion", "1");
        row.set("datastatus", "1");
        DataStore.save(row);
    }

    /**
     * The org list is cleared so a template's scope comes only from the rows each test adds and
     * the policy it sets.
     */
    private static DynamicObject template(String number, String policy) {
        DynamicObject tpl = TemplateWalk.buildTemplate(number);
        tpl.getDynamicObjectCollection("orglist").clear();
        tpl.set("allocationpolicy", policy);
        return tpl;
    }

    /**
     * A TreeSet is used, so the comparison ignores the order in which rows are loaded.
     */
    private static Set<String> numbers(QFilter filter) {
        Set<String> result = new TreeSet<>();
        for (DynamicObject tpl : DataStore.load("hies_entry_tpl", new QFilter[]{filter})) {
            result.add(tpl.getString("number"));
        }
        return result;
    }

    @Test
    void unitesTheScopesOfAllTemplates() throws Exception {
        DataStore.save(template("G", "0"));
        DynamicObject full = template("GF", "0");
        full.set("source", "full");
        DataStore.save(full);
        // Policy "1" with no user, role or org rows: N is never expected in any result below.
        DataStore.save(template("N", "1"));
        DynamicObject user = template("U", "1");
        user.getDynamicObjectCollection("userlist").addNew().set("user", DataStore.loadByPks("bos_user", TemplateWalk.GUEST)[0]);
        DataStore.save(user);
        DynamicObject role = template("R", "1");
        role.getDynamicObjectCollection("rolelist").addNew().set("role", DataStore.loadByPks("perm_role", ROLE)[0]);
        DataStore.save(role);
        DynamicObject org = template("O", "1");
        DynamicObject orgRow = org.getDynamicObjectCollection("orglist").addNew();
        orgRow.set("org", DataStore.loadByPks("bos_org", HQ)[0]);
        orgRow.set("isincludesuborg", true);
        DataStore.save(org);
        DynamicObject orgOnly = template("OH", "1");
        orgOnly.getDynamicObjectCollection("orglist").addNew().set("org", DataStore.loadByPks("bos_org", HQ)[0]);
        DataStore.save(orgOnly);
        DynamicObject orgRole = template("OR", "1");
        DynamicObject orgRoleRow = orgRole.getDynamicObjectCollection("orgrolelist").addNew();
        orgRoleRow.set("orgrolenumber", DataStore.loadByPks("bos_org", BRANCH)[0]);
        orgRoleRow.set("orgrole", DataStore.loadByPks("perm_role", ROLE)[0]);
        DataStore.save(orgRole);

        // GUEST has no roles and BRANCH is the org: G and GF come from policy "0", U from the user
        // row and O from HQ with sub orgs included; OH fails because its HQ row excludes sub orgs.
        assertEquals(Set.of("G", "GF", "U", "O"),
                numbers(EntryTplApplyScopeServiceHelper.getTemplateQFilter(TemplateWalk.GUEST, Set.of(), BRANCH, true)),
                "user scope, and the branch as a sub org of HQ");
        // With false as the last argument, GF (source "full") drops out, while OR matches because
        // its pair is exactly BRANCH with ROLE.
        assertEquals(Set.of("G", "R", "O", "OR"),
                numbers(EntryTplApplyScopeServiceHelper.getTemplateQFilter(DemoHost.USER, Set.of(ROLE), BRANCH, false)),
                "role scope, org-role pair; full templates left out");
        // At HQ, OH now matches directly, but OR does not, since its org-role pair names BRANCH.
        assertEquals(Set.of("G", "GF", "R", "O", "OH"),
                numbers(EntryTplApplyScopeServiceHelper.getTemplateQFilter(DemoHost.USER, Set.of(ROLE), HQ, true)),
                "the org-role pair needs the branch");
        // The result is the same as the HQ call with ROLE and true above.
        assertEquals(Set.of("G", "GF", "R", "O", "OH"), numbers(EntryTplApplyScopeServiceHelper.getCurrentUserTemplate()),
                "the signed-in user: main org HQ and the seeded role");
    }

    /**
     * Creates an enabled org whose number doubles as its structure long number, so structure() can
     * give it a place in the tree.
     */
    private static long org(String longNumber) {
        DynamicObject org = EntityMetadataCache.getDataEntityType("bos_org").createInstance();
        org.set("number", longNumber);
        org.set("enable", "1");
        DataStore.save(org);
        structure((Long) org.getPkValue(), longNumber);
        return (Long) org.getPkValue();
    }

    @Test
    void subOrgsOfACodeThatStartsLikeAnotherAreKept() {
        // "HQ2" begins with the same letters as "HQ", yet each root keeps only its own sub org:
        // BRANCH under HQ, U1 under HQ2.
        long hq2 = org("HQ2");
        long unit = org("HQ2!U1");
        assertEquals(Set.of(HQ, BRANCH, hq2, unit), EntryTplApplyScopeServiceHelper.getSubAdminOrgList(Set.of(HQ, hq2), true));
    }

    @Test
    void subOrgsComeOnlyFromTheRowsThatIncludeThem() throws Exception {
        DynamicObject other = DataStore.loadByPks("bos_org", org("OT"))[0];
        DynamicObject tpl = template("O2", "1");
        tpl.getDynamicObjectCollection("orglist").addNew().set("org", DataStore.loadByPks("bos_org", HQ)[0]);
        DynamicObject otherRow = tpl.getDynamicObjectCollection("orglist").addNew();
        otherRow.set("org", other);
        otherRow.set("isincludesuborg", true);
        DataStore.save(tpl);

        // O2 matches only on the OT row's sub orgs, and BRANCH is not under OT.
        assertEquals(Set.of(), numbers(EntryTplApplyScopeServiceHelper.getTemplateQFilter(TemplateWalk.GUEST, Set.of(), BRANCH, true)),
                "the branch is under HQ, whose row leaves sub orgs out");
        assertEquals(Set.of("O2"), numbers(EntryTplApplyScopeServiceHelper.getTemplateQFilter(TemplateWalk.GUEST, Set.of(), HQ, true)));
    }
}
