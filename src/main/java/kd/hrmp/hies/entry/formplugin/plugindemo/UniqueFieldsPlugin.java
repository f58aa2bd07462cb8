/*
 * After the import context is initialised, sets the unique fields to a new one-element list
 * holding "hsasemployee"; the capacity of 1 matches that single entry.
 */
package kd.hrmp.hies.entry.formplugin.plugindemo;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

@ExcludeFromJacocoGeneratedReport
public class UniqueFieldsPlugin implements HREntryImportPlugin {

    @Override
    public void afterInitContext(AfterInitContextArgs args) {

        List<String> list = new ArrayList<>(1);
        list.add("hsasemployee");
        args.setUniqueFields(list);
    }

}
