/*
 * Drives the field tab of an import template bill and checks that each edit made in the tab's tree
 * entry (treeentryentity) shows in the bill's own entry (tpltreeentryentity) and, after saving, in
 * the stored bill. The setup before each test opens a new bill, picks the demo entity and entry,
 * and fills number, import type and unique field. Only then does it build the field tabs, so every
 * test starts from the same twelve-row tree. Tests find a row by field number in the tab and then
 * read that same index from the bill model, so they rely on both entries keeping one row order.
 * Static helpers decode what the bill stores: caption JSON, dialog columns, field order and the
 * saved row of a field.
 */
package kd.hrmp.hies.entry.formplugin;

import static example.TemplateEditWalk.clickCell;
import static example.TemplateEditWalk.editDefaultValue;
import static example.TemplateEditWalk.treeRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.TemplateEditWalk;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.util.EntityTreeServiceHelper;

/** J13: the field tab hies_entrytplfieldconf (TemplateFieldConfPlugin) of an import template bill. */
class TemplateFieldConfPluginTest {

    /**
     * The template bill opened in setup; the field tab names it as its parent view.
     */
    private FormView tpl;
    /**
     * The field tab built inside the bill; tests edit here and read the results from both views.
     */
    private FormView conf;

    @BeforeEach
    void openFieldTab() {
        // Clearing first keeps a T-13 bill saved by another test out of the loads by number below,
        // which take only the first match.
        DataStore.clear();
        DemoHost.signIn(DemoHost.USER);
        tpl = TemplateEditWalk.openTemplateBill();
        // Entity and entry are picked through the bill's entity lookup, as a user would, before
        // any field tab exists.
        TemplateEditWalk.chooseEntity(tpl, tpl.openLookup("entity"), DemoHost.BILL, DemoHost.ENTRY);
        tpl.getModel().setValue("number", "T-13");
        tpl.getModel().setValue("importtype", "update");
        // The first test checks this field: the saved bill must mark its row must input although
        // no test line edits it.
        tpl.getModel().setValue("mainentityuniqueval", "hsasemployee");
        conf = TemplateEditWalk.buildFieldTabs(tpl);
    }

