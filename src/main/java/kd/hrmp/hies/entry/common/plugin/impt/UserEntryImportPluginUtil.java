/*
 * Builds the list of entry-import plugin instances from four sources and then announces them
 * through the afterLoadUserPlugin event. Class names are gathered in a fixed order: global
 * plugins, the entity's default plugins, the operation's comma-separated list, then the template's
 * list. Each name is instantiated at most once, and its first occurrence fixes its position. Names
 * that fail to instantiate, or whose instance is not an HREntryImportPlugin, are dropped, so the
 * result may hold fewer plugins than names given.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hrmp.hies.entry.business.DefaultEntryImportPluginService;

public class UserEntryImportPluginUtil {

    private static final Log logger = LogFactory.getLog(UserEntryImportPluginUtil.class);

    /**
     * Returns the loaded plugins, possibly none; afterLoadUserPlugin fires only when at least one
     * loaded.
     */
    public static List<HREntryImportPlugin> getHREntryImportPlugin(String opPlugins, String tplPlugins,
        String extParams, ConcurrentHashMap<String, Object> customParams, String entityId, String entryKey,
        IFormView formView, IDataModel dataModel, String tplType) {

        List<String> defaultPlugins = DefaultEntryImportPluginService.getDefaultPlugins(entityId);
        logger
            .info("getHREntryImportPlugin_entityId:{} defaultPlugins:{} opPlugins:{} tplPlugins:{}", entityId,
                defaultPlugins, opPlugins, tplPlugins);
        List<HREntryImportPlugin> userPluginInstances =
            initEntryPlugin(HIESUtil.getGlobalPlugins(), defaultPlugins, opPlugins, tplPlugins, HREntryImportPlugin.class);
        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            // The dispatch iterates a separate copy, so changes made during the event to the list
            // given to args do not alter which plugins receive the event.
            List<HREntryImportPlugin> copyUserPluginInstances =
                userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args =
                new AfterLoadUserPluginEventArgs(extParams, customParams, entityId, entryKey, formView, dataModel,
                    tplType);
            args.setUserPlugin(userPluginInstances);
            HREntryImpPluginEngine.fireImptPluginEvent(copyUserPluginInstances, "afterLoadUserPlugin", args);
        }
        return userPluginInstances;
    }

    private static <T> List<T> initEntryPlugin(String globalPlugins, List<String> defaultPlugins, String opPlugins,
        String tplPlugins, Class<T> cls) {
        List<T> userPluginInstances = new LinkedList<T>();
        List<String> userPluginClassList = new LinkedList<String>();
        if (StringUtils.isNotEmpty(globalPlugins)) {
            // Global and template settings are parsed as JSON arrays of objects; only entries
            // whose Enabled flag is true are kept, their ClassName read, and repeats within the
            // one source dropped before instantiation.
            JSONArray jsonArray = JSONObject.parseArray(globalPlugins);
            jsonArray.stream().map(obj -> (JSONObject)obj)
                .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                .map(jsonObject -> jsonObject.getString("ClassName")).distinct().forEach(classPath -> setEntryPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));

        }
        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            defaultPlugins.forEach(classPath -> setEntryPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        if (StringUtils.isNotEmpty(opPlugins)) {
            // Splits on commas with no trimming, so "a.B, c.D" yields " c.D" with a leading space
            // as the second name. Repeats within the string are dropped here, while repeats across
            // sources are caught by setEntryPluginInstance's name list.
            Arrays.stream(opPlugins.split(",")).distinct().forEach(classPath -> setEntryPluginInstance(userPluginInstances,
                userPluginClassList, classPath, cls));
        }
        if (StringUtils.isNotEmpty(tplPlugins)) {
            JSONArray jsonArray = JSONObject.parseArray(tplPlugins);
            jsonArray.stream().map(obj -> (JSONObject)obj)
                .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                .map(jsonObject -> jsonObject.getString("ClassName")).distinct().forEach(classPath -> setEntryPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        return userPluginInstances;
    }

    /**
     * Records the name before creating the instance, so a class that failed to load or was not an
     * HREntryImportPlugin is not retried when a later source lists it again.
     */
    private static <T> void setEntryPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList,
        String classPath, Class<T> cls) {
        // Skips names StringUtils reports empty, such as the empty piece that "a,,b" gives between
        // its commas.
        if (StringUtils.isEmpty(classPath)) {
            return;
        }
        if (userPluginClassList.contains(classPath)) {
            return;
        }
        userPluginClassList.add(classPath);
        try {
            Object instance = TypesContainer.createInstance(classPath);
            // Instances are added only when cls has the simple name HREntryImportPlugin; for any
            // other cls this method adds nothing.
            if (cls.getSimpleName().equalsIgnoreCase(HREntryImportPlugin.class.getSimpleName())) {
                if (instance instanceof HREntryImportPlugin) {
                    userPluginInstances.add((T)instance);
                }
            }
        } catch (Throwable ex) {
            // Any Throwable during creation is logged and swallowed, leaving the instance list
            // unchanged and letting the remaining names load.
            logger.error("setPluginInstances {} createInstance error.", classPath, ex);
        }
    }

}
