/*
 * Tests the multi-select pop-up hies_popcomboedit, once reached from an export template's field
 * tab and once opened directly with the custom parameters items, values, maxselect and
 * templatetype. Each pop-up row pairs an option value with its caption, and the rows named in
 * values start selected. OK checks the selection count before closing with the chosen values. The
 * tab shows captions while the template keeps property keys.
 */
package kd.hrmp.hies.entry.formplugin;

import static example.TemplateEditWalk.selectPopRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import example.DemoHost;
import example.TemplateEditWalk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/** J16: the multi-select pop-up hies_popcomboedit (TemplatePopComboEditPlugin). */
class TemplatePopComboEditPluginTest {

    @BeforeEach
    void signIn() {
        DataStore.clear();
        DemoHost.signIn(DemoHost.USER);
    }

    @Test
    void picksTheExportPropertiesOfABaseDataField() {
        FormView tpl = TemplateEditWalk.openTemplateBill();
        tpl.getModel().setValue("tmpltype", "EXPT");
        TemplateEditWalk.chooseEntity(tpl, tpl.openLookup("entity"), DemoHost.BILL, DemoHost.ENTRY);
        FormView conf = TemplateEditWalk.buildFieldTabs(tpl);
        int job = TemplateEditWalk.treeRow(conf, "job");
        // An export template starts the job row with the property keys number,name.
        assertEquals("number,name", tpl.getModel().getValue("exptattr", job), "the template keeps property keys");

        FormView pop = TemplateEditWalk.clickCell(conf, job, "exptattr", "hies_popcomboedit");
        // The pop-up lists the job field's properties as value=caption and preselects the stored
        // keys.
        assertEquals(List.of("id=id", "number=Number", "name=Name", "enable=Enable"), rows(pop));
        assertEquals(List.of("number", "name"), selected(pop));
        // The new selection replaces the preselected one. After OK the tab shows the captions
        // Number,Enable, exptattrtemp keeps the keys and the bill gets the keys.
        selectPopRows(pop, TemplateEditWalk.popRowIndex(pop, "number"), TemplateEditWalk.popRowIndex(pop, "enable"));
        pop.click("btnok");

        assertTrue(pop.isClosed());
        assertEquals("Number,Enable", conf.getModel().getValue("exptattr", job));
        assertEquals("number,enable", conf.getModel().getValue("exptattrtemp", job));
        assertEquals("number,enable", tpl.getModel().getValue("exptattr", job));
    }

    @Test
    void okRefusesNoneForExportAndMoreThanMaxSelect() {
        FormView pop = open("EXPT", 1);
        // Items a and b carry zh_CN and en_US captions and show the zh_CN one (Alpha, not ALPHA);
        // item c has a plain string caption shown as is. Rows b and c start selected even though
        // max select is 1.
        assertEquals(List.of("a=Alpha", "b=Beta", "c=Gamma"), rows(pop), "captions in the user's language, a plain one as it is");
        assertEquals(List.of("b", "c"), selected(pop));

        // An export template refuses an empty selection with an error and refuses two rows over a
        // maximum of one with a tip; in both cases the pop-up stays open.
        selectPopRows(pop);
        pop.click("btnok");
        assertEquals(List.of("请至少选择一条数据。"), pop.getErrorNotifications());
        selectPopRows(pop, 0, 2);
        pop.click("btnok");
        assertEquals(List.of("最多支持选择1条数据。"), pop.getTipNotifications());
        assertFalse(pop.isClosed());
        selectPopRows(pop, 2);
        // One row is within the limit, so the pop-up closes and returns the list of chosen values.
        pop.click("btnok");
        assertTrue(pop.isClosed());
        assertEquals(List.of("c"), pop.getReturnData());

        // The same empty selection is accepted for an import template, which closes with an empty
        // list.
        FormView importPop = open("IMPT", 3);
        selectPopRows(importPop);
        importPop.click("btnok");
        assertTrue(importPop.isClosed(), "an import template may choose none");
        assertEquals(List.of(), importPop.getReturnData());
    }

    /**
     * Opens the pop-up directly with three items and with b and c preselected. Items a and b get a
     * caption object with a zh_CN text and an upper-case en_US text, and c gets a plain string.
     */
    private static FormView open(String templateType, int maxSelect) {
        JSONArray items = new JSONArray();
        String[][] values = {{"a", "Alpha"}, {"b", "Beta"}, {"c", "Gamma"}};
        for (String[] value : values) {
            JSONObject caption = new JSONObject();
            caption.put("zh_CN", value[1]);
            caption.put("en_US", value[1].toUpperCase());
            JSONObject item = new JSONObject();
            item.put("caption", "c".equals(value[0]) ? value[1] : caption);
            item.put("value", value[0]);
            items.add(item);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_popcomboedit");
        parameter.setCustomParam("items", items);
        parameter.setCustomParam("values", new JSONArray(List.of("b", "c")));
        parameter.setCustomParam("maxselect", maxSelect);
        parameter.setCustomParam("templatetype", templateType);
        return FormView.open(parameter);
    }

    /**
     * Each entry row as value=name.
     */
    private static List<String> rows(FormView pop) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : pop.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("value") + "=" + row.getString("name"));
        }
        return rows;
    }

    /**
     * Values of the grid's selected rows, in the order getSelectRows gives them.
     */
    private static List<String> selected(FormView pop) {
        List<String> values = new ArrayList<>();
        for (int row : ((EntryGrid) pop.getControl("entryentity")).getSelectRows()) {
            values.add((String) pop.getModel().getValue("value", row));
        }
        return values;
    }
}
