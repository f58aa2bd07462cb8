/*
 * Import plugin that holds the field-key constants used by the validators in this package. It asks
 * for an "hsasemployee" basic-data sheet when the template is built. Before validation it reads
 * the "agenu" object under each row's "hbjm_job" entry. Its context and template-validate hooks
 * are empty overrides.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class DemoEntryImportPlugin implements HREntryImportPlugin {
    private boolean hasHis=false;
    private static final Log LOGGER = LogFactory.getLog(DemoEntryImportPlugin.class);

    public static final String ENTITY_NAME = "kdtest_hrcs_hansdemo46";

    public static final String UPDATE_ENTITY_FIELD = "kdtest_textfield";

    public static final String ENTITY_FIELD = "textfield";

    public static final String CUS_FIELD = "cusfield";

    /**
     * Marker key; only the exact value "Y" under it turns on the must-input checks in both Control
     * validators.
     */
    public static final String CONTROL_FLAG = "controlFlag";

    public DemoEntryImportPlugin()
    {
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {

    }
    @Override
    public void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {
        Set<String> sets = new HashSet<>();
        sets.add("hsasemployee");
         args.setDisplayBdSheets(sets);
    }

    @Override
    public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        for (ImportBillData billData : args.getBillDatas()) {
            // A row without "hbjm_job" leaves jsonObject null and makes the next line throw
            // NullPointerException, and a non-object "agenu" throws ClassCastException. The catch
            // logs either one and the loop moves on to the next row.
            try {
                // read the number of the job F7 value
                JSONObject jsonObject = billData.getData().getJSONObject("hbjm_job");
                JSONObject agenu = (JSONObject) jsonObject.get("agenu");
                if (agenu != null) {
                    agenu.get("number");
                }
            }
            catch (Exception e){
                LOGGER.error(e);
            }
        }
    }
}
