/*
 * Before validation, hands the import an extra F7 unique-value map holding the single entry
 * "simplebd" -> "number2".
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class F7UniqueValMapPlugin implements HREntryImportPlugin {
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        // The expected size of 6 only presizes the map and does not limit how many entries it can
        // hold.
        Map<String,String> f7UniqueValMap = Maps.newHashMapWithExpectedSize(6);
        f7UniqueValMap.put("simplebd","number2");
        args.setF7ExtUniqueValMap(f7UniqueValMap);
    }


}
