/*
 * Backs the entry import and export service calls. Each method reads its inputs from a
 * string-keyed parameter map, rebuilds the caller's form view from "pageId" where it needs one,
 * and returns a Result that starts as successful and becomes a failure with code "999" and the
 * exception message if anything throws. Template download loads the user import plugins and fires
 * beforeCreateTemplate and then beforeCreateHeaderColumn before handing the header captions to the
 * Excel generator, which returns the file URL. Export hands the work to EntryExportStarter
 * according to the template type. Its result map is written to the "hies" app cache whether the
 * export succeeds or fails.
 */
package kd.hrmp.hies.entry.mservice;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.StringUtils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.template.EntryExcelCurrentTplGenerator;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.plugin.impt.AfterUploadFileEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateTemplateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.hrmp.hies.entry.core.init.EntryExportStarter;
import kd.hrmp.hies.entry.mservice.api.IEntryService;

public class EntryServiceImpl implements IEntryService {

    private static final Log log = LogFactory.getLog(EntryServiceImpl.class);

    /**
     * 下载当前分录的导入模板
     */
    @Override
    public Result downLoadCurrentTemplate(Map<String, Object> params) {
        // The Result is set to failure only in the catch block, so any run that gets through
        // without an exception reports success.
        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("downLoadCurrentTemplate_params:" + JSONObject.toJSONString(params));

            String entryKey = (String) params.get("entryKey");
            // Without an entry key nothing can be built. The exception is caught below, and its
            // localized text becomes the Result message.
            if (StringUtils.isEmpty(entryKey)) {
                throw new KDBizException(
                        ResManager.loadKDString("请先配置操作参数。", HiesEntryRes.EntryServiceImpl_0.resId(), "hrmp-hies-entry"));
            }
            log.info("downLoadCurrentTemplate_entryKey:{}", entryKey);

            String entityId = (String) params.get("formId");
            String baseinfoformat = (String) params.get("defaultBaseinfoFormat");

            // The model of this restored view later supplies the entity display name and the entry
            // name used in the file name.
            IFormView parentView = MethodUtil.initFormView((String) params.get("pageId"));
            // 添加插件点
            List<HREntryImportPlugin> hrTemplatePlugin = UserEntryImportPluginUtil
                    .getHREntryImportPlugin((String) params.get("importPlugin"), null,
                            (String) params.get("extParam"), null, entityId, entryKey, parentView, parentView.getModel(),
                            "current");

            // 插件点1，创建模板之前；
            BeforeCreateTemplateEventArgs args = new BeforeCreateTemplateEventArgs((String) params.get("extParam"),
                    entityId, entryKey, parentView, "current");
            // The F7 format map starts empty so that plugins can fill it during
            // beforeCreateTemplate. The same map object is then passed to header building and to
            // template generation.
            args.setF7formatCfg(Maps.newHashMapWithExpectedSize(6));
            HREntryImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "beforeCreateTemplate", args);

            // Captions are built only after beforeCreateTemplate has fired, so any F7 format
            // settings added by plugins shape the header.
            List<KeyValue> captions = ExportEntryDataHelper.getExpHeader(params, parentView, baseinfoformat,
                    args.getF7formatCfg());

