/*
 * Drives a new template bill through its form model as a user would. It picks the demo bill's
 * entity and entry in the lookup, saves with and without the import settings, and edits the field
 * tab: captions, default values and a must-input tick. It then saves an import template and, after
 * save-and-new, an export template whose export properties come from a pop-up. The helpers share
 * the bill view `tpl` and the field-tab view `conf`. `conf` exists only after `buildFieldTabs`,
 * which runs once the entity and entry are set, and `describeSaved` reads each saved template back
 * from the store to print what was kept.
 */
package example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.util.TemplateEntityFieldUtil;
import kd.hrmp.hies.entry.common.util.TemplateFormCommonUtil;

/**
 * Issue 6 (jobs J12, J13, J15, J16): the user creates an import/export template for the demo bill's entry
 * through the template bill `hies_entry_tpl`, configures its fields in the field tab, and saves it. Both templates
 * are saved disabled, so the import wizard and export dialog of the later walks do not offer them.
 */
public class TemplateEditWalk {

    /**
     * Form id of the template bill; describeSaved also queries stored templates under it.
     */
    public static final String TEMPLATE_BILL = "hies_entry_tpl";
    public static final String FIELD_CONF = "hies_entrytplfieldconf";
    /**
     * describeSaved looks these numbers up in the store after each save, so they must match what
     * the walk types into the bill.
     */
    public static final String IMPORT_TEMPLATE_NUMBER = "J-TPL-IMPT-01";
    public static final String EXPORT_TEMPLATE_NUMBER = "J-TPL-EXPT-01";

    public static void run(FormView bill) {
        // J12 + J15: a new template bill; its hint comes from the prompt configuration.
        FormView tpl = openTemplateBill();
        System.out.println("Template bill hint: " + ((Hint) tpl.getControl("hintap")).getContent());
        ListView lookup = tpl.openLookup("entity");
        List<String> leftOut = new ArrayList<>();
        // Every stored entity object missing from the lookup rows is collected with its model
        // type, so the print shows what the lookup filters out.
        for (DynamicObject entity : DataStore.load("bos_entityobject", null)) {
            if (!numbers(lookup).contains(entity.getString("number"))) {
                leftOut.add(entity.getString("number") + " (" + entity.getString("modeltype") + ")");
            }
        }
        System.out.println("Entity lookup lists " + numbers(lookup) + ", leaves out " + leftOut);
        chooseEntity(tpl, lookup, DemoHost.BILL, DemoHost.ENTRY);
        // The unique-field combo is read only after the entity and entry key are set on the bill.
        System.out.println("Unique-field options of " + DemoHost.BILL + "." + DemoHost.ENTRY + ": " + comboValues(tpl, "mainentityuniqueval"));
        tpl.getModel().setValue("number", IMPORT_TEMPLATE_NUMBER);
        tpl.getModel().setValue("name", "Staff import (J)");
        tpl.getModel().setValue("enable", "0");
        save(tpl);
        // The first save has only number, name and enable; the import type is then set before a
        // second save. The print reports that save's tips and the must-input state of the import
        // type and unique field.
        tpl.getModel().setValue("importtype", "update");
        save(tpl);
        System.out.println("Save refused: " + tpl.getTipNotifications() + "; must input now: importtype="
                + mustInput(tpl, "importtype") + ", mainentityuniqueval=" + mustInput(tpl, "mainentityuniqueval"));
        tpl.getModel().setValue("mainentityuniqueval", "hsasemployee");

        // J13: the field tab of the demo bill; caption, default values and a must-input tick.
        FormView conf = buildFieldTabs(tpl);
        // The open style's target key is the tab container of the parent bill that hosts the
        // field-tab form.
        System.out.println("Field tab: " + conf.getEntityId() + " in tab " + conf.getFormShowParameter().getOpenStyle().getTargetKey()
                + " of objtabap, " + conf.getModel().getEntryRowCount("treeentryentity") + " tree rows");
        int textRow = treeRow(conf, "textfield");
        editCaption(conf, textRow, "Remark (import)");
        editDefaultValue(conf, textRow, "n/a");
        editDefaultValue(conf, treeRow(conf, "level"), "2");
        // The must-input tick is written straight into the tree row's model value, with no dialog
        // in between.
        conf.getModel().setValue("ismustinput", true, treeRow(conf, "startdate"));
        // The save is clicked on the template bill, not on the field-tab view.
        save(tpl);
        System.out.println("Saved " + describeSaved(IMPORT_TEMPLATE_NUMBER));

        // J13 + J16 on an export template: save and new drops the tabs; export properties through the pop-up.
        tpl.itemClick("saveandnew", "saveandnew");
        tpl.getModel().setValue("tmpltype", "EXPT");
        chooseEntity(tpl, tpl.openLookup("entity"), DemoHost.BILL, DemoHost.ENTRY);
        tpl.getModel().setValue("number", EXPORT_TEMPLATE_NUMBER);
        tpl.getModel().setValue("name", "Staff export (J)");
        tpl.getModel().setValue("enable", "0");
        // The tabs are rebuilt after save-and-new and the new entity choice, and the earlier
        // `conf` is replaced.
        conf = buildFieldTabs(tpl);
        int jobRow = treeRow(conf, "job");
        // clickCell returns null if the click opened no new pop-up, and `pop` is used without a
        // null check.
        FormView pop = clickCell(conf, jobRow, "exptattr", "hies_popcomboedit");
        System.out.println("Export properties pop-up for job: " + popRows(pop) + ", preselected " + selectedValues(pop));
        // With no rows given, the selection is cleared with focus -1, so this OK tries an empty
        // choice. The same pop-up is then reused for number, name and enable.
        selectPopRows(pop);
        pop.click("btnok");
        selectPopRows(pop, popRowIndex(pop, "number"), popRowIndex(pop, "name"), popRowIndex(pop, "enable"));
        pop.click("btnok");
        System.out.println("Pop-up refused an empty choice: " + pop.getErrorNotifications() + "; job now exports "
                + conf.getModel().getValue("exptattr", jobRow));
        save(tpl);
        System.out.println("Saved " + describeSaved(EXPORT_TEMPLATE_NUMBER));
        tpl.close();
    }