    @Test
    void editsInTheFieldTabLandInTheTemplateBill() {
        // The tab must be embedded in the bill: its parent view is the bill and it opens in the
        // container demo_bill, not as a separate page.
        assertSame(tpl, conf.getParentView());
        assertEquals(ShowType.InContainer, conf.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("demo_bill", conf.getFormShowParameter().getOpenStyle().getTargetKey());
        // Both entries start with the same twelve rows, which is what lets later lines use one row
        // index in both models.
        assertEquals(12, conf.getModel().getEntryRowCount("treeentryentity"));
        assertEquals(12, tpl.getModel().getEntryRowCount("tpltreeentryentity"));

        int text = treeRow(conf, "textfield");
        TemplateEditWalk.editCaption(conf, text, "Remark (import)");
        assertEquals("Remark (import)", conf.getModel().getValue("displayname", text));
        // Only displayname is checked in the tab here; the caption and this default are checked
        // after saving, in the stored bill.
        editDefaultValue(conf, text, "n/a");
        int level = treeRow(conf, "level");
        // Level stores the option value 2 (checked after saving) but shows its caption, Senior.
        editDefaultValue(conf, level, "2");
        assertEquals("Senior", conf.getModel().getValue("defvalname", level));
        int start = treeRow(conf, "startdate");
        // Start date starts out not imported; setting must input alone must tick import too, as
        // the saved row shows below.
        assertEquals(Boolean.FALSE, conf.getModel().getValue("isimport", start));
        conf.getModel().setValue("ismustinput", true, start);
        TemplateEditWalk.save(tpl);

        // Reads back the stored bill by number; [0] is the one bill, since setup cleared the
        // store.
        DynamicObject saved = DataStore.load("hies_entry_tpl", new QFilter[]{new QFilter("number", "=", "T-13")})[0];
        DynamicObject textRow = row(saved, "textfield");
        // entitydescription holds the captions as JSON keyed by field, so captions() decodes it
        // before comparing.
        assertEquals("Remark (import)", captions(textRow.getString("entitydescription")).get("textfield"));
        assertEquals("n/a", textRow.getString("defvalprop"));
        assertEquals("2", row(saved, "level").getString("defvalprop"));
        assertTrue(row(saved, "startdate").getBoolean("ismustinput"));
        assertTrue(row(saved, "startdate").getBoolean("isimport"), "must input ticks import");
        // Setup named this field as the unique field and no line here edits it, yet its saved row
        // must be must input.
        assertTrue(row(saved, "hsasemployee").getBoolean("ismustinput"), "the unique field is must input");
    }

    @Test
    void aReopenedTemplateKeepsTheSavedFieldOrder() {
        // Saves, reopens the stored bill in edit status by primary key, rebuilds the tabs and
        // saves again. The field order must match the first save both in the rebuilt tree and
        // after the second save, so neither rebuilding nor saving may reorder rows.
        TemplateEditWalk.save(tpl);
        DynamicObject saved = DataStore.load("hies_entry_tpl", new QFilter[]{new QFilter("number", "=", "T-13")})[0];
        List<String> savedOrder = fieldNumbers(saved.getDynamicObjectCollection("tpltreeentryentity"));
        BillShowParameter edit = new BillShowParameter();
        edit.setFormId(TemplateEditWalk.TEMPLATE_BILL);
        edit.setStatus(OperationStatus.EDIT);
        edit.setPkId(saved.getPkValue());
        FormView reopened = FormView.open(edit);
        FormView tab = TemplateEditWalk.buildFieldTabs(reopened);
        assertEquals(savedOrder, fieldNumbers(tab.getModel().getEntryEntity("treeentryentity")));
        TemplateEditWalk.save(reopened);
        saved = DataStore.load("hies_entry_tpl", new QFilter[]{new QFilter("number", "=", "T-13")})[0];
        assertEquals(savedOrder, fieldNumbers(saved.getDynamicObjectCollection("tpltreeentryentity")));
    }

    @Test
    void mustInputCascadesThroughTheTree() {
        // Ticking must input on the entry node, a parent of field rows, must cascade to every row
        // of both entries and also tick import.
        int entry = treeRow(conf, "entryentity");
        conf.getModel().setValue("ismustinput", true, entry);
        for (IDataModel model : List.of(conf.getModel(), tpl.getModel())) {
            // The two models name the tree entry differently, so the key is chosen by which model
            // is being read.
            String key = model == conf.getModel() ? "treeentryentity" : "tpltreeentryentity";
            for (int i = 0; i < model.getEntryRowCount(key); i++) {
                assertEquals(Boolean.TRUE, model.getValue("ismustinput", i), key + " row " + i);
                assertEquals(Boolean.TRUE, model.getValue("isimport", i), key + " row " + i);
            }
        }

        int salary = treeRow(conf, "salary");
        // Unticking one child (salary) must untick its parent entry node and the bill's root row
        // 0, while salary stays imported. Ticking it again restores both parents, so a parent is
        // ticked only when every child is.
        conf.getModel().setValue("ismustinput", false, salary);
        assertEquals(Boolean.FALSE, conf.getModel().getValue("ismustinput", entry), "not every child is must input");
        assertEquals(Boolean.FALSE, tpl.getModel().getValue("ismustinput", 0), "the root follows");
        assertEquals(Boolean.TRUE, conf.getModel().getValue("isimport", salary), "unticking keeps import");
        conf.getModel().setValue("ismustinput", true, salary);
        assertEquals(Boolean.TRUE, conf.getModel().getValue("ismustinput", entry));
        assertEquals(Boolean.TRUE, tpl.getModel().getValue("ismustinput", 0));
    }

    @Test
    void captionColumnsFollowTheImportAttribute() {
        // Clicking the caption cell of a base data field opens hies_displayfield. Its fieldJson
        // columns follow the row's import attribute, at first number and name.
        int job = treeRow(conf, "job");
        FormView dialog = clickCell(conf, job, "displayname", "hies_displayfield");
        assertEquals(List.of("number", "name"), columns(dialog));
        Map<String, String> captions = new LinkedHashMap<>();
        captions.put("number", SerializationUtils.toJsonString(new LocaleString("Job no")));
        captions.put("name", SerializationUtils.toJsonString(new LocaleString("Job name")));
        // The dialog returns a map of column to serialized LocaleString; the tab joins the
        // captions with a comma (Job no,Job name) and the bill keeps the map in entitydescription.
        dialog.returnDataToParent(SerializationUtils.toJsonString(captions));
        dialog.close();
        assertEquals("Job no,Job name", conf.getModel().getValue("displayname", job));
        assertEquals("Job name", captions((String) tpl.getModel().getValue("entitydescription", job)).get("name"));

        // Changing the import attribute to name must clear the captions in both views, copy the
        // attribute to the bill and leave the dialog with one column.
        conf.getModel().setValue("imptattr", "name", job);
        assertEquals("", conf.getModel().getValue("displayname", job));
        assertEquals("", tpl.getModel().getValue("entitydescription", job), "a new attribute clears the captions");
        assertEquals("name", tpl.getModel().getValue("imptattr", job));
        assertEquals(List.of("name"), columns(clickCell(conf, job, "displayname", "hies_displayfield")));

        // With no import attribute the click opens no dialog and raises the tip asserted next
        // instead.
        conf.getModel().setValue("imptattr", null, job);
        assertNull(clickCell(conf, job, "displayname", "hies_displayfield"));
        assertEquals(List.of("请配置导入属性。"), conf.getTipNotifications());
        // The entry node is not a field, so its caption cell opens nothing.
        assertNull(clickCell(conf, treeRow(conf, "entryentity"), "displayname", "hies_displayfield"), "not a field");
    }

    @Test
    void defaultValuesAreStoredByFieldType() {
        // Each default is shown in defvalname and stored as text in the bill's defvalprop, in a
        // form that depends on the field type.
        int start = treeRow(conf, "startdate");
        // java.sql.Date.valueOf reads the text as local midnight. The expected stored value is
        // built from the same getTime(), so the check holds in any time zone while the shown text
        // keeps the yyyy-MM-dd form.
        java.util.Date date = java.sql.Date.valueOf("2024-02-01");
        editDefaultValue(conf, start, date);
        assertEquals("2024-02-01", conf.getModel().getValue("defvalname", start));
        assertEquals(String.valueOf(date.getTime()), tpl.getModel().getValue("defvalprop", start));

        int salary = treeRow(conf, "salary");
        // The decimal keeps its scale: 12.50 is stored as 12.50, not 12.5.
        editDefaultValue(conf, salary, new BigDecimal("12.50"));
        assertEquals("12.50", tpl.getModel().getValue("defvalprop", salary));

        int job = treeRow(conf, "job");
        // A base data default stores the record's primary key 200002 and shows its name,
        // Accountant.
        editDefaultValue(conf, job, DataStore.loadByPks("hbjm_jobhr", 200002L)[0]);
        assertEquals("Accountant", conf.getModel().getValue("defvalname", job));
        assertEquals("200002", tpl.getModel().getValue("defvalprop", job));

        int level = treeRow(conf, "level");
        // A multi-select value 1,2 is stored as given but shown as captions joined with a
        // semicolon, Junior;Senior.
        editDefaultValue(conf, level, "1,2");
        assertEquals("Junior;Senior", conf.getModel().getValue("defvalname", level));
        assertEquals("1,2", tpl.getModel().getValue("defvalprop", level));

        int fullTime = treeRow(conf, "fulltime");
        // A boolean field stores 1 or 0 and shows the matching caption; the second edit checks
        // that a later value replaces the first.
        editDefaultValue(conf, fullTime, "1");
        assertEquals("是", conf.getModel().getValue("defvalname", fullTime));
        editDefaultValue(conf, fullTime, "0");
        assertEquals("否", conf.getModel().getValue("defvalname", fullTime));
        assertEquals("0", tpl.getModel().getValue("defvalprop", fullTime));

        // As with captions, the entry node has no default-value dialog.
        assertNull(clickCell(conf, treeRow(conf, "entryentity"), "defvalname", "hies_fielddefaultval"), "not a field");
    }

    @Test
    void aDialogsValueLandsOnTheRowItWasOpenedFor() {
        int job = treeRow(conf, "job");
        int level = treeRow(conf, "level");
        Object levelDefault = tpl.getModel().getValue("defvalprop", level);
        // The dialog is opened for job, and then the grid selection moves to job and level with
        // focus on level before the dialog returns. The value must still land on job, so the
        // target row is tied to the opening click, not to the selection at return time.
        FormView dialog = clickCell(conf, job, "defvalname", "hies_fielddefaultval");
        ((EntryGrid) conf.getControl("treeentryentity")).selectRows(new int[]{job, level}, level);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("childentity", DemoHost.BILL);
        // The result names the field by the number the dialog was opened with, taken from its own
        // custom parameters.
        result.put("fieldnumber", dialog.getFormShowParameter().getCustomParam("fieldnumber"));
        result.put("defvalprop", DataStore.loadByPks("hbjm_jobhr", 200002L)[0]);
        dialog.returnDataToParent(result);
        dialog.close();
        assertEquals("Accountant", conf.getModel().getValue("defvalname", job));
        assertEquals("200002", tpl.getModel().getValue("defvalprop", job));
        // levelDefault was read before the dialog opened, so this shows that level's stored
        // default is untouched.
        assertEquals(levelDefault, tpl.getModel().getValue("defvalprop", level), "the focused row keeps its default");
    }

    @Test
    void aRemovedNodeLeavesTheUncheckedCache() {
        // The helper is built with a null first argument and the demo bill; only its cache calls
        // on the tab view are used.
        EntityTreeServiceHelper helper = new EntityTreeServiceHelper(null, DemoHost.BILL);
        TreeNode level = new TreeNode("1", "demo_bill.level", "Level", 2);
        helper.putUnCheckedNodeToCache(conf, new LinkedHashSet<>(List.of(new TreeNode("1", "demo_bill.job", "Job", 1), level)));
        // A new job node, equal in its fields to the cached one, is removed. The cache must
        // therefore match nodes by content, not by the instance put in, leaving only level.
        helper.removeCheckedNode(conf, Set.of(new TreeNode("1", "demo_bill.job", "Job", 1)));
        assertEquals(Set.of(level), helper.getUnCheckedNode(conf));
    }

    /**
     * Number of each column in the dialog's fieldJson parameter, a JSON list of objects, in the
     * order listed.
     */
    private static List<Object> columns(FormView dialog) {
        List<Object> numbers = new java.util.ArrayList<>();
        for (Object column : SerializationUtils.fromJsonString((String) dialog.getFormShowParameter().getCustomParam("fieldJson"), List.class)) {
            numbers.add(((Map<?, ?>) column).get("number"));
        }
        return numbers;
    }

    /**
     * entitydescription maps each field number to a LocaleString that is itself serialized JSON,
     * so every value is parsed twice. The result keeps the stored order and holds each caption's
     * locale value.
     */
    private static Map<String, String> captions(String entityDescription) {
        Map<String, String> captions = new LinkedHashMap<>();
        SerializationUtils.fromJsonString(entityDescription, Map.class).forEach((key, value) -> captions.put((String) key,
                SerializationUtils.fromJsonString((String) value, LocaleString.class).getLocaleValue()));
        return captions;
    }

    /**
     * Field numbers of the rows in row order, for comparing tree order between views and saves.
     */
    private static List<String> fieldNumbers(List<DynamicObject> rows) {
        List<String> numbers = new java.util.ArrayList<>();
        rows.forEach(row -> numbers.add(row.getString("fieldnumber")));
        return numbers;
    }

    /**
     * First row of the stored bill for the field number; a missing field fails the test with an
     * AssertionError naming it.
     */
    private static DynamicObject row(DynamicObject template, String fieldNumber) {
        for (DynamicObject row : template.getDynamicObjectCollection("tpltreeentryentity")) {
            if (fieldNumber.equals(row.getString("fieldnumber"))) {
                return row;
            }
        }
        throw new AssertionError("no row " + fieldNumber);
    }
}
