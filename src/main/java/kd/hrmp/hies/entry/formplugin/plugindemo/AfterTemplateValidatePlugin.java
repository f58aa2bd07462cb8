/*
 * Import hook for after template validation: stores "111" under the page-cache key "xxxx" of the
 * current form view, where AfterBackFillDataEventPlugin reads it, then fetches the entry fields.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class AfterTemplateValidatePlugin implements HREntryImportPlugin {
    @Override
    public void afterTemplateValidate(AfterTemplateValidateEventArgs args) {
        args.getFormView().getPageCache().put("xxxx","111");
        args.getEntryFields();
    }
}
