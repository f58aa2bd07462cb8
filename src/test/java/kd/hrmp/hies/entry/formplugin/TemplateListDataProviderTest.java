/*
 * Saves four templates that differ in allocation policy, apply scope, type and entry, then opens
 * the template list and checks three derived columns per row, keyed by number so list order does
 * not matter. The expected results are as follows. Policy 0 shows All users whatever the scope.
 * Several scopes show their captions in stored order, joined with a comma. An export template
 * leaves import type empty, and an unknown entry key is shown as it is.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.TemplateWalk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** J14: the template list's derived columns (description = apply scope, import type, entry name). */
class TemplateListDataProviderTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DemoHost.signIn(DemoHost.USER);
    }

    /**
     * Builds a template with TemplateWalk and overrides the five fields the list derives its
     * columns from, then saves it.
     */
    private static void store(String number, String policy, String scope, String type, String entry) {
        DynamicObject tpl = TemplateWalk.buildTemplate(number);
        tpl.set("allocationpolicy", policy);
        tpl.set("applyscope", scope);
        tpl.set("tmpltype", type);
        tpl.set("entrytype", entry);
        DataStore.save(tpl);
    }

    @Test
    void fillsScopeImportTypeAndEntryNamePerRow() {
        store("T1", "1", "org", "IMPT", DemoHost.ENTRY);
        store("T2", "0", "", "IMPT", DemoHost.ENTRY);
        store("T3", "1", "user,org", "EXPT", DemoHost.ENTRY);
        store("T4", "1", "role", "IMPT", "nosuchentry");

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("hies_entry_tpl");
        ListView list = (ListView) FormView.open(parameter);

        Map<String, String> shown = new LinkedHashMap<>();
        for (DynamicObject row : list.getRows()) {
            shown.put(row.getString("number"), row.get("description") + " | " + row.get("importtype") + " | " + row.get("entrytype"));
        }
        assertEquals("Organizations | updateandnew | Staff", shown.get("T1"));
        assertEquals("All users | updateandnew | Staff", shown.get("T2"));
        // The two spaces mean importtype came back as an empty string for the export template; a
        // null would print as null here.
        assertEquals("Users,Organizations |  | Staff", shown.get("T3"));
        assertEquals("Roles | updateandnew | nosuchentry", shown.get("T4"));
    }
}
