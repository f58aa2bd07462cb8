/*
 * Dispatches export events to user plugins. A static map, filled once when the class initializes,
 * links each event name to a consumer that calls the matching hook on every plugin in list order.
 * The two fire methods only look up that consumer and run it. For most events all plugins share
 * one args object, while afterInitContext gives each plugin a fresh args object that is copied
 * from and back to the context.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.common.plugin.EntryEventConstant;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

/**
 * 导出插件引擎
 */
public class UserEntryExportPluginEngine {

    private static Log log = LogFactory.getLog(UserEntryExportPluginEngine.class);

    /**
     * Keys are matched as exact strings. The two query events are keyed by literals rather than
     * EntryEventConstant fields, so callers must pass those same strings.
     */
    private static Map<String, BiConsumer<List<HREntryExportPlugin>, EntryAbstractEventArgs>> actionMappings = new HashMap<String, BiConsumer<List<HREntryExportPlugin>, EntryAbstractEventArgs>>(){

        private static final long serialVersionUID = 5376674423517533044L;

        {
            //系统加载用户插件后
            put(EntryEventConstant.AFTER_LOAD_USER_PLUGIN, (plugins, params)-> plugins.forEach(userExportPlugin-> userExportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs)params)));

            //初始化完上下文后，将插件修改的内容写回上下文
            put(EntryEventConstant.AFTER_INIT_CONTEXT, (plugins, params)-> {
                // params must be an AfterInitContextDto. Each plugin gets a new
                // AfterInitContextArgs, and its changes are written back before the next plugin
                // runs, so the second plugin starts from the first one's file name, sheets and F7
                // config.
                for (HREntryExportPlugin userExportPlugin : plugins) {
                    AfterInitContextDto dto = (AfterInitContextDto)params;
                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getContext());

                    args.setFileName(dto.getContext().getDownLoadFileName());
                    args.setF7formatCfg(dto.getContext().getF7formatCfg());
                    args.setDisplayBdSheets(dto.getContext().getDisplayBdSheets());
                    userExportPlugin.afterInitContext(args);

                    dto.getContext().setDownLoadFileName(args.getFileName());
                    dto.getContext().setDisplayBdSheets(args.getDisplayBdSheets());
                    dto.getContext().setF7formatCfg(args.getF7formatCfg());
                }
            });

            put(EntryEventConstant.BEFORE_CREATE_HEADER_COLUMN, (plugins, params)-> plugins.forEach(userExportPlugin-> userExportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs)params)));

            put("beforeQueryRefBd", (plugins, params)-> plugins.forEach(userExportPlugin-> userExportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs)params)));

            put("AfterQueryRefBd", (plugins, params)-> plugins.forEach(userExportPlugin-> userExportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs)params)));

            put(EntryEventConstant.BEFORE_WRITE_DATA, (plugins, params)-> plugins.forEach(userExportPlugin-> userExportPlugin.beforeWriteData((BeforeWriteDataEventArgs)params)));
        }
    };


    /**
     * Reads the plugins from the context and does not time the call. An event name missing from
     * the map makes get return null, and accept then throws a NullPointerException.
     */
    public static void fireUserPluginEvent(EntryExportContext exportContext, String eventMethod, EntryAbstractEventArgs params){
        // 取用户插件
        List<HREntryExportPlugin> userPluginInstances = exportContext.getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        actionMappings.get(eventMethod).accept(userPluginInstances, params);
    }

    public static void fireUserPluginEvent(List<HREntryExportPlugin> userPluginInstances, String eventMethod, EntryAbstractEventArgs params){
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        actionMappings.get(eventMethod).accept(userPluginInstances, params);
        long expense = System.currentTimeMillis() - start;
        // Logs only calls slower than 100 ms: a start of 1000 and an end of 1150 give 150, which
        // is logged, while exactly 100 is not.
        if (expense > 100) {
            log.info("fireUserPluginEvent_expense:" + expense);
        }
    }
}