    /** Opens a new template bill, as the template list's "new" does. */
    public static FormView openTemplateBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(TEMPLATE_BILL);
        // ADDNEW opens a blank bill, as the list's "new" does.
        parameter.setStatus(OperationStatus.ADDNEW);
        return FormView.open(parameter);
    }

    /** Picks the entity in the lookup and types the entry key, as the user does on the template bill. */
    public static void chooseEntity(FormView tpl, ListView lookup, String entityNumber, String entryKey) {
        // rowOf throws if the entity is not among the lookup rows. The selection must be confirmed
        // before the entry key is typed on the bill.
        lookup.select(rowOf(lookup, entityNumber));
        lookup.confirmSelection();
        tpl.getModel().setValue("entrytype", entryKey);
    }

    /** The host's template bill builds one field tab per entity of the template (its tree and the tab's form). */
    public static FormView buildFieldTabs(FormView tpl) {
        // Builds the tree for every entity of the template. A bill with no status is treated as
        // ADDNEW, then the field-tab child is fetched by its form id.
        TemplateEntityFieldUtil.buildAndRestoreFieldTree(tpl, tpl.getModel(), TemplateFormCommonUtil.getAllEntity(tpl),
                tpl.getStatus() == null ? OperationStatus.ADDNEW : tpl.getStatus());
        return tpl.findChild(FIELD_CONF);
    }

    /** The user's save click on the template bill's toolbar. */
    public static void save(FormView tpl) {
        tpl.itemClick("save", "save");
    }

    /** Selects the tree row and clicks the text cell; returns the dialog opened, or null. */
    public static FormView clickCell(FormView conf, int row, String cellKey, String dialogFormId) {
        // Records any child of that form id open before the click. If the same instance is still
        // found afterwards, no new dialog opened and null is returned.
        FormView before = conf.findChild(dialogFormId);
        ((EntryGrid) conf.getControl("treeentryentity")).selectRows(row);
        conf.click(cellKey);
        FormView opened = conf.findChild(dialogFormId);
        return opened == before ? null : opened;
    }

    /** Caption dialog: the user types the column caption of the field's (only) column and confirms. */
    public static void editCaption(FormView conf, int row, String caption) {
        FormView dialog = clickCell(conf, row, "displayname", "hies_displayfield");
        // The dialog's fieldJson lists the field's columns. Each column number is mapped to the
        // same caption, serialized as a LocaleString. This is the shape caption() later parses
        // from entitydescription.
        List<?> columns = SerializationUtils.fromJsonString((String) dialog.getFormShowParameter().getCustomParam("fieldJson"), List.class);
        Map<String, String> captions = new LinkedHashMap<>();
        for (Object column : columns) {
            captions.put((String) ((Map<?, ?>) column).get("number"), SerializationUtils.toJsonString(new LocaleString(caption)));
        }
        dialog.returnDataToParent(SerializationUtils.toJsonString(captions));
        dialog.close();
    }

    /** Default-value dialog: the user enters the value and confirms. */
    public static void editDefaultValue(FormView conf, int row, Object value) {
        FormView dialog = clickCell(conf, row, "defvalname", "hies_fielddefaultval");
        Map<String, Object> result = new LinkedHashMap<>();
        // The dialog's own childentity and fieldnumber are echoed back with the value, so the
        // parent can place it on the right row.
        result.put("childentity", dialog.getFormShowParameter().getCustomParam("childentity"));
        result.put("fieldnumber", dialog.getFormShowParameter().getCustomParam("fieldnumber"));
        result.put("defvalprop", value);
        dialog.returnDataToParent(result);
        dialog.close();
    }

    /** Index of the field row of the tree whose field key (possibly "entry.key") ends with the key. */
    public static int treeRow(FormView conf, String fieldKey) {
        // The first match wins. For example, "job" matches "job" or "entry.job" but not "subjob",
        // because a suffix match needs the dot.
        IDataModel model = conf.getModel();
        for (int i = 0; i < model.getEntryRowCount("treeentryentity"); i++) {
            String number = (String) model.getValue("fieldnumber", i);
            if (number != null && (number.equals(fieldKey) || number.endsWith("." + fieldKey))) {
                return i;
            }
        }
        throw new IllegalStateException("No tree row for " + fieldKey);
    }

    /**
     * Varargs: with no rows, focus is -1; otherwise focus is on the first given row.
     */
    public static void selectPopRows(FormView pop, int... rows) {
        ((EntryGrid) pop.getControl("entryentity")).selectRows(rows, rows.length == 0 ? -1 : rows[0]);
    }

    /**
     * Matches on the pop-up's "value" column and throws if no row has that value.
     */
    public static int popRowIndex(FormView pop, String value) {
        IDataModel model = pop.getModel();
        for (int i = 0; i < model.getEntryRowCount("entryentity"); i++) {
            if (value.equals(model.getValue("value", i))) {
                return i;
            }
        }
        throw new IllegalStateException("No pop-up row " + value);
    }

    /**
     * Each pop-up row as "value=name", in entry order.
     */
    static List<String> popRows(FormView pop) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : pop.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("value") + "=" + row.getString("name"));
        }
        return rows;
    }

    /**
     * Maps the grid's selected row indexes to their "value" cells.
     */
    static List<String> selectedValues(FormView pop) {
        List<String> values = new ArrayList<>();
        for (int row : ((EntryGrid) pop.getControl("entryentity")).getSelectRows()) {
            values.add((String) pop.getModel().getValue("value", row));
        }
        return values;
    }

    static List<String> numbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /**
     * The index counts rows in getRows order, so it can be passed to select.
     */
    static int rowOf(ListView list, String number) {
        int i = 0;
        for (DynamicObject row : list.getRows()) {
            if (number.equals(row.getString("number"))) {
                return i;
            }
            i++;
        }
        throw new IllegalStateException(number + " is not listed");
    }

    /**
     * The stored values of the combo's items, not their captions.
     */
    static List<String> comboValues(FormView view, String key) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl(key)).getComboItems()) {
            values.add(item.getValue());
        }
        return values;
    }

    /**
     * Reads the must-input flag of a combo control; it fails with a cast error for any other
     * control type.
     */
    static boolean mustInput(FormView view, String key) {
        return ((ComboEdit) view.getControl(key)).isMustInput();
    }

    /** The stored template and its configured tree rows (caption, default, export properties, must input). */
    public static String describeSaved(String number) {
        // Loads by number and uses the first match; an empty result yields "not stored".
        DynamicObject[] found = DataStore.loadOptional(TEMPLATE_BILL, new QFilter[]{new QFilter("number", "=", number)});
        if (found.length == 0) {
            return number + ": not stored";
        }
        DynamicObject tpl = found[0];
        // The template type decides the columns reported: export properties only for non-import
        // templates, must-input and imported flags only for import ones.
        boolean isImport = "IMPT".equals(tpl.getString("tmpltype"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
            List<String> parts = new ArrayList<>();
            String caption = caption(row.getString("entitydescription"));
            if (!caption.isEmpty()) {
                parts.add("caption " + caption);
            }
            if (notEmpty(row.getString("defvalprop"))) {
                parts.add("default " + row.getString("defvalprop"));
            }
            if (!isImport && notEmpty(row.getString("exptattr"))) {
                parts.add("exports " + row.getString("exptattr"));
            }
            if (isImport && row.getBoolean("ismustinput")) {
                parts.add(row.getBoolean("isimport") ? "must input, imported" : "must input");
            }
            // Rows with nothing configured are left out of the list, but the count below still
            // includes every tree row.
            if (!parts.isEmpty()) {
                rows.add(row.getString("fieldnumber") + " (" + String.join(", ", parts) + ")");
            }
        }
        // Import type and unique field are appended only for import templates.
        return number + " (" + tpl.getString("tmpltype") + (isImport ? "/" + tpl.getString("importtype") + ", unique "
                + tpl.getString("mainentityuniqueval") : "") + "), " + tpl.getDynamicObjectCollection("tpltreeentryentity").size()
                + " tree rows: " + String.join("; ", rows);
    }

    /** The captions of a stored entitydescription (field key -> serialized multi-language caption). */
    static String caption(String entityDescription) {
        // Anything that is not a JSON object gives "", such as null, "" or plain text like
        // "Remark".
        if (!notEmpty(entityDescription) || !entityDescription.trim().startsWith("{")) {
            return "";
        }
        List<String> captions = new ArrayList<>();
        Map<?, ?> map = SerializationUtils.fromJsonString(entityDescription, Map.class);
        for (Object value : map.values()) {
            // Each map value is itself a serialized LocaleString; its value for the current locale
            // is taken, and captions are joined with commas.
            captions.add(SerializationUtils.fromJsonString((String) value, LocaleString.class).getLocaleValue());
        }
        return String.join(",", captions);
    }

    /**
     * True only for a non-null, non-empty string; whitespace counts as content.
     */
    static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
