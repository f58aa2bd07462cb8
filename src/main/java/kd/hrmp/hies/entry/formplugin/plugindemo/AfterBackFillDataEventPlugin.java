/*
 * Import hook that runs with the back-filled data and reads the form view's page-cache entry under
 * "xxxx", the key AfterTemplateValidatePlugin fills with "111".
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class AfterBackFillDataEventPlugin implements HREntryImportPlugin {

    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        Object marker = args.getFormView().getPageCache().get("xxxx");
        int y=0;
    }
}