            // 插件点2，创建模板表头单元格之前；
            BeforeCreateHeaderColumnEventArgs headerArgs = new BeforeCreateHeaderColumnEventArgs(
                    (String) params.get("extParam"), entityId, entryKey, parentView,
                    "current");
            // The captions are attached to the event args before the event fires. The generator
            // below receives the local captions variable, not a value read back from the args.
            headerArgs.setHeaderWriterFormats(captions);
            HREntryImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "beforeCreateHeaderColumn", headerArgs);

            // 权限控制，获取实体有权限的组织
            HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityId,
                    (String) params.get("ServiceAppId"));

            // The generator receives the plugin list together with a "preView" source marker.
            Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(3);
            mapParam.put("userPlugins", hrTemplatePlugin);
            mapParam.put("source", "preView");

            String entityName = parentView.getModel().getDataEntityType().getDisplayName().getLocaleValue();
            String entryName = ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel());
            String fileName = EntryExportUtil
                    .getExptFileName("current", entryName, entityName, null, null, true);

            // An absent or empty startRowNum defaults to row 4. Any other value is cast to int, so
            // a non-Integer value throws ClassCastException and is reported as a failed Result.
            Object startRowNum = params.get("startRowNum");
            EntryExcelCurrentTplGenerator exporter = new EntryExcelCurrentTplGenerator(
                    ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel()), captions,
                    ObjectUtils.isEmpty(startRowNum) ? 4 : (int) startRowNum, true, entityId, fileName, parentView,
                    (String) params.get("appId"));
            // The sheet style is the global style for this single entity, built against the
            // generator's own workbook so that the style objects belong to it.
            exporter.setExportSheetStyle(
                    ExcelStyleUtil.getGlobalSheetStyle(Sets.newHashSet(entityId), exporter.getWb()));
            exporter.setEntryKey(entryKey);
            exporter.setMapParam(mapParam);
            exporter.setHasPermOrg(hasPermOrg);
            exporter.setEntryExpStarter(new EntryExportContext());

            // The returned URL becomes the Result data. Display base-data sheets and F7 formats
            // come from the args that the plugins were able to modify.
            String url = exporter.generateEntryImportExcelTemplate(entryKey, params, parentView, null, baseinfoformat,
                    args.getDisplayBdSheets(), args.getF7formatCfg());

            result.setData(url);

        } catch (Exception e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    @Override
    public Result startExportExcel(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        Map<String, Object> resultInfo = Maps.newHashMapWithExpectedSize(16);
        // The context is created outside the try block so that the finally block can still read
        // its task id after a failure.
        EntryExportContext context = new EntryExportContext();
        EntryExportStarter starter = new EntryExportStarter(context);
        try {
            starter.initContext(params);

            // A template type other than "current" or "config" runs neither branch. The Result
            // stays successful and an empty result map is cached.
            if ("current".equals(context.getTplType())) {
                starter.startCurrentTpl(resultInfo);
            } else if ("config".equals(context.getTplType())) {
                starter.startConfigTpl(resultInfo);
            }
        } catch (Exception e) {
            log.error(e);
            // The "sysTerminator" flag marks the cached result as aborted for whoever reads it
            // from the cache.
            resultInfo.put("sysTerminator", true);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
            // Returning here still runs the finally block, so the failure information is cached
            // before the method exits.
            return result;
        } finally {
            IHRAppCache cache = HRAppCache.get("hies");
            // The cache key is built from the task id, the EXPORT key type and "result". This is
            // the same path the cached result map is stored under.
            String taskCachePath = MethodUtil.getTaskCachePath(context.getTaskId(), ImportCacheKeyType.EXPORT,
                    "result");
            cache.put(taskCachePath, resultInfo);
        }
        return result;
    }

    /**
     * 智能向导中上传文件后插件点
     */
    @Override
    public Result afterUploadFileEvent(Map<String, Object> params) {
        Result result = new Result();
        result.setSuccess(true);
        try {
            log.info("afterUploadFileEvent_params:" + JSONObject.toJSONString(params));

            String entryKey = (String) params.get("entryKey");
            String entityId = (String) params.get("formId");

            String extParam = (String) params.get("extParam");
            String filename = (String) params.get("filename");
            String serverUrl = (String) params.get("serverUrl");

            // The view is restored before the plugins are loaded because the plugins receive both
            // the view and its model.
            IFormView parentView = MethodUtil.initFormView((String) params.get("pageId"));

            // 插件点4，文件上传后事件；
            AfterUploadFileEventArgs args = new AfterUploadFileEventArgs(extParam, entityId, entryKey, parentView,
                    "current");
            // Plugins receive the server URL and name of the uploaded file and may supply
            // replacement file info.
            args.setSourceFileServerUrl(serverUrl);
            args.setFilename(filename);

            // 添加插件点
            List<HREntryImportPlugin> hrTemplatePlugin = UserEntryImportPluginUtil
                    .getHREntryImportPlugin((String) params.get("importPlugin"), null,
                            (String) params.get("extParam"), null, entityId, entryKey, parentView, parentView.getModel(),
                            "current");
            // Plugins are loaded with the "current" type, matching the args created above.
            HREntryImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "afterUploadFile", args);

            // The Result data is whatever file info the plugins set on the args during
            // afterUploadFile.
            result.setData(args.getNewFileInfo());
        } catch (Throwable e) {
            log.error(e);
            result.setSuccess(false);
            result.setCode("999");
            result.setMsg(e.getMessage());
        }
        return result;
    }

}
