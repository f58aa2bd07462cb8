/*
 * Drives the template bill form. It covers choosing the entity and entry through the lookup, the
 * options of the row-identifying field, and the must-input flags on import type and identifying
 * field. It also covers saving with its refusal messages. A user signs in before the bill opens.
 * Each test sets model values, saves through TemplateEditWalk and then loads by number from
 * DataStore to tell whether a record was written.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.TemplateEditWalk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** J12: the template bill hies_entry_tpl (TemplateAddSubEntityPlugin). */
class TemplateAddSubEntityPluginTest {

    /**
     * Expected tip texts of the save checks; assertRefused requires the save to raise exactly one
     * of them.
     */
    private static final String NO_IMPORT_TYPE = "请填写Import type。";
    private static final String NO_UNIQUE = "请填写“需更新记录识别字段”。";
    private static final String UNIQUE_TOO_LONG = "“需更新记录识别字段”超过最大长度限制。";

    private FormView tpl;

    @BeforeEach
    void openTemplateBill() {
        DataStore.clear();
        DemoHost.signIn(DemoHost.USER);
        tpl = TemplateEditWalk.openTemplateBill();
    }

    @Test
    void createsAnImportTemplateOfTheDemoEntry() {
        ListView lookup = tpl.openLookup("entity");
        assertEquals("实体选择列表", lookup.getFormShowParameter().getCaption());
        // Exactly these three entity numbers are offered.
        assertEquals(List.of("demo_bill", "hbjm_jobhr", "hsas_employee"), numbers(lookup), "no dynamic forms");
        TemplateEditWalk.chooseEntity(tpl, lookup, DemoHost.BILL, DemoHost.ENTRY);
        // The first option is the entry's id qualified by the entry key, followed by the entry
        // fields that can identify a row.
        assertEquals(List.of("entryentity.id", "textfield", "job", "hsasemployee", "createorg", "level", "startdate", "salary"),
                options(), "multi base data and check box fields cannot identify a row");

        tpl.getModel().setValue("number", "T-12");
        tpl.getModel().setValue("name", "Staff import");
        tpl.getModel().setValue("importtype", "update");
        tpl.getModel().setValue("mainentityuniqueval", "hsasemployee");
        TemplateEditWalk.save(tpl);

        assertEquals(List.of(), tpl.getTipNotifications());
        // The stored record carries IMPT as its type, although the test never set one.
        DynamicObject saved = stored("T-12");
        assertEquals("demo_bill", saved.getString("entity.number"));
        assertEquals("entryentity", saved.getString("entrytype"));
        assertEquals("IMPT", saved.getString("tmpltype"));
        assertEquals("update", saved.getString("importtype"));
        assertEquals("hsasemployee", saved.getString("mainentityuniqueval"));
    }

    @Test
    void uniqueFieldOptionsFollowTheChosenEntityAndEntry() {
        DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        entity.set("id", "test_tplsortbill");
        entity.set("number", "test_tplsortbill");
        entity.set("name", "Template sort test bill");
        entity.set("modeltype", "BillFormModel");
        entity.set("bizappid", "test");
        DataStore.save(entity);

        TemplateEditWalk.chooseEntity(tpl, tpl.openLookup("entity"), "test_tplsortbill", "test_tplsortbill");
        // Choosing the bill itself as the entry lists the header fields, qualifying the key with
        // the bill number.
        assertEquals(List.of("test_tplsortbill.id", "org", "billno", "remark", "amount"), options(),
                "main org, then bill number right after the key; multi combo left out");

        // Clearing the entry empties the options, and setting it again rebuilds them.
        tpl.getModel().setValue("entrytype", "");
        assertEquals(List.of(), options());
        tpl.getModel().setValue("entrytype", "test_tplsortbill");
        assertEquals("test_tplsortbill.id", options().get(0), "the key is qualified once only");

        TemplateEditWalk.chooseEntity(tpl, tpl.openLookup("entity"), DemoHost.BILL, "");
        assertEquals(List.of(), options(), "a new entity clears the options until an entry is given");
        tpl.getModel().setValue("entrytype", DemoHost.ENTRY);
        assertEquals("entryentity.id", options().get(0));
        // Clearing the entity empties the options as well.
        tpl.getModel().setValue("entity", null);
        assertEquals(List.of(), options());
    }

    @Test
    void mustInputFollowsTemplateAndImportType() {
        // Before an import type is chosen, both combos are required.
        assertTrue(mustInput("importtype"));
        assertTrue(mustInput("mainentityuniqueval"), "no import type yet: rows may be updated");
        tpl.getModel().setValue("importtype", "new");
        assertFalse(mustInput("mainentityuniqueval"), "adding rows needs no identifying fields");
        tpl.getModel().setValue("importtype", "update");
        assertTrue(mustInput("mainentityuniqueval"));
        // An export template requires neither field, whatever import type was set before.
        tpl.getModel().setValue("tmpltype", "EXPT");
        assertFalse(mustInput("importtype"));
        assertFalse(mustInput("mainentityuniqueval"));
    }

