/*
 * Import plugin that also extends the HR list base class HRDataBaseList and overrides the
 * after-upload-file hook with an empty body, so the interface's default for that hook is not run
 * for uploads.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hies.entry.common.plugin.impt.AfterUploadFileEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class AfterUploadFileEventPlugin extends HRDataBaseList implements HREntryImportPlugin {
    private static final Log LOGGER = LogFactory.getLog(AfterUploadFileEventPlugin.class);
    @Override
    public void afterUploadFile(AfterUploadFileEventArgs args) {

    }
}
