/*
 * A scheduled task that runs one entry Excel import. execute builds an EntryImportContext, fills
 * it from the job parameter map in initImportContext, and then calls EntryImportStarter.start().
 * Initialization first restores the submitting RequestContext, then loads the system parameter,
 * template configuration, entity metadata, form view, field definitions and user plugins into the
 * context, and fires "afterInitContext". Any throwable from init or start is logged, passed to
 * importStart.end and rethrown wrapped in KDException. The end time and 100% progress are recorded
 * on both paths.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.plugin.impt.AfterInitContextDto;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;

import org.apache.commons.lang3.StringUtils;

public class EntryExcelImportTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(EntryExcelImportTask.class);

    /**
     * No message handler is supplied for this task.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        EntryImportContext importContext = new EntryImportContext();
        // The inherited taskId is set before init, so the context carries it even if
        // initImportContext throws early.
        importContext.setTaskid(taskId);
        EntryImportStarter importStart = new EntryImportStarter(importContext);
        try {
            initImportContext(importStart, map);
            importStart.start();
        } catch (Throwable e) {
            LOGGER.error("EntryExcelImportTask_recievered_Exception", e);
            try {
                // A failure inside end is only logged, so the exception that gets wrapped and
                // rethrown is still the original one.
                importStart.end(true, true, e);
            } catch (Exception ee) {
                LOGGER.error(ee);
            }
            throw new KDException(new ErrorCode("001", "BigExcelImportTask_start failed."), "", e);
        } finally {
            // Records the end time in milliseconds on success and failure alike, pairing with
            // "userStartTime" copied in initExtOption.
            importContext.getExtOption().put("userEndTime", System.currentTimeMillis());
            feedbackProgress(100);
        }
    }

    private void initImportContext(EntryImportStarter importStart, Map<String, Object> map) {
        EntryImportContext importContext = importStart.getImportContext();
        QFilter[] qFilters =null;
        // With no filters, a single hies_diaesysparam record is loaded. If none is returned, the
        // set-null identifier is left unset.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam",qFilters);
        if(sysparam!=null){
           String setNullIdentify= sysparam.getString("setnullparam");
           importContext.setSetNullIdentify(setNullIdentify);
        }
        // The entry is removed, so the map logged below no longer contains it. It may arrive as a
        // RequestContext object or as its JSON text, which is parsed with fastjson.
        Object sourceRc = map.remove("requestContext");
        if (sourceRc instanceof RequestContext){
            RequestContext.set((RequestContext) sourceRc);
        }else {
            RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
        }
        // 同步追踪号
        MethodUtil.syncRequestTraceId(RequestContext.get());
        LOGGER.info("BigExcelImportTask_started!trace_id={}", RequestContext.get().getTraceId());
        LOGGER.info("EntryExcelImportTask_execute(),map:{}", map);
        importContext.setRc(RequestContext.get());
        importContext.setImportLog(new ImportLog());
        importContext.setExtOption(initExtOption(map));
        importContext.setTaskid(taskId);

        String tplpkid = (String)map.get("tplpkid");
        // With a template id, the template and its field config are loaded and the type becomes
        // "config". Unique fields come from the comma-separated "mainentityuniqueval", so
        // "number,name" gives [number, name].
        if (StringUtils.isNotEmpty(tplpkid)) {
            importContext.setTplPkid(Long.parseLong(tplpkid));
            importContext.setTpl(EntryTemplateConfService.load(importContext.getTplPkid()));
            importContext.setTplFieldConfig(
                    EntryTemplateConfService.getTplFieldConfig(importContext.getTpl()));
            importContext.setTplType("config");
            //设置 模板唯一值
            String mainentityuniqueval = importContext.getTpl()
                    .getString("mainentityuniqueval");
            if (StringUtils.isNotEmpty(mainentityuniqueval)) {
                String[] split = StringUtils.split(mainentityuniqueval, ",");
                importContext.setUniqueFields(MethodUtil.arrayToList(split));
            }
        } else {
            // Without a template, "id" is appended to the context's existing unique-field list,
            // and the template type keeps its default.
            importContext.getUniqueFields().add("id");
        }

        importContext.setOrgMap((Map)map.get("orgMap"));
        importContext.setEntryKey((String)map.get("entryKey"));
        importContext.setAppId((String)map.get("appId"));
        importContext.setServiceAppId((String)map.get("ServiceAppId"));
        importContext.setMainFormId((String)map.get("formId"));
        importContext.setPageId((String)map.get("pageId"));
        // 文件大小
        Object fileSize = map.get("fileSize");
        // Going through String.valueOf accepts an Integer, a Long or numeric text for the file
        // size.
        importContext.setFileSize(Long.valueOf(String.valueOf(fileSize)));
        importContext.setFilePath((String)map.get("fileUrl"));
        // 临时文件地址
        importContext.setFileLocalPath((String)map.get("fileLocalUrl"));
        importContext.setFileName((String)map.get("fileName"));
        // 解析到的数据条数
        importContext.setTotalRowCount((Integer)map.get("totalRow"));
        importContext.setDefaultBaseinfoformat((String)map.get("defaultBaseinfoFormat"));

        // The type is the extension including the dot, taken after the last '.', so
        // "/tmp/a.b.xlsx" gives ".xlsx".
        importContext.setFileType(importContext.getFilePath()
            .substring(importContext.getFilePath().lastIndexOf(".")));

        // 主实体类型
        importContext.setEntityType(MetadataServiceHelper.getDataEntityType(importContext.getMainFormId()));

        importContext.setTask(this);
        // The form view must exist before getEntryBdMainProp, getEntryAllField and the plugins use
        // it below.
        importContext.setFormView(initFormView((String)map.get("pageId"),(String)map.get("formId")));

        // 从多少行开始取数据
        importContext.setStartRowNum((Integer)map.get("startRowNum"));
        // 分录标题
        importContext.setCaptions((List)map.get("entryHeader"));

        // 分录名称
        importContext.setEntryName((String)map.get("entryName"));
        // effectSheetNames is JSON array text, and its first element becomes the current sheet.
        importContext.setEffectSheetNames(
            JSONObject.parseArray((String)map.get("effectSheetNames"), String.class));
        importContext.setSheetName(importContext.getEffectSheetNames().get(0));

        // 基础资料字段主属性
        importContext.setBdFieldMainPropName(
                ExportEntryDataHelper.getEntryBdMainProp(importContext.getFormView(),importContext.getEntryKey()));
        LOGGER.info("BigExcelImportTask_BdFieldMainPropName:{}",
            importContext.getBdFieldMainPropName());
        // 当前分录所有字段定义

        importContext.setEntryAllFields(ExportEntryDataHelper.getEntryAllField(importContext.getFormView(),importContext.getEntryKey()));

        // Plugins are set up only after the template, extOption, entity type and form view are
        // set, because initUserPlugin reads all of them.
        initUserPlugin(importContext, (String)map.get("importPlugin"));

        AfterInitContextDto dto = new AfterInitContextDto(importContext);
        // This event fires last, so plugins receive the fully populated context.
        HREntryImpPluginEngine.fireImptPluginEvent(importStart, "afterInitContext", dto);
    }

    /**
     * Reuses the session's view for pageId when one is open, otherwise creates a new view for the
     * main form. In both cases the form controller's listener is registered before the view is
     * returned.
     */
    private IFormView initFormView(String pageId, String mainFormId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            view = HIESUtil.createEntityFormView(mainFormId);
        }
        IFormController srv = view.getService(IFormController.class);
        srv.registerListener();
        return view;
    }

    /**
     * Only three entries are kept: the start time and "extParam" are copied from the job map, and
     * "submitOP" is fixed to "save". No other job parameter reaches extOption.
     */
    private Map<String, Object> initExtOption(Map<String, Object> map) {
        Map<String, Object> option = new HashMap<>();
        option.put("userStartTime", map.get("userStartTime"));
        // The text is stored under "extParam", as initUserPlugin and the event args read it back.
        option.put("extParam", map.get("extParam"));
        option.put("submitOP", "save");
        return option;
    }

    /**
     * Plugins are gathered from the job's "importPlugin" text, the template's "plugin" field when
     * a template is loaded, and extParam. The result replaces the context's plugin list.
     */
    private void initUserPlugin(EntryImportContext entryImportContext, String oPlugins) {
        String tplPlugins = null;
        if (entryImportContext.getTpl() != null) {
            tplPlugins = entryImportContext.getTpl().getString("plugin");
        }

        List<HREntryImportPlugin> hrImportPlugin = UserEntryImportPluginUtil.getHREntryImportPlugin(oPlugins,
                tplPlugins,(String)entryImportContext.getExtOption().get("extParam"), entryImportContext.getCustomParams(), entryImportContext.getEntityType().getName(),
                entryImportContext.getEntryKey(), entryImportContext.getFormView(),entryImportContext.getFormView().getModel(),entryImportContext.getTplType());

        entryImportContext.setUserPluginInstances(hrImportPlugin);
    }
}
