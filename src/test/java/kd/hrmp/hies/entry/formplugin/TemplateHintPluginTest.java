/*
 * Checks the hint control hintap of a newly opened template bill, whose text comes from prompt
 * config record 900001. The tests edit and save that record. They then expect server-relative
 * image sources to gain the domain context URL once each while absolute ones stay, and expect no
 * hint for a record of another control or for blank text.
 */
package kd.hrmp.hies.entry.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.DemoHost;
import example.TemplateEditWalk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.orm.DataStore;
import kd.bos.url.UrlService;

/** J15: the configured hint of the template bill (TemplateHintPlugin). */
class TemplateHintPluginTest {

    @BeforeEach
    void signIn() {
        // Clearing before each test lets the first test expect the configured text whatever ran
        // before, since the other tests change the record.
        DataStore.clear();
        DemoHost.signIn(DemoHost.USER);
    }

    @Test
    void showsTheConfiguredHintWithAbsoluteImages() {
        String site = UrlService.getDomainContextUrl();
        assertEquals("<p>Choose the business object and its entry, then tick the fields to import.</p><p><img src=\""
                + site + "/images/hies/tpl_fields.png\"/></p>", hint());
    }

    @Test
    void onlyServerRelativeSourcesArePrefixedAndOnlyConfiguredFormsShowAHint() {
        DynamicObject prompt = DataStore.loadByPks("hrcs_promptconfig", 900001L)[0];
        // Three sources: a double-quoted and a single-quoted server path, which get the site
        // prefix with their quotes kept, and a full https address, which stays.
        prompt.set("content", "<img src=\"/a.png\"><img src='/img/b.png'><img src=\"https://cdn.example/c.png\">");
        DataStore.save(prompt);
        String site = UrlService.getDomainContextUrl();
        assertEquals("<img src=\"" + site + "/a.png\"><img src='" + site + "/img/b.png'><img src=\"https://cdn.example/c.png\">",
                hint(), "absolute sources stay");

        // The record counts only for control hintap: another key, or content of one space back on
        // hintap, gives null rather than an empty hint.
        prompt.set("controlkey", "otherap");
        DataStore.save(prompt);
        assertNull(hint(), "a prompt of another control is not shown");
        prompt.set("controlkey", "hintap");
        prompt.set("content", " ");
        DataStore.save(prompt);
        assertNull(hint(), "blank text is not shown");
    }

    @Test
    void eachSourceIsPrefixedOnceAtItsOwnPlace() {
        DynamicObject prompt = DataStore.loadByPks("hrcs_promptconfig", 900001L)[0];
        // Worked case: /a.png twice, /app/a.png whose end equals /a.png, and img/c.png without a
        // leading slash. Each gets the site once at its own place, and the last gets the site plus
        // a slash.
        prompt.set("content", "<img src=\"/a.png\"><img src=\"/app/a.png\"><img src=\"/a.png\"><img src=\"img/c.png\">");
        DataStore.save(prompt);
        String site = UrlService.getDomainContextUrl();
        assertEquals("<img src=\"" + site + "/a.png\"><img src=\"" + site + "/app/a.png\"><img src=\"" + site
                + "/a.png\"><img src=\"" + site + "/img/c.png\">", hint(), "a repeated path, a path ending another, a relative path");
    }

    /**
     * Opens a new bill on each call, so the hint reflects the record as last saved.
     */
    private static String hint() {
        return ((Hint) TemplateEditWalk.openTemplateBill().getControl("hintap")).getContent();
    }
}
