/*
 * Dispatches import lifecycle events to user plugins by looking up a handler by event name in a
 * static map and running it over the plugin list. Most handlers cast the shared argument object to
 * the event's own type and call the matching method on every plugin in list order, so all plugins
 * see one instance and later plugins see earlier changes. The after-init-context handler instead
 * builds fresh arguments per plugin and copies three fields back into the import context. Both
 * entry points do nothing when there are no plugins, and they log dispatches taking over 100 ms.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.common.plugin.EntryEventConstant;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class HREntryImpPluginEngine {

    /**
     * Used only to record slow dispatches.
     */
    private static Log log = LogFactory.getLog(HREntryImpPluginEngine.class);

    /**
     * Filled once by the instance initializer of an anonymous HashMap subclass and afterwards only
     * read by get. A name without an entry makes get return null, so dispatching it throws a
     * NullPointerException. Keys are case-sensitive and must match callers' strings exactly,
     * including the literals "beforeQueryRefBd", "AfterQueryRefBd" and "AfterF7Matched".
     */
    private static final Map<String, BiConsumer<List<HREntryImportPlugin>, EntryAbstractEventArgs>> imptPluginMappings = new HashMap<String, BiConsumer<List<HREntryImportPlugin>, EntryAbstractEventArgs>>() {
        // The anonymous subclass is Serializable through HashMap, so it declares its own version
        // id.
        private static final long serialVersionUID = -2968592180970395648L;

        {
            // Each handler casts params to its event's argument class, so arguments of another
            // type for an event name fail with a ClassCastException at the first plugin.
            put(EntryEventConstant.AFTER_LOAD_USER_PLUGIN, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params)
            ));
            put(EntryEventConstant.AFTER_UPLOAD_FILE, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterUploadFile((AfterUploadFileEventArgs) params)
            ));
            put(EntryEventConstant.BEFORE_SHOW_TEMPLATE_SELECT_LIST, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs) params)
            ));

            // Copies unique fields, F7 format settings and ignore-validate fields from the context
            // into fresh arguments for each plugin, then writes the plugin's result back. So every
            // plugin starts from what the one before it left.
            put(EntryEventConstant.AFTER_INIT_CONTEXT, (plugins, params) -> {
                for (HREntryImportPlugin userImportPlugin : plugins) {
                    AfterInitContextDto dto = (AfterInitContextDto) params;
                    EntryImportContext importContext = dto.getImportContext();
                    // A new AfterInitContextArgs is built for every plugin, and only the three
                    // fields copied in and out pass between plugins and into the context; anything
                    // else a plugin sets on its args is not read back here.
                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getImportContext());
                    args.setUniqueFields(importContext.getUniqueFields());
                    args.setF7formatCfg(importContext.getF7formatCfg());
                    args.setIgnoreValidateField(importContext.getIgnoreValidateField());
                    userImportPlugin.afterInitContext(args);
                    // Writes back whatever the plugin left, including null if it cleared a field,
                    // with no merge against the earlier value.
                    importContext.setUniqueFields(args.getUniqueFields());
                    importContext.setF7formatCfg(args.getF7formatCfg());
                    importContext.setIgnoreValidateField(args.getIgnoreValidateField());
                }
            });

            put(EntryEventConstant.BEFORE_TEMPLATE_VALIDATE, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeTemplateValidate((BeforeTemplateValidateEventArgs) params)
            ));
            put(EntryEventConstant.AFTER_TEMPLATE_VALIDATE, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterTemplateValidate((AfterTemplateValidateEventArgs) params)
            ));

            put(EntryEventConstant.BEFORE_CREATE_TEMPLATE, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeCreateTemplate((BeforeCreateTemplateEventArgs) params)
            ));

            put(EntryEventConstant.BEFORE_CREATE_HEADER_COLUMN, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)
            ));

            put(EntryEventConstant.AFTER_PARSE_BILL_DATA, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterParseBillData((AfterParseBillDataEventArgs) params)
            ));

            put(EntryEventConstant.BEFORE_VALIDATE, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeValidate((BeforeValidateEventArgs) params)
            ));
            put(EntryEventConstant.BEFORE_INIT_VALIDATOR, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeInitValidator((BeforeInitValidatorEventArgs) params)
            ));
            put("beforeQueryRefBd", (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) params)
            ));
            // An explicit loop that behaves the same as the forEach handlers: each plugin, in
            // order, gets the same arguments object.
            put("AfterQueryRefBd", (plugins, params) -> {
                for (HREntryImportPlugin userImportPlugin : plugins) {
                    userImportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) params);
                }
                });
            put("AfterF7Matched", (plugins, params) -> {
                for (HREntryImportPlugin userImportPlugin : plugins) {
                    userImportPlugin.afterF7Matched((AfterF7MatchedEventArgs) params);
                }
            });
            put(EntryEventConstant.AFTER_VALIDATE, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterValidate((AfterValidateEventArgs) params)
            ));

            put(EntryEventConstant.BEFORE_BACK_FILL_DATA, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.beforeBackFillData((BeforeBackFillDataEventArgs) params)
            ));

            put(EntryEventConstant.AFTER_BACK_FILL_DATA, (plugins, params) -> plugins.forEach(
                    userImportPlugin -> userImportPlugin.afterBackFillData((AfterBackFillDataEventArgs) params)
            ));
        }

    };

    /**
     * Takes the plugins from the starter's import context and returns at once when CollectionUtils
     * reports the list empty, so no handler runs and an unknown event name goes unnoticed.
     * Otherwise it times the handler with the system clock and logs only above 100 ms: 101 ms is
     * logged, 100 ms is not. An exception thrown by a plugin propagates and skips the timing log.
     */
    public static void fireImptPluginEvent(EntryImportStarter importStart, String eventMethod, EntryAbstractEventArgs params) {
        List<HREntryImportPlugin> userPluginInstances = importStart.getImportContext().getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        // Plugins run in list order, which getHREntryImportPlugin fixes by source order when
        // loading them.
        imptPluginMappings.get(eventMethod).accept(userPluginInstances,params);
        long expense =System.currentTimeMillis()-start;
        if(expense>100){
            log.info( "fireImptPluginEvent_expense:"+expense);
        }
    }

    /**
     * Same as the starter overload but takes the list directly; getHREntryImportPlugin uses it to
     * fire afterLoadUserPlugin on a copy of the newly loaded list.
     */
    public static void fireImptPluginEvent(List<HREntryImportPlugin> userPluginInstances, String eventMethod, EntryAbstractEventArgs params){
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        imptPluginMappings.get(eventMethod).accept(userPluginInstances,params);
        long expense =System.currentTimeMillis()-start;
        if(expense>100){
            log.info( "fireImptPluginEvent_expense:"+expense);
        }
    }

}
