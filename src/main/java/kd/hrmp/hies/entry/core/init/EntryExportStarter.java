/*
 * Runs one entry export job in a background task. initContext turns the raw task parameters into
 * the shared EntryExportContext, then startCurrentTpl or startConfigTpl builds the Excel file and
 * fills the caller's result map. initContext must run first, because both start methods read the
 * request context, form view, page parameters, template and plugin list it stores. startCurrentTpl
 * writes the entry as the form shows it, with a header that user plugins can see before columns
 * are created. startConfigTpl lays the file out from the template record that initContext loaded.
 * Both log any Throwable and rethrow it unchanged.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.template.EntryExcelCfgTplGenerator;
import kd.hrmp.hies.entry.business.template.EntryExcelCurrentTplGenerator;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.plugin.expt.AfterInitContextDto;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class EntryExportStarter {
    private static final Log LOGGER = LogFactory.getLog(EntryExportStarter.class);
    /**
     * The context is held by reference and filled in place, so the caller's EntryExportContext
     * object sees every value initContext sets.
     */
    private EntryExportContext entryExportContext;

    public EntryExportStarter(EntryExportContext context) {
        this.entryExportContext = context;
    }

    public void initContext(Map<String, Object> params) {
        // The request context is removed from params before logging, so it is not written into the
        // JSON log line. It must be present: a null value fails with a NullPointerException at
        // toString in the else branch.
        Object sourceRc = params.remove("requestContext");
        LOGGER.info("startExportExcel_params:" + JSONObject.toJSONString(params));
        // The context arrives either as a live RequestContext or as its JSON text, which is parsed
        // back into one. In both cases it is bound to the current thread before anything below
        // calls RequestContext.get().
        if (sourceRc instanceof RequestContext) {
            RequestContext.set((RequestContext) sourceRc);
        } else {
            RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
        }

        this.entryExportContext.setRc(RequestContext.get());
        MethodUtil.syncRequestTraceId(RequestContext.get());
        // totalRow must be stored as an Integer in params, because a Long or other numeric type
        // fails this cast.
        this.entryExportContext.setTotalRow((Integer) params.get("totalRow"));
        IFormView iFormView = MethodUtil.initFormView((String) params.get("pageId"));
        // customParams is JSON text that becomes the page parameter map. formId, exportPlugin,
        // startRowNum and ServiceAppId are read from this map later.
        this.entryExportContext.setPageParams(JSONObject.parseObject((String)params.get("customParams"), Map.class));
        this.entryExportContext.setEntityId((String)this.entryExportContext.getPageParams().get("formId"));
        this.entryExportContext.setEntryKey((String)params.get("entryKey"));
        this.entryExportContext.setFormView(iFormView);
        this.entryExportContext.setAppId(iFormView.getFormShowParameter().getAppId());
        this.entryExportContext.setServiceAppId((String)this.entryExportContext.getCustomParams().get("ServiceAppId"));
        this.entryExportContext.setTaskId((String)params.get("taskPkId"));

        this.entryExportContext.setSheetName((String)params.get("sheetName"));
        this.entryExportContext.setDownLoadFileName((String)params.get("downLoadFileName"));
        String tplpkid = (String)params.get("tplpkid");
        String tplPlugins = null;
        // A non-empty tplpkid switches the job to a configured template. It must parse as a
        // decimal long, the template record and its field config are loaded, and tplType becomes
        // config. The template's plugin column is then passed along with the page's exportPlugin
        // value when plugin instances are built; without tplpkid, tplPlugins stays null.
        if (StringUtils.isNotEmpty(tplpkid)) {
            this.entryExportContext.setTplPkid(Long.parseLong(tplpkid));
            this.entryExportContext.setTpl(EntryTemplateConfService.load(tplpkid));
            this.entryExportContext.setTplFieldConfig(EntryTemplateConfService.getTplFieldConfig(this.entryExportContext.getTpl()));
            this.entryExportContext.setTplType("config");
            tplPlugins = this.entryExportContext.getTpl().getString("plugin");
        }

        List<HREntryExportPlugin> hrEntryExportPlugin = UserEntryExportPluginUtil.getHREntryExportPlugin((String)this.entryExportContext.getPageParams().get("exportPlugin"), tplPlugins, this.entryExportContext);
        this.entryExportContext.setUserPluginInstances(hrEntryExportPlugin);
    }

    /**
     * Needs initContext to have run. Fires afterInitContext first, then builds the header captions
     * from the page parameters and the context's base data format settings. It fires
     * beforeCreateHeaderColumn with that caption list before expHeader is handed to the generator.
     */
    public void startCurrentTpl(Map<String, Object> resultInfo) throws Exception {
        LOGGER.info("expStart_start.");
        long startTime = System.currentTimeMillis();

        try {
            Map<String, Object> pageParams = this.entryExportContext.getPageParams();
            IFormView formView = this.entryExportContext.getFormView();
            AfterInitContextDto dto = new AfterInitContextDto(this.entryExportContext);
            UserEntryExportPluginEngine.fireUserPluginEvent(this.entryExportContext, "afterInitContext", dto);
            List<KeyValue> expHeader = ExportEntryDataHelper.getExpHeader(pageParams, formView, this.entryExportContext.getDefaultBaseinfoformat(), this.entryExportContext.getF7formatCfg());
            String entryKey = this.entryExportContext.getEntryKey();
            String entityId = (String)pageParams.get("formId");
            BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(this.entryExportContext);
            args.setFieldCaptions(expHeader);
            args.setEntryKey(entryKey);
            UserEntryExportPluginEngine.fireUserPluginEvent(this.entryExportContext, "beforeCreateHeaderColumn", args);
            HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityId, (String)pageParams.get("ServiceAppId"));
            // Only the plugin list and the export source flag are passed on to the generator
            // through this map.
            Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(2);
            mapParam.put("userPlugins", this.entryExportContext.getUserPluginInstances());
            mapParam.put("source", OprType.EXPORT.getValue());
            // startRowNum comes from the page parameters. When it is empty the generator starts at
            // row 4; otherwise it must be an Integer.
            Object startRowNum = pageParams.get("startRowNum");
            String entryName = ExportEntryDataHelper.getEntryName(entryKey, formView.getModel());
            EntryExcelCurrentTplGenerator exporter = new EntryExcelCurrentTplGenerator(entryName, expHeader, ObjectUtils.isEmpty(startRowNum) ? 4 : (Integer)startRowNum, true, entityId, this.entryExportContext.getDownLoadFileName(), formView, this.entryExportContext.getAppId());
            exporter.setEntryExpStarter(this.entryExportContext);
            // The sheet style is built against the generator's own workbook, so the generator has
            // to exist before this call.
            exporter.setExportSheetStyle(ExcelStyleUtil.getGlobalSheetStyle(Sets.newHashSet(entityId), exporter.getWb()));
            exporter.setEntryKey(entryKey);
            exporter.setMapParam(mapParam);
            exporter.setHasPermOrg(hasPermOrg);
            Map<String, Object> result = exporter.genExportExcel(entryKey, pageParams, formView);
            // All generator results are copied into resultInfo. timeRemaining is then set to the
            // elapsed whole seconds: 2500 ms gives 2 through long division.
            resultInfo.putAll(result);
            resultInfo.put("url", result.get("url"));
            resultInfo.put("timeRemaining", (System.currentTimeMillis() - startTime) / 1000L);
        } catch (Throwable exception) {
            LOGGER.error("EntryExport_Exception:", exception);
            throw exception;
        }
    }

    /**
     * Needs initContext to have loaded a template through tplpkid, because the workbook and the
     * file are built from getTpl(). The same mapParam instance goes through the three generator
     * calls in order: create the workbook, write the rows, save and upload. total is read back
     * from mapParam afterwards because this method puts none; it is null if those calls add none.
     */
    public void startConfigTpl(Map<String, Object> resultInfo) throws Exception {
        LOGGER.info("expStart_start.");
        long startTime = System.currentTimeMillis();
        SXSSFWorkbook wb = null;

        try {
            Map<String, Object> mapParam = Maps.newHashMapWithExpectedSize(16);
            mapParam.put("pageId", entryExportContext.getPageParams().get("pageId"));
            mapParam.put("extParam", "");
            mapParam.put("appId", entryExportContext.getAppId());
            mapParam.put("source", OprType.EXPORT.getValue());
            mapParam.put("exportContext", entryExportContext);
            wb = EntryExcelCfgTplGenerator.getSXSSFWorkbook(this.entryExportContext.getTpl(), mapParam);
            EntryExcelCfgTplGenerator.writeData(wb, mapParam);
            String url = EntryExcelCfgTplGenerator.saveAndUploadFile(wb, this.entryExportContext.getTpl(), mapParam);

            resultInfo.put("url", url);
            resultInfo.put("total", mapParam.get("total"));
            resultInfo.put("timeRemaining", (System.currentTimeMillis() - startTime) / 1000L);
        } catch (Throwable exception) {
            LOGGER.error("EntryExport_Exception:", exception);
            throw exception;
        } finally {
            // SXSSFWorkbook keeps streamed rows in temporary files, and dispose deletes them
            // whether the export succeeded or threw. The null check covers a failure before the
            // workbook was created.
            if (wb != null) {
                wb.dispose();
            }
        }
    }
}
