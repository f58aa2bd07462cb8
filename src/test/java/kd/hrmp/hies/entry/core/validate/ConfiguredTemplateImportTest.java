/*
 * Tests importing a workbook through a stored, configured import template. Setup clears the store,
 * stores an enabled template, picks it in the wizard's template picker and fills the downloaded
 * workbook with two rows. upload() opens a new wizard on the bill each time and uploads the
 * workbook from the latest downloadAndFill. Tests then start the import, poll the progress bar and
 * check the bill's entry. Some tests first edit the stored template (default formulas, import
 * attribute, required flag, source, enable flag) and save it, and a template change that alters
 * the columns is followed by a new download.
 */
package kd.hrmp.hies.entry.core.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.ImportWalk;
import example.TemplateWalk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/** J5: import a filled workbook through a configured template; its scope and enable state are checked on upload. */
class ConfiguredTemplateImportTest {

    private FormView bill;
    /**
     * The stored template; after upload the wizard's tplpkid must hold its pk.
     */
    private DynamicObject tpl;
    /**
     * The filled workbook handed to every upload; each downloadAndFill call replaces it.
     */
    private String filled;

    @BeforeEach
    void setUp() throws Exception {
        DataStore.clear();
        bill = DemoHost.openDemo();
        tpl = TemplateWalk.storeTemplate(true);
        // Each row holds remark, job number, employee number, salary and start date. "second"
        // exists in the demo entry and "fourth" does not.
        downloadAndFill(new Object[][]{
            {"second", "J03", "E002", "8100.00", "2023-06-01"},
            {"fourth", "J01", "E004", "5200.00", "2024-09-01"},
        });
    }

    /** Picks the template in the wizard and fills the workbook it downloads. */
    private void downloadAndFill(Object[][] rows) throws Exception {
        FormView wizard = DemoHost.openWizard(bill);
        // The template button opens the picker instead of downloading at once; confirming it gives
        // the template file as the picker's first download.
        wizard.click("btndowntpl");
        ListView picker = (ListView) wizard.findChild("hies_entrytplselect");
        picker.click("btnok");
        filled = TemplateWalk.fillWorkbook(picker.getDownloads().get(0), rows);
    }

    private FormView upload() throws Exception {
        FormView wizard = DemoHost.openWizard(bill);
        TemplateWalk.upload(wizard, filled, "filled.xlsx");
        return wizard;
    }

    @Test
    void updatesMatchedRowsAddsOthersAndFillsTheDefaults() throws Exception {
        FormView wizard = upload();
        assertEquals("upload", wizard.getPageCache().get("currentStatus"), wizard.getMessages().toString());
        // Both sides are compared as strings, so the pk type and the model value type need not
        // match.
        assertEquals(String.valueOf(tpl.getPkValue()), String.valueOf(wizard.getModel().getValue("tplpkid")));
        // Starts the import and polls the bar for up to 60 seconds; true means it finished.
        wizard.click("btnstart");
        assertTrue(wizard.runProgress("progressbarap", 60000L));

        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        // Rows are keyed by remark in entry order, so a duplicate remark would hide a row.
        bill.getModel().getEntryEntity(DemoHost.ENTRY).forEach(row -> rows.put(row.getString("textfield"), row));
        // "second" keeps its place, being updated in place, and "fourth" is appended at the end.
        assertEquals(java.util.List.of("first", "second", "third", "fourth"), new java.util.ArrayList<>(rows.keySet()));
        DynamicObject second = rows.get("second");
        assertEquals("J03", second.getDynamicObject("job").getString("number"));
        // compareTo ignores scale, so 8100.00 equals 8100 whatever scale is stored.
        assertEquals(0, new BigDecimal("8100.00").compareTo(second.getBigDecimal("salary")));
        assertEquals("2", second.get("level"), "constant default of a field not imported");
        assertTrue(second.getBoolean("fulltime"), "formula default: 8100 >= 6000");
        DynamicObject fourth = rows.get("fourth");
        assertEquals("E004", fourth.getDynamicObject("hsasemployee").getString("number"));
        assertEquals("2", fourth.get("level"));
        assertEquals(false, fourth.getBoolean("fulltime"), "formula default: 5200 < 6000");
        assertEquals("1", rows.get("first").get("level"), "rows not in the file keep their values");
    }

