/*
 * Builds the ordered list of export plugin class names for an entity. The history-model plugin
 * comes first when HIESUtil.needLoadHisModelPlugin accepts the entity. The ODC filter plugin
 * follows when HIESUtil.needLoadOdcFilterPlugin accepts it against odcFilterEntityIds. The list is
 * empty when neither check passes.
 */
package kd.hrmp.hies.entry.business;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.hr.hies.common.util.HIESUtil;

public class DefaultEntryExportPluginService {
    private static String[] hismodelPlugins = {"kd.hr.hies.formplugin.HisModelEntryComHRExptPlugin"};
    private static final String[] odcFilterPlugins = {"kd.hr.hies.formplugin.odc.filter.OdcFilterEntryExportPlugin"};
    private static final String[] odcFilterEntityIds = new String[]{"haos_adminorghr", "hbpm_positionhr", "hbpm_stposition", "hbjm_jobgradehr", "hbjm_joblevelhr", "hbjm_jobhr"};


    /**
     * Each call returns a new mutable list, so callers can append their own plugins after these
     * defaults without touching the static arrays.
     */
    public static List<String> getDefaultPlugins(String entityId) {
        List<String> list = new LinkedList<>();
        if (HIESUtil.needLoadHisModelPlugin(entityId)) {
            List<String> collect = Arrays.stream(hismodelPlugins).collect(Collectors.toList());
            list.addAll(collect);
        }
        if (HIESUtil.needLoadOdcFilterPlugin(entityId, Arrays.asList(odcFilterEntityIds))) {
            List<String> collect = Arrays.stream(odcFilterPlugins).collect(Collectors.toList());
            list.addAll(collect);
        }
        return list;
    }
}
