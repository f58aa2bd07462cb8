/*
 * Export plugin with no hooks of its own; it only holds the row-field key names "textfield",
 * "cusfield" and "controlFlag" as constants.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

@ExcludeFromJacocoGeneratedReport
public class DemoEntryExportPlugin implements HREntryExportPlugin {

    public static final String ENTITY_FIELD = "textfield";

    public static final String CUS_FIELD = "cusfield";

    public static final String CONTROL_FLAG = "controlFlag";

}