    @Test
    void aFailedFormulaDefaultLeavesTheNextFormulasResultToBeWritten() throws Exception {
        // loadByPks returns an array; the single stored template is its first element.
        DynamicObject stored = DataStore.loadByPks("hies_entry_tpl", tpl.getPkValue())[0];
        for (DynamicObject field : stored.getDynamicObjectCollection("tpltreeentryentity")) {
            if ("level".equals(field.getString("fieldnumber"))) {
                // Level's default calls an unknown function. Full time's default yields true only
                // at a salary of 9000 or more and null below that.
                field.set("defvalprop", "$dynamicFlag_NOSUCH($salary$)");
            } else if ("fulltime".equals(field.getString("fieldnumber"))) {
                field.set("defvalprop", "$dynamicFlag_IF($salary$ >= 9000, true, null)");
            }
        }
        DataStore.save(stored);
        // Full time is set to true on row 1 ("second") beforehand, so the later null result
        // visibly clears it.
        bill.getModel().setValue("fulltime", true, 1);
        FormView wizard = upload();
        wizard.click("btnstart");
        assertTrue(wizard.runProgress("progressbarap", 60000L));

        // level's formula (evaluated first) fails and is left out; full time's yields no value for 8100, written as such: cleared
        DynamicObject second = bill.getModel().getEntryEntity(DemoHost.ENTRY).get(1);
        // With 8100 the IF yields null, so the full time that was set to true reads back as false.
        assertEquals(java.util.List.of("second", "2", false), java.util.List.of(second.getString("textfield"), second.get("level"), second.getBoolean("fulltime")));
    }

    @Test
    void anEmptyRequiredJobGivenByIdRejectsItsRowOnly() throws Exception {
        DynamicObject stored = DataStore.loadByPks("hies_entry_tpl", tpl.getPkValue())[0];
        for (DynamicObject field : stored.getDynamicObjectCollection("tpltreeentryentity")) {
            // The job column is now read by id and required, so the workbook is downloaded again
            // to pick up the changed template.
            if ("job".equals(field.getString("fieldnumber"))) {
                field.set("imptattr", "id");
                field.set("ismustinput", true);
            }
        }
        DataStore.save(stored);
        // "#NULL#" leaves the second row's job empty; the fourth row gives job id 200001.
        downloadAndFill(new Object[][]{
            {"second", "#NULL#", "E002", "8100.00", "2023-06-01"},
            {"fourth", "200001", "E004", "5200.00", "2024-09-01"},
        });
        FormView wizard = upload();
        wizard.click("btnstart");
        assertTrue(wizard.runProgress("progressbarap", 60000L));

        // Only the row with the empty required job fails; the other row is still imported.
        assertEquals(java.util.List.of("1", "1"), java.util.List.of(ImportWalk.label(wizard, "lblsuccesscount2"), ImportWalk.label(wizard, "lblfailcount2")));
        // The fourth row is appended after the three demo rows with job pk 200001.
        assertEquals(200001L, bill.getModel().getEntryEntity(DemoHost.ENTRY).get(3).getDynamicObject("job").getPkValue());
    }

    @Test
    void refusesUsersOutsideTheScopeAndDisabledTemplates() throws Exception {
        // The guest is outside the template's scope: upload is refused with a message naming the
        // template, and the status stays "init".
        DemoHost.signIn(TemplateWalk.GUEST);
        FormView guest = upload();
        assertTrue(guest.getMessages().get(0).contains("当前用户不能使用模板DEMO-TPL-01。"), guest.getMessages().toString());
        assertEquals("init", guest.getPageCache().get("currentStatus"));

        DynamicObject stored = DataStore.loadByPks("hies_entry_tpl", tpl.getPkValue())[0];
        stored.set("source", "full");
        DataStore.save(stored);
        assertEquals("upload", upload().getPageCache().get("currentStatus"), "full templates are not limited to a scope");

        DemoHost.signIn(DemoHost.USER);
        // After switching back to the demo user, enable "0" disables the template, and the upload
        // is refused with a message saying so.
        stored.set("enable", "0");
        DataStore.save(stored);
        FormView disabled = upload();
        assertTrue(disabled.getMessages().get(0).contains("模板DEMO-TPL-01未启用。"), disabled.getMessages().toString());
    }
}
