/*
 * Builds the export plugin instances for one entry export and announces them to the plugins
 * themselves. Class names come from four sources in a fixed order: the global JSON config, the
 * defaults for the context's entity, the comma-separated operation list, and the template JSON
 * config. initPlugin and setPluginInstance share two lists, one of created instances and one of
 * class names already tried, so the first source that names a class fixes its place and later
 * repeats are ignored. Each class is created by reflection, and only HREntryExportPlugin instances
 * are kept. A load failure is logged and skipped.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hrmp.hies.entry.business.DefaultEntryExportPluginService;
import kd.hrmp.hies.entry.common.plugin.EntryEventConstant;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

public class UserEntryExportPluginUtil {
    private static final Log logger = LogFactory.getLog(UserEntryExportPluginUtil.class);

    /**
     * @Description 获取实例
     * @Param [opPlugins, tplPlugins, entryExportContext]
     * @return java.util.List<kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin>
     **/
    public static List<HREntryExportPlugin> getHREntryExportPlugin(String opPlugins, String tplPlugins,
        EntryExportContext entryExportContext){
        // The default plugin names depend only on the entity id held by the context.
        List<String> defaultPlugins = DefaultEntryExportPluginService.getDefaultPlugins(entryExportContext.getEntityId());
        logger.info("getHREntryExportPlugin_entityId:{} defaultPlugins:{} opPlugins:{}",entryExportContext.getEntityId(),defaultPlugins,opPlugins);
        // The argument order sets the load order: global first, then default, then operation, then
        // template.
        List<HREntryExportPlugin> userPluginInstances =  initPlugin(HIESUtil.getGlobalPlugins(), defaultPlugins, opPlugins, tplPlugins, HREntryExportPlugin.class);
        // When no plugin was loaded, the after-load event is not fired at all.
        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            // The event is fired over a separate list, while the args carry the same list object
            // that this method returns.
            List<HREntryExportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(entryExportContext);
            args.setUserPlugin(userPluginInstances);
            UserEntryExportPluginEngine.fireUserPluginEvent(copyUserPluginInstances, EntryEventConstant.AFTER_LOAD_USER_PLUGIN, args);
        }
        return userPluginInstances;
    }

    /**
     * @Description 初始化插件
     * @Param [globalPlugins, defaultPlugins,  opPlugins, tplPlugins, cls]
     * @return java.util.List<T>
     **/
    private static <T> List<T> initPlugin(String globalPlugins, List<String> defaultPlugins, String opPlugins, String tplPlugins, Class<T> cls) {
        // Both lists are filled together by setPluginInstance; the name list is the record used to
        // skip duplicates.
        List<T> userPluginInstances = new LinkedList<>();
        List<String> userPluginClassList = new LinkedList<>();
        JSONArray jsonArray;
        // The global config is a JSON array of objects with Enabled and ClassName. Disabled
        // entries are dropped, and distinct removes repeats within this source. For example, two
        // enabled entries for a.B and one disabled entry for c.D give a single attempt for a.B.
        if (StringUtils.isNotEmpty(globalPlugins)) {
            jsonArray = JSONObject.parseArray(globalPlugins);
            jsonArray.stream().map(obj -> (JSONObject)obj)
                .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                .map(jsonObject -> jsonObject.getString("ClassName"))
                .distinct().forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        // Default names are passed on without a distinct step, because setPluginInstance already
        // skips names it has seen.
        if (CollectionUtils.isNotEmpty(defaultPlugins)){
            defaultPlugins.forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        if (StringUtils.isNotEmpty(opPlugins)) {
            // The names are split on commas exactly as written. An empty piece, such as the one
            // between two adjacent commas, is dropped later by the empty check in
            // setPluginInstance.
            Arrays.stream(opPlugins.split(",")).distinct().forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }

        // The template config uses the same JSON shape as the global config and is loaded last, so
        // it can only add classes not named earlier.
        if (StringUtils.isNotEmpty(tplPlugins)) {
            jsonArray = JSONObject.parseArray(tplPlugins);
            jsonArray.stream().map(obj -> (JSONObject)obj)
                .filter(jsonObject -> jsonObject.getBooleanValue("Enabled"))
                .map(jsonObject -> jsonObject.getString("ClassName"))
                .distinct().forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        return userPluginInstances;
    }

    /**
     * The class name is recorded before the instance is created, so a class that fails to load is
     * not retried when a later source names it again. An instance is kept only when cls matches
     * HREntryExportPlugin by simple name, ignoring case, and the object implements that type; any
     * other object is dropped without a log entry.
     */
    private static <T> void setPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList, String classPath, Class<T> cls) {
        if (!StringUtils.isEmpty(classPath)) {
            if (!userPluginClassList.contains(classPath)) {
                userPluginClassList.add(classPath);

                try {
                    Object instance = TypesContainer.createInstance(classPath);
                    if (cls.getSimpleName().equalsIgnoreCase(HREntryExportPlugin.class.getSimpleName()) && instance instanceof HREntryExportPlugin) {
                        userPluginInstances.add((T) instance);
                    }
                } catch (Throwable ex) {
                    // Catching Throwable means linkage errors as well as exceptions are logged,
                    // and the remaining plugin names are still processed.
                    logger.error("setPluginInstances {} createInstance error.", classPath, ex);
                }
            }
        }
    }

}