    @Test
    void saveIsRefusedWithTheCodesMessages() {
        TemplateEditWalk.chooseEntity(tpl, tpl.openLookup("entity"), DemoHost.BILL, DemoHost.ENTRY);
        tpl.getModel().setValue("number", "T-REFUSED");
        assertNull(tpl.getModel().getValue("importtype"), "a combo without default starts empty");
        // importtype starts out null, so the first save fails on it before the identifying field
        // is checked.
        assertRefused(NO_IMPORT_TYPE);

        tpl.getModel().setValue("importtype", "update");
        assertRefused(NO_UNIQUE);
        tpl.getModel().setValue("importtype", "delete");
        // delete needs identifying fields just as update does.
        assertRefused(NO_UNIQUE);

        // 501 characters fail the length check and 500 pass, so 500 is the largest length
        // accepted.
        tpl.getModel().setValue("mainentityuniqueval", "x".repeat(501));
        assertRefused(UNIQUE_TOO_LONG);
        tpl.getModel().setValue("mainentityuniqueval", "x".repeat(500));
        assertSaved("T-REFUSED");

        tpl.getModel().setValue("number", "T-NEW");
        tpl.getModel().setValue("importtype", "new");
        // With importtype new, a null identifying field is accepted.
        tpl.getModel().setValue("mainentityuniqueval", null);
        assertSaved("T-NEW");

        tpl.getModel().setValue("number", "T-EXPT");
        tpl.getModel().setValue("tmpltype", "EXPT");
        // An export template saves with no import type at all.
        tpl.getModel().setValue("importtype", null);
        assertSaved("T-EXPT");
    }

    @Test
    void saveAndNewDropsTheFieldTabsOnlyWhenSaved() {
        TemplateEditWalk.chooseEntity(tpl, tpl.openLookup("entity"), DemoHost.BILL, DemoHost.ENTRY);
        tpl.getModel().setValue("number", "T-SAVENEW");
        tpl.getModel().setValue("importtype", "update");
        TemplateEditWalk.buildFieldTabs(tpl);
        // buildFieldTabs adds one tab page, keyed by the entity number.
        assertEquals(List.of("demo_bill"), tabPages());

        tpl.itemClick("saveandnew", "saveandnew");
        assertEquals(List.of(NO_UNIQUE), tpl.getTipNotifications());
        assertEquals(List.of("demo_bill"), tabPages(), "a refused save keeps the tabs");

        tpl.getModel().setValue("mainentityuniqueval", "hsasemployee");
        tpl.itemClick("saveandnew", "saveandnew");
        // A successful save-and-new empties the tab control, resets the tabPage cache to an empty
        // JSON object and opens a blank bill.
        assertEquals(List.of(), tabPages());
        assertEquals("{}", tpl.getPageCache().get("tabPage"));
        assertNull(tpl.getModel().getValue("entity"), "a new blank template");
        // The stored template keeps the 12 rows of its field tree.
        assertEquals(12, stored("T-SAVENEW").getDynamicObjectCollection("tpltreeentryentity").size());
    }

    private void assertRefused(String message) {
        // Notifications are counted before saving, so only those raised by this save are compared.
        int before = tpl.getTipNotifications().size();
        TemplateEditWalk.save(tpl);
        assertEquals(List.of(message), tpl.getTipNotifications().subList(before, tpl.getTipNotifications().size()));
        String number = (String) tpl.getModel().getValue("number");
        // No record with the current number may exist after a refused save.
        assertEquals(0, DataStore.load("hies_entry_tpl", new QFilter[]{new QFilter("number", "=", number)}).length);
    }

    private void assertSaved(String number) {
        int before = tpl.getTipNotifications().size();
        TemplateEditWalk.save(tpl);
        // The supplier builds the failure text only when the assertion fails, listing the refusal
        // messages.
        assertEquals(before, tpl.getTipNotifications().size(), () -> "refused: " + tpl.getTipNotifications());
        stored(number);
    }

    private static DynamicObject stored(String number) {
        DynamicObject[] found = DataStore.load("hies_entry_tpl", new QFilter[]{new QFilter("number", "=", number)});
        // Also checks uniqueness: each number must be stored exactly once.
        assertEquals(1, found.length, number + " stored once");
        return found[0];
    }

    private List<String> options() {
        List<String> values = new ArrayList<>();
        // Reads the items the combo currently offers, in their displayed order.
        for (ComboItem item : ((ComboEdit) tpl.getControl("mainentityuniqueval")).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    private boolean mustInput(String key) {
        return ((ComboEdit) tpl.getControl(key)).isMustInput();
    }

    private List<String> tabPages() {
        List<String> keys = new ArrayList<>();
        for (Control page : ((Tab) tpl.getControl("objtabap")).getItems()) {
            keys.add(page.getKey());
        }
        return keys;
    }

    private static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }
}
