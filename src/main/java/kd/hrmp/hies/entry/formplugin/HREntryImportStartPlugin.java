/*
 * Drives a modal form that uploads an Excel file for importing rows into one entry of a parent
 * form, validates the file against a template, runs the import as a realtime background job and
 * shows its progress and outcome. Uploads arrive through upload(), which stores the file on the
 * file server and asks the entry service to post-process it. It then calls checkTemplate, which
 * records the template id, total row count and sheet names in the model and page cache. The start
 * button feeds those values through constructCustomParams into startImportTask, which dispatches
 * EntryExcelImportTask and keeps the returned task id in the page cache. Two progress bars poll
 * the shared "hies" application cache through onProgress, and statusControlDisplay switches panel
 * visibility and records the current stage under the page-cache key currentStatus.
 */
package kd.hrmp.hies.entry.formplugin;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportTaskClick;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryExcelImportTask;
import kd.hrmp.hies.entry.mservice.api.IEntryService;
import kd.hrmp.hies.entry.mservice.api.IEntryTemplateService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @describe 附件导入
 */
public class HREntryImportStartPlugin extends HRDataBaseEdit implements UploadListener, ProgresssListener, HyperLinkClickListener {
    private static final Log LOGGER = LogFactory.getLog(HREntryImportStartPlugin.class);
    /**
     * Keys of the two progress bars; onProgress tells them apart by these keys, the first tracking
     * storage and the second tracking validation.
     */
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String PROGRESSBARAPVALI = "progressbarapvali";
    /**
     * Model field holding the file-server path of the uploaded file; it is cleared on reupload and
     * on INIT, and passed to the job as fileUrl and to template validation as serverPath.
     */
    private static final String FILE_SERVER_URL = "serverUrl";
    /**
     * Callback id attached to the template-validation error dialog so that confirmCallBack knows
     * to remove the attachment.
     */
    private static final String CHECK_TEMPLATE_CALLBACK = "checkTemplate_callBack";
    private static final String CONCURRENT = "concurrent";
    /**
     * Page-cache key under which statusControlDisplay stores the stage name; the constants below
     * are the values it can hold, and displayInfo and dealOnProgressForVali read it before
     * deciding whether to switch stage.
     */
    private static final String CURRENT_STATUS = "currentStatus";
    private static final String INIT = "init";
    private static final String UPLOAD = "upload";
    private static final String SELECT_MODLE = "selectModle";
    private static final String VALIDATE = "validate";
    private static final String VALIDATE_FAILED = "validateFailed";
    private static final String INSTORE = "instore";
    private static final String FINISHED = "finished";
    private static final String TERMINATOR = "terminator";

    /**
     * Routes button and label clicks to click(), both the attachment panel and the reupload button
     * to upload(), and both progress bars to onProgress, so one handler of each kind serves
     * several controls.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btndowntpl", "btnstart", "btnreupload", "btndownerror", "btnstop", "lblfilename1", "lblfilename3", "lblfilename5", "lblfilename6"});
        AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
        attachmentPanel.addUploadListener(this);
        Button btnreupload = this.getView().getControl("btnreupload");
        btnreupload.addUploadListener(this);
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
        ProgressBar barvali = this.getView().getControl(PROGRESSBARAPVALI);
        barvali.addProgressListener(this);
    }

    /**
     * Resets the panels to the initial stage before data is bound and derives the entry key from
     * the form's custom parameters; every later step reads the key back from the page cache rather
     * than deriving it again.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        statusControlDisplay(INIT);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryKey = ExportEntryDataHelper.getEntryKey(customParams);
        this.getPageCache().put("entryKey", entryKey);
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the key of the clicked control; the file-name labels share one branch
        // because each downloads the same uploaded file.
        switch (((Control) evt.getSource()).getKey()) {
            case "btndowntpl":
                IFormView currView = this.getView();
                Map<String, Object> customParams = currView.getFormShowParameter().getCustomParams();
                LOGGER.info("HREntryImportStartPlugin customParams:{}", customParams);
                String entryKey = this.getPageCache().get("entryKey");
                // When enabled templates are configured for this form and entry, the user picks
                // one from a list instead of downloading a generated template, and the branch ends
                // here.
                DynamicObject[] objects = EntryTemplateConfService.getEnabledTplByEntryKey((String) customParams.get("formId"), entryKey);
                if (ObjectUtils.isNotEmpty(objects)) {
                    this.openSelectTplList();
                    break;
                }
                String formId = (String) customParams.get("formId");
                // First data row of the generated template is 4 for a single header level, plus
                // one row per extra level; for example level 2 gives 4 + 2 - 1 = 5 and level 3
                // gives 6.
                int startRowNum = 4;
                Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair = MethodUtil.parseTableLayout(formId, entryKey, null);
                Integer tableLayoutLevel = multiLevelHeaderBOPair.getRight();
                // Layouts deeper than three header levels are refused: the parent view is told
                // that more than three header levels are not supported, and this form closes
                // without downloading.
                if (tableLayoutLevel > 3) {
                    this.getView().getParentView().showTipNotification(ResManager.loadKDString("系统不支持三级以上表头导入导出。",
                            HiesEntryRes.HREntryImportStartPlugin_3.resId(), "hrmp-hies-entry", new Object[0]));
                    this.getView().close();
                    return;
                } else {
                    startRowNum = tableLayoutLevel > 1 ? startRowNum + tableLayoutLevel - 1 : startRowNum;
                }

                // Adds the row offset, entry key, extension parameter, base-data format and app id
                // to the parameters sent to the template download service.
                customParams.put("startRowNum", startRowNum);
                customParams.put("entryKey", entryKey);
                customParams.put("extParam", this.getModel().getValue("extparam"));
                customParams.put("defaultBaseinfoFormat", this.getDefaultBaseinfoformat());
                customParams.put("appId", currView.getFormShowParameter().getAppId());
                // Resolves the app that routes the service call from the form's service app id;
                // the same lookup precedes every remote call in this class.
                String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
                Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper", routeAppId, IEntryService.class.getSimpleName(), "downLoadCurrentTemplate", new Object[]{customParams});
                // A failed result shows the service message; otherwise the result data is a file
                // URL handed to the browser download.
                if (!result.isSuccess()) {
                    this.getView().showErrorNotification(result.getMsg());
                    break;
                } else {
                    this.getView().download((String) result.getData());
                }
                break;
            case "btnstart":
                // A file must be attached before anything starts; with no attachment an error asks
                // the user to upload a data file first.
                AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
                List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                if (CollectionUtils.isEmpty(attachmentData)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", HiesEntryRes.HREntryImportStartPlugin_4.resId(), "hrmp-hies-entry", new Object[0]));
                    return;
                }

                // The start time in milliseconds goes into the model before the job is built, so
                // constructCustomParams passes it as userStartTime and the elapsed-time labels
                // later subtract it from the end time.
                Date starttime = new Date();
                this.getModel().setValue("starttime", starttime.getTime());
                // Dispatches the job first, then shows the storage stage and starts the storage
                // bar from 0%; the running bar drives the onProgress events that poll the job's
                // cache entries.
                this.startImportTask();
                this.statusControlDisplay(INSTORE);
                ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
                bar.start();
                bar.setPercent(0);
                Label lblprogress = this.getControl("lblprogress");
                lblprogress.setText("0%");
                break;
            case "lblreupload":
            case "btnreupload":
                this.reUpload();
                break;
            case "btnstop":
                LOGGER.info("EntryImportUtil_btnstop");
                // Asks the import to terminate using the task id from getTaskId and only confirms
                // that the request was sent; the form moves to the terminated stage only when a
                // polled result carries userHasTerminator set to "true".
                EntryImportUtil.triggerTerminate(this.getTaskId());
                this.getView().showSuccessNotification(ResManager.loadKDString("已通知系统终止导入。", HiesEntryRes.HREntryImportStartPlugin_5.resId(), "hrmp-hies-entry", new Object[0]));
                break;
            case "btndownloadallreport":
                // Report and file-name downloads both use the upload id that upload() stored in
                // the page cache, turned into a URL by getDownloadUrl.
                String url = this.getDownloadUrl(this.getPageCache().get("uploadId"));
                this.getView().download(url);
                break;
            case "btndownerror":
                this.downErrorFile();
                break;
            case "lblfilename1":
            case "lblfilename3":
            case "lblfilename5":
            case "lblfilename6":
                String fileUrl = this.getDownloadUrl(this.getPageCache().get("uploadId"));
                this.getView().download(fileUrl);
                break;
        }
    }

    /**
     * Reads the task's "urls" map from the "hies" application cache; while the map or its
     * errorFileData entry is missing, the user is told the result report is still being generated
     * and to retry, and no download happens.
     */
    private void downErrorFile() {
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, String> customData = cache.get(MethodUtil.getTaskCachePath(this.getTaskId(), ImportCacheKeyType.IMPORT, "urls"), Map.class);
        if (customData == null) {
            this.getView().showTipNotification(ResManager.loadKDString("正在生成结果报告数据，请稍后重试。", HiesEntryRes.HREntryImportStartPlugin_6.resId(), "hrmp-hies-entry", new Object[0]));
        } else {
            if (StringUtils.isBlank(customData.get("errorFileData"))) {
                this.getView().showTipNotification(ResManager.loadKDString("正在生成结果报告数据，请稍后重试。", HiesEntryRes.HREntryImportStartPlugin_6.resId(), "hrmp-hies-entry", new Object[0]));
                return;
            }

            String url = this.getDownloadUrl(customData.get("errorFileData"));
            this.getView().download(url);
        }
    }

    /**
     * Task id recorded in the page cache by startImportTask; the progress handlers read it, so
     * their cache lookups find nothing until a job has been dispatched from this form.
     */
    private String getTaskPKId() {
        return this.getPageCache().get("import_taskPKid");
    }

    /**
     * Prefers an import_taskPKid passed in the form's custom parameters and falls back to the id
     * that startImportTask stored in the page cache; stop, error-report download and close use
     * this variant.
     */
    private String getTaskId() {
        return !this.getView().getFormShowParameter().getCustomParams().containsKey("import_taskPKid") ?
                this.getPageCache().get("import_taskPKid") :
                (String) this.getView().getFormShowParameter().getCustomParam("import_taskPKid");
    }

    /**
     * Builds the job parameters from the model and dispatches EntryExcelImportTask as a realtime
     * job named after the file. It then records the task id and, when one came back, stores a
     * serialized JobFormInfo describing how the job is shown in background.
     */
    private void startImportTask() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();
        String routeAppId = MethodUtil.getRouteAppId(showParameter.getServiceAppId());
        //构造customParms
        this.constructCustomParams(showParameter.getAppId(), params);
        //获取分录字段列，用于指定开始导入的行号
        Object tplpkid = this.getModel().getValue("tplpkid");
        // Import data starts one row lower than the downloaded template's offset: 5 for one header
        // level, 6 for two and 7 for three. The layout is only parsed when validation returned no
        // template id; with a template id the row stays 5.
        int startRowNum = 5;
        if (ObjectUtils.isEmpty(tplpkid)) {
            String formId = (String) params.get("formId");
            String entryKey = this.getPageCache().get("entryKey");
            Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair = MethodUtil.parseTableLayout(formId, entryKey, null);
            Integer tableLayoutLevel = multiLevelHeaderBOPair.getRight();
            // The same three-level limit as in the template download applies here; the method
            // returns before dispatching, so no task id is recorded.
            if (tableLayoutLevel > 3) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("系统不支持三级以上表头导入导出。",
                        HiesEntryRes.HREntryImportStartPlugin_3.resId(), "hrmp-hies-entry", new Object[0]));
                this.getView().close();
                return;
            } else {
                startRowNum = tableLayoutLevel > 1 ? startRowNum + tableLayoutLevel - 1 : startRowNum;
            }
        }
        params.put("startRowNum", startRowNum);

        JobInfo job = new JobInfo();
        job.setAppId(routeAppId);
        job.setJobType(JobType.REALTIME);
        job.setName((String) this.getModel().getValue("filename"));
        // The job id combines a fixed prefix with the current millisecond; the id returned by the
        // scheduler, not this one, is what the form tracks afterwards.
        job.setId("hr_entry_import_" + System.currentTimeMillis());
        // The job carries the current user and language so the background task runs with the same
        // identity and locale as the request.
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setTaskClassname(EntryExcelImportTask.class.getName());
        job.setParams(params);
        job.setRunByLang(Lang.get());
        String taskId = ScheduleServiceHelper.dispatch(job);
        // The returned task id is written under taskid and taskPkId into the parameters and under
        // import_taskPKid into the page cache, where getTaskId, getTaskPKId and beforeClosed find
        // it.
        job.getParams().put("taskPkId", taskId);
        params.put("taskid", taskId);
        params.put("taskPkId", taskId);
        this.getPageCache().put("import_taskPKid", taskId);
        // Without a task id no JobFormInfo is kept in the page cache.
        if (HRStringUtils.isNotEmpty(taskId)) {
            JobFormInfo jobFormInfo = new JobFormInfo(job);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
            jobFormInfo.setRootPageId(this.getView().getFormShowParameter().getRootPageId());
            // Copies this form's custom parameters into the job form so the background view has
            // the same context as this dialog.
            jobFormInfo.getParams().putAll(this.getView().getFormShowParameter().getCustomParams());
            // The caller's close callback is kept when one was given; otherwise a platform export
            // callback class with a fixed action id is used.
            if (this.getView().getFormShowParameter().getCloseCallBack() != null) {
                jobFormInfo.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
            } else {
                CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", "background_actionid");
                jobFormInfo.setCloseCallBack(closeCallBack);
            }

            jobFormInfo.setClickClassName(ImportTaskClick.class.getName());
            this.putJobFormInfo(jobFormInfo);
        }
    }

    /**
     * 构造后台任务参数
     */
    private void constructCustomParams(String appId, Map<String, Object> params) {
        //EntryData Import
        params.put("appId", appId);
        // Everything the background task needs goes into this map: the task class and operation,
        // the validated template and row count, the uploaded file, the request context and source
        // address, timing and thread-pool settings, organisation values and the entry being
        // imported.
        params.put("taskClassname", EntryExcelImportTask.class.getName());
        params.put("oprtype", OprType.IMPORT.getValue());
        //用户选择的通过模板id
        params.put("tplpkid", this.getModel().getValue("tplpkid"));
        // totalrow and tplpkid hold whatever checkTemplate last stored in the model, and are null
        // if it never completed.
        params.put("totalRow", this.getModel().getValue("totalrow"));
        params.put("fileUrl", this.getModel().getValue(FILE_SERVER_URL));
        params.put("fileuploadid", this.getModel().getValue("fileuploadid"));
        params.put("fileLocalUrl", this.getModel().getValue("filelocalpath"));
        params.put("fileName", this.getModel().getValue("filename"));
        params.put("fileSize", this.getModel().getValue("filesize"));
        params.put("requestContext", RequestContext.get());
        params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
        //业务包自定义参数
        String extparam = (String) this.getModel().getValue("extparam");
        // A blank extension parameter is sent as null rather than as an empty string.
        params.put("extParam", kd.bos.dataentity.utils.StringUtils.isBlank(extparam) ? null : extparam);

        // userStartTime is the button-click time stored by click(), while userRealStartTime is
        // taken now, just before dispatch.
        params.put("userStartTime", this.getModel().getValue("starttime"));
        params.put("userRealStartTime", System.currentTimeMillis());

        // Thread-pool settings for the realtime executor are read here and travel with the job
        // parameters.
        Map<String, Integer> threadPoolKeyInfo = MethodUtil.getThreadPoolKeyInfo("RealtimeExecutor");
        params.put("RealtimeExecutor", threadPoolKeyInfo);
        // Sheet names recorded by checkTemplate, passed on as the string held in the page cache.
        params.put("effectSheetNames", this.getPageCache().get("effectSheetNames"));

        IDataModel model = this.getView().getParentView().getModel();
        // Maps every organisation-typed property of the parent form's entity to the id of the
        // organisation selected in the parent model, or 0 when that field is empty; for example a
        // parent with one such field set to id 100 yields {fieldName=100}.
        Map<String, Long> orgMap = EntityMetadataCache.getDataEntityType(this.getView().getParentView().getEntityId()).getProperties().stream().filter(property -> (property instanceof OrgProp)).collect(Collectors.toMap(IMetadata::getName, key -> {
            Object value = model.getValue(key.getName());
            if (Objects.isNull(value)) {
                return 0L;
            }
            String id = ((DynamicObject) value).getString("id");
            return Long.parseLong(id);
        }));
        params.put("orgMap", orgMap);
        String entryKey = this.getPageCache().get("entryKey");
        params.put("entryKey", entryKey);

        // The parent page is looked up by the pageId custom parameter without its plugins, only to
        // read the entry name from its model.
        String parentPageId = (String) params.get("pageId");
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        params.put("entryName", ExportEntryDataHelper.getEntryName(entryKey,parentView.getModel()));

        // 设置默认的基础资料显示格式
        params.put("defaultBaseinfoFormat", this.getDefaultBaseinfoformat());
    }

    /**
     * Stores the job form description as JSON under import_jobforminfo, or removes that entry when
     * given null.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            this.getPageCache().remove("import_jobforminfo");
        } else {
            String str = SerializationUtils.toJsonString(jobFormInfo);
            this.getPageCache().put("import_jobforminfo", str);
        }

    }

    /**
     * Removes every attached file and clears file name, size, local path, server path, upload id
     * and client URL in the model before returning to the initial stage, so a new upload starts
     * with no leftover server path.
     */
    private void reUpload() {
        AttachmentPanel attachmentPanel = this.getView().getControl("fileupload");
        List<Map<String, Object>> attachmentDataList = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(attachmentDataList)) {
            for (Map<String, Object> map : attachmentDataList) {
                attachmentPanel.remove(map);
            }
        }
        IDataModel model = this.getModel();
        model.setValue("filename", "");
        model.setValue("filesize", 0);
        model.setValue("filelocalpath", "");
        model.setValue(FILE_SERVER_URL, "");
        model.setValue("fileuploadid", "");
        model.setValue("clientUrl", "");
        statusControlDisplay(INIT);
    }

    /**
     * Any hyperlink click sends the form back to the initial stage.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        hyperLinkClickEvent.getFieldName();
        statusControlDisplay(INIT);
    }

    /**
     * Handles one uploaded file end to end: size check, local copy, upload to the file server,
     * service post-processing, local cleanup and template validation. Each failure shows a message
     * and returns before the upload stage is shown.
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is used; an event with no URLs is ignored.
        if (urls.length > 0) {
            String url;
            String filename = "";
            String filesize = "";
            String localPath;
            try {
                // Map entries carry url, name and size; plain entries are URL strings, from which
                // the file name is taken after the last slash and the size is measured from the
                // downloaded copy.
                if (urls[0] instanceof Map) {
                    Map map = (Map) urls[0];
                    url = (String) map.get("url");
                    filename = (String) map.get("name");
                    filesize = String.valueOf(map.get("size"));
                    // Integer division by 1048576 rounds down to whole megabytes, so 10485759
                    // bytes gives 9 and passes while 10485760 bytes gives 10 and is rejected; this
                    // check applies only to map entries.
                    long mb = Integer.parseInt(filesize) / 1048576;
                    if (mb >= 10L) {
                        String msg = ResManager.loadKDString("文件%1$s上传失败，请选择10MB以下的文件上传。", HiesEntryRes.HREntryImportStartPlugin_7.resId(), "hrmp-hies-entry", new Object[0]);
                        this.getView().showErrorNotification(String.format(Locale.ROOT, msg, filename));
                        return;
                    }

                    try {
                        // A failed temporary download is logged and reported as a transient error,
                        // leaving the model untouched.
                        localPath = ImportFileUtil.downloadTempFile(url);
                    } catch (Exception e) {
                        LOGGER.error(e);
                        this.getView().showErrorNotification(ResManager.loadKDString("系统不稳定导致临时文件下载异常，请稍后再试。", "HRImportStartPlugin_11", "hrmp-hies-import", new Object[0]));
                        return;
                    }
                } else {
                    url = String.valueOf(urls[0]);
                    if (url.lastIndexOf("/") != -1) {
                        filename = url.substring(url.lastIndexOf("/") + 1);
                    }

                    localPath = ImportFileUtil.downloadFile(url);
                    File file = new File(localPath);
                    filesize = String.valueOf(file.length());
                }
            } catch (IOException ioException) {
                // IO failures from either branch are logged, shown with their own message, and
                // stop the upload.
                LOGGER.error(ioException);
                this.getView().showErrorNotification(ioException.getMessage());
                return;
            }

            // File name, size and local path are recorded before the file-server upload so that
            // deleteLocalFile can find the local copy afterwards.
            IDataModel model = this.getModel();
            model.setValue("filename", filename);
            model.setValue("filesize", filesize);
            model.setValue("filelocalpath", localPath);
            this.displayFilename(filename);

            Map<String, String> ret;
            try {
                // The file-server response supplies serverUrl, uploadId and clientUrl; the upload
                // id also goes into the page cache for the report and file-name downloads.
                ret = ImportFileUtil.uploadFile(filename, localPath);
                model.setValue(FILE_SERVER_URL, ret.get("serverUrl"));
                model.setValue("fileuploadid", ret.get("uploadId"));
                model.setValue("clientUrl", ret.get("clientUrl"));
                this.getView().getPageCache().put("uploadId", ret.get("uploadId"));

                String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> customParams = showParameter.getCustomParams();
                customParams.put("extParam", this.getModel().getValue("extparam"));
                customParams.put("serverUrl", ret.get("serverUrl"));
                customParams.put("filename", filename);
                customParams.put("entryKey", this.getPageCache().get("entryKey"));
                // The entry service may return a replacement file; when its serverUrl is non-empty
                // the stored server path, upload id and client URL all switch to it, otherwise the
                // first upload stays in place.
                Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper", routeAppId, IEntryService.class.getSimpleName(), "afterUploadFileEvent", new Object[]{customParams});
                Map<String, String> newFileInfo = null;
                if (result.isSuccess() && ObjectUtils.isNotEmpty(result.getData())) {
                    newFileInfo = (Map) result.getData();
                    String serverUrl = newFileInfo.get("serverUrl");
                    if (StringUtils.isNotEmpty(serverUrl)) {
                        model.setValue(FILE_SERVER_URL, serverUrl);
                        model.setValue("fileuploadid", newFileInfo.get("uploadId"));
                        model.setValue("clientUrl", newFileInfo.get("clientUrl"));
                        this.getView().getPageCache().put("uploadId", newFileInfo.get("uploadId"));
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("", e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                // The local copy is deleted whether or not the upload succeeded, so template
                // validation works from the server path only.
                this.deleteLocalFile();
            }

            try {
                // Validation failure shows a dialog with the error detail and returns the form to
                // the initial stage; closing the dialog removes the attachment through
                // confirmCallBack.
                this.checkTemplate();
            } catch (Throwable throwable) {
                LOGGER.error(throwable);
                this.deleteLocalFile();
                HIESUtil.showMessage(this.getView(), ResManager.loadKDString("数据模板校验异常。", HiesEntryRes.HREntryImportStartPlugin_0.resId(), "hrmp-hies-entry", new Object[0]), throwable.getMessage(), new ConfirmCallBackListener(CHECK_TEMPLATE_CALLBACK, this));
                statusControlDisplay(INIT);
                return;
            }

            // Only a validated file reaches the upload stage, where the start and reupload buttons
            // become visible.
            statusControlDisplay(UPLOAD);
        }
    }

    /**
     * Deletes the local temp file named in the model; a file-system refusal is logged at info
     * level and other errors are logged as errors, so callers never see an exception.
     */
    private void deleteLocalFile() {
        try {
            ImportFileUtil.deleteLocalTempFile((String) this.getModel().getValue("filelocalpath"));
        } catch (FileSystemException e) {
            LOGGER.info("file can't delete.");
        } catch (Throwable e) {
            LOGGER.error(e);
        }

    }

    /**
     * Writes the name into the file-name label of each stage so that every panel shows the same
     * file.
     */
    private void displayFilename(String filename) {
        Label lblfilename1 = this.getControl("lblfilename1");
        Label lblfilename3 = this.getControl("lblfilename3");
        Label lblfilename4 = this.getControl("lblfilename4");
        Label lblfilename5 = this.getControl("lblfilename5");
        Label lblfilename6 = this.getControl("lblfilename6");
        Label lblfilename7 = this.getControl("lblfilename7");
        lblfilename1.setText(filename);
        lblfilename3.setText(filename);
        lblfilename4.setText(filename);
        lblfilename5.setText(filename);
        lblfilename6.setText(filename);
        lblfilename7.setText(filename);
    }

    /**
     * Reads the task's "processing" entry from the "hies" cache, and does nothing until that entry
     * exists. Counts arrive as strings, and a missing count is read as 0.
     */
    private void dealOnProgressForVali(ProgressEvent evt) {
        Label lblvalidateprocess1 = this.getControl("lblvalidateprocess1");
        Label lblvalidateprocess2 = this.getControl("lblvalidateprocess2");
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
        if (data == null) {
            return;
        }

        String validaterFinished = (String) data.getOrDefault("validaterFinished", "false");
        Integer finishedValidateBillCount = Integer.parseInt((String) data.getOrDefault("finishedValidateBillCount", "0"));
        Integer successedValidateBillCount = Integer.parseInt((String) data.getOrDefault("successedValidateBillCount", "0"));
        Integer totalBillCount = Integer.parseInt((String) data.getOrDefault("totalBillCount", "0"));
        // Once validation reports finished, the validation bar is set to 99 and stopped. If every
        // bill passed and the form is still in the validation stage, it moves to storage.
        // Otherwise storage is stopped and the failure stage shows the failed and total counts,
        // plus the successful count when there is one.
        if ("true".equalsIgnoreCase(validaterFinished)) {
            evt.setProgress(99);
            this.stopProcesser(VALIDATE);
            if (successedValidateBillCount.equals(totalBillCount)) {
                if (VALIDATE.equalsIgnoreCase(this.getPageCache().get(CURRENT_STATUS))) {
                    this.statusControlDisplay(INSTORE);
                    return;
                }
            } else {
                this.stopProcesser(INSTORE);
                this.statusControlDisplay(VALIDATE_FAILED);
                Label lblfailcount3 = this.getControl("lblfailcount3");
                // Failures are total minus successes; for example 20 bills with 17 passing shows
                // 3.
                lblfailcount3.setText(String.valueOf(totalBillCount - successedValidateBillCount));
                Label lbtotalcount3 = this.getControl("lbtotalcount3");
                lbtotalcount3.setText(String.valueOf(totalBillCount));
                if (successedValidateBillCount > 0) {
                    Label lblsuccesscount3 = this.getControl("lblsuccesscount3");
                    lblsuccesscount3.setText(String.valueOf(successedValidateBillCount));
                } else {
                    // With no successes, the success panels are swapped for the failure-only
                    // layout.
                    this.statusControlDisplay("noSuccessBill");
                }

                Label lblespensem3 = this.getControl("lblespensem3");
                Label lblespenses3 = this.getControl("lblespenses3");
                Long starttime = (Long) this.getModel().getValue("starttime");
                // Elapsed time from the button click to now, in whole seconds split into minutes
                // and seconds; for example 125000 ms gives 125 s, shown as 2 and 5, and a zero
                // minute value hides its panel.
                long expense = System.currentTimeMillis() - starttime;
                expense /= 1000L;
                String minutes = String.valueOf(expense / 60L);
                String second = String.valueOf(expense % 60L);
                lblespensem3.setText(minutes);
                if ("0".equalsIgnoreCase(minutes)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexmini4"});
                }

                lblespenses3.setText(second);
            }
        } else if (finishedValidateBillCount > 0) {
            // Percentage of bills validated, for example 30 of 200 gives 15, held at 99 so the bar
            // does not complete before the finished flag. With a total of 0, the float division
            // gives infinity, whose int cast is Integer.MAX_VALUE and is likewise held at 99.
            int progress = (int) ((float) finishedValidateBillCount / (float) totalBillCount * 100.0F);
            if (progress >= 100) {
                progress = 99;
            }

            evt.setProgress(progress);
            lblvalidateprocess1.setText("(" + finishedValidateBillCount + "/" + totalBillCount + ")");
            lblvalidateprocess2.setText(progress + "%");
            Label lblremainingm1 = this.getControl("lblremainingm1");
            Label lblremainings1 = this.getControl("lblremainings1");
            // Remaining seconds, when positive, show the countdown panel instead of the tip; for
            // example 75 shows 1 minute and 15 seconds.
            Integer validateTimeRemaining = (Integer) data.get("validateTimeRemaining");
            if (validateTimeRemaining != null && validateTimeRemaining > 0) {
                this.statusControlDisplay("hasValidateTimeRemaining");
                String minutes = String.valueOf(validateTimeRemaining / 60);
                String second = String.valueOf(validateTimeRemaining % 60);
                lblremainingm1.setText(minutes);
                lblremainings1.setText(second);
                if ("0".equalsIgnoreCase(minutes)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexmini1"});
                }
            }
        }

    }

    /**
     * Polls for the storage bar: a "result" entry in the cache means the job has ended, otherwise
     * the "processing" entry supplies the running percentage.
     */
    private void dealOnProgress(ProgressEvent evt) {
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, Object> result = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "result"), Map.class);
        if (result != null) {
            Boolean sysTerminator = (Boolean) result.get("sysTerminator");
            // A system-terminated result shows a generic error asking the user to contact an
            // administrator, but the form still moves on to the final display below.
            if (Boolean.TRUE.equals(sysTerminator)) {
                this.getView().showErrorNotification(ResManager.loadKDString("导入过程处理异常，请联系管理员。", HiesEntryRes.HREntryImportStartPlugin_1.resId(), "hrmp-hies-entry", new Object[0]));
            }

            // The bar is set to 99 and stopped; userHasTerminator equal to "true" selects the
            // terminated stage, and any other value selects the finished stage.
            evt.setProgress(99);
            String userHasTerminator = (String) result.get("userHasTerminator");
            LOGGER.info("dealOnProgress.result != null");
            this.stopProcesser(INSTORE);
            if ("true".equals(userHasTerminator)) {
                this.statusControlDisplay(TERMINATOR);
            } else {
                this.statusControlDisplay(FINISHED);
            }

            this.displayResultData(result);
            Object needReport = result.get("needReport");
            Object entryKey = result.get("entryKey");
            // When the result names an entry, the parent view refreshes that control and the
            // update is sent to the parent page so the imported rows appear there.
            if (Objects.nonNull(entryKey)) {
                this.getView().getParentView().updateView(entryKey.toString());
                this.getView().sendFormAction(this.getView().getParentView());
            }

            // needReport decides whether the error-report button is shown or the failure panel is
            // hidden; String.valueOf turns a missing value into "null", which parses as false.
            if (Boolean.parseBoolean(String.valueOf(needReport))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"btndownerror"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefail2"});
            }
        } else {
            // Before a result exists, progress comes from the processing entry; missing progress
            // counts as 0, and 100 or more is shown as 99 until the result arrives.
            Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(this.getTaskPKId(), ImportCacheKeyType.IMPORT, "processing"), Map.class);
            if (data == null) {
                return;
            }

            Integer progress = (Integer) data.get("progress");
            if (progress == null) {
                progress = 0;
            }

            if (progress >= 100) {
                progress = 99;
            }

            evt.setProgress(progress);
            this.displayInfo(data);
        }

    }

    /**
     * Routes each poll by bar key; any exception, including cast or parse errors from cache
     * values, is logged and reported as a generic task error notification.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        ProgressBar source = (ProgressBar) evt.getSource();
        try {
            if (PROGRESSBARAPVALI.equalsIgnoreCase(source.getKey())) {
                this.dealOnProgressForVali(evt);
            } else if (PROGRESSBARAP.equalsIgnoreCase(source.getKey())) {
                this.dealOnProgress(evt);
            }
        } catch (Throwable e) {
            LOGGER.error("dealOnProgress_exception.", e);
            this.getView().showErrorNotification(ResManager.loadKDString("任务处理异常。请联系管理员。", HiesEntryRes.HREntryImportStartPlugin_2.resId(), "hrmp-hies-entry", new Object[0]));
        }

    }

    /**
     * Shows the storage percentage. Once at least one bill is stored, it switches to the storage
     * stage if that stage is not current and shows finished over total, for example "(12/40)".
     */
    private void displayInfo(Map<String, Object> data) {
        Integer progress = (Integer) data.get("progress");
        Label lblprogress = this.getControl("lblprogress");
        lblprogress.setText(progress + "%");
        String finishedBillCount = (String) data.get("finishedBillCount");
        String totalBillCount = (String) data.get("totalRowCount");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(finishedBillCount) && Integer.parseInt(finishedBillCount) > 0) {
            String sta = this.getPageCache().get(CURRENT_STATUS);
            if (!INSTORE.equalsIgnoreCase(sta)) {
                this.statusControlDisplay(INSTORE);
            }

            Label lblinstorevalue = this.getControl("lblinstorevalue");
            lblinstorevalue.setText("(" + finishedBillCount.concat("/").concat(totalBillCount) + ")");
        }

        Label lblremainingm = this.getControl("lblremainingm");
        Label lblremainings = this.getControl("lblremainings");
        // Remaining seconds are split into minutes and seconds as in validation; under a minute,
        // the minute panel is hidden and a seconds value of 0 is shown as 1, so a running
        // countdown never shows zero.
        Integer timeRemaining = (Integer) data.get("timeRemaining");
        if (timeRemaining != null && timeRemaining > 0) {
            this.statusControlDisplay("hasTimeRemaining");
            String minutes = String.valueOf(timeRemaining / 60);
            String second = String.valueOf(timeRemaining % 60);
            lblremainingm.setText(minutes);
            lblremainings.setText(second);
            if ("0".equalsIgnoreCase(minutes)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexmini"});
                if ("0".equals(second)) {
                    lblremainings.setText("1");
                }
            }
        }

        // The total row count from the processing entry is kept in the page cache under
        // totalBillCount.
        this.getView().getPageCache().put("totalBillCount", totalBillCount);
    }

    /**
     * Removes only the first attached file, and only if there is one.
     */
    private void removeAttachmentPanel(IFormView view) {
        AttachmentPanel attachmentPanel = view.getControl("fileupload");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (attachmentData.size() > 0) {
            attachmentPanel.remove(attachmentData.get(0));
        }

    }

    /**
     * Fills the result panels from the finished job's result map: elapsed time from userEndTime;
     * success, failure and total counts; and, for a terminated import, the stopped and unprocessed
     * counts.
     */
    private void displayResultData(Map<String, Object> result) {
        Label lblespensem2 = this.getControl("lblespensem2");
        Label lblespenses2 = this.getControl("lblespenses2");
        Label lblespensem = this.getControl("lblespensem1");
        Label lblespenses = this.getControl("lblespenses1");
        String userEndTime = (String) result.get("userEndTime");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(userEndTime)) {
            Date endTime = new Date(Long.parseLong(userEndTime));
            Label lblendtime1 = this.getControl("lblespensem2");
            lblendtime1.setText(HRDateTimeUtils.defaultDateString(endTime));
            Long starttime = (Long) this.getModel().getValue("starttime");
            // Elapsed time runs from the button-click start time to the job's end time; a zero
            // minute hides the minute panel and a zero seconds value is shown as 1, so 59000 ms
            // shows 59 seconds and 400 ms shows 1 second.
            long expense = endTime.getTime() - starttime;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(Long.valueOf(expense))) {
                expense /= 1000L;
                String minutes = String.valueOf(expense / 60L);
                String second = String.valueOf(expense % 60L);
                if (HRStringUtils.equals("0", minutes)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flexmini3", "lblresultstatics56"});
                }

                lblespensem2.setText(minutes);
                lblespensem.setText(minutes);
                if (HRStringUtils.equals("0", second)) {
                    lblespenses.setText("1");
                    lblespenses2.setText("1");
                } else {
                    lblespenses.setText(second);
                    lblespenses2.setText(second);
                }
            }
        }

        // Missing counts are taken as 0 in the difference, but the labels are only filled when
        // both success and total are present; for example total 20 and success 17 show 17
        // succeeded, 3 failed and 20 in total.
        String successedBillCount = Objects.toString(result.get("successedBillCount"), null);
        String totalBillCount = Objects.toString(result.get("totalBillCount"), null);
        int lostCount = Integer.parseInt(totalBillCount == null ? "0" : totalBillCount) - Integer.parseInt(successedBillCount == null ? "0" : successedBillCount);
        Label lblsuccesscount = this.getControl("lblsuccesscount2");
        Label lblfailcount = this.getControl("lblfailcount2");
        Label lbtotalcount = this.getControl("lbtotalcount2");
        if (HRStringUtils.isNotEmpty(successedBillCount) && HRStringUtils.isNotEmpty(totalBillCount)) {
            lblsuccesscount.setText(successedBillCount);
            lblfailcount.setText(String.valueOf(lostCount));
            lbtotalcount.setText(totalBillCount);
        }

        String finishedBillCount = String.valueOf(result.get("finishedBillCount"));
        String userHasTerminator = (String) result.get("userHasTerminator");
        // For a user-terminated import, failures are recomputed from the bills actually processed,
        // and the rest of the total is shown as terminated. For example, total 20, finished 12 and
        // success 10 shows 2 failed and 8 not processed, and a zero success or failure count hides
        // its panel.
        if ("true".equals(userHasTerminator)) {
            this.statusControlDisplay(TERMINATOR);
            if (HRStringUtils.isNotEmpty(successedBillCount) && HRStringUtils.equals(successedBillCount, "0")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap161"});
            }

            successedBillCount = Optional.ofNullable(successedBillCount).orElse("0");
            int errorCount = Integer.parseInt(finishedBillCount) - Integer.parseInt(successedBillCount);
            if (errorCount == 0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1611"});
            } else {
                lblfailcount.setText(String.valueOf(errorCount));
            }

            Label lblterminatorcount = this.getControl("lblterminatorcount");
            Label total = this.getControl("lbtotalcount1");
            total.setText(totalBillCount);
            int count = Integer.parseInt(totalBillCount) - Integer.parseInt(finishedBillCount);
            lblterminatorcount.setText(String.valueOf(count));
        }

    }

    /**
     * Clears this task's import keys from the cache and deletes any leftover local file; a
     * deletion error is only logged and does not block closing.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        HIESUtil.removeTaskKey(this.getTaskId(), ImportCacheKeyType.IMPORT);

        try {
            ImportFileUtil.deleteLocalTempFile((String) this.getModel().getValue("filelocalpath"));
        } catch (Throwable e) {
            LOGGER.error(e);
        }

    }

    /**
     * Only the template-validation dialog triggers removal of the uploaded attachment.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        if (messageboxclosedevent.getCallBackId().equalsIgnoreCase(CHECK_TEMPLATE_CALLBACK)) {
            this.removeAttachmentPanel(this.getView());
        }

    }

    /**
     * Stops the storage bar for INSTORE or the validation bar for VALIDATE; other values do
     * nothing.
     */
    private void stopProcesser(String type) {
        if (INSTORE.equals(type)) {
            ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
            bar.stop();
        } else if (VALIDATE.equals(type)) {
            ProgressBar bar = this.getView().getControl(PROGRESSBARAPVALI);
            bar.stop();
        }

    }

    /**
     * Each main stage shows its own panels and buttons, hides the rest and records itself under
     * currentStatus. The sub-states noSuccessBill, nofailBill, hasTimeRemaining and
     * hasValidateTimeRemaining only adjust visibility within the current stage and leave
     * currentStatus unchanged, and unknown values do nothing.
     */
    private void statusControlDisplay(String type) {
        LOGGER.info("statusControlDisplay=" + type);
        switch (type) {
            // The initial stage resets the progress labels, restores every result panel that later
            // stages may have hidden, and re-enables the serial and concurrent options with
            // concurrent selected. It also clears the server path and removes the first
            // attachment.
            case INIT: {
                Label lblprogress = this.getControl("lblprogress");
                lblprogress.setText("0%");
                Label lblinstorevalue = this.getControl("lblinstorevalue");
                lblinstorevalue.setText("");
                Label lblvalidateprocess1 = this.getControl("lblvalidateprocess1");
                lblvalidateprocess1.setText("");
                Label lblvalidateprocess2 = this.getControl("lblvalidateprocess2");
                lblvalidateprocess2.setText("0%");
                this.getView().setVisible(Boolean.TRUE, new String[]{"flefleupload", "lblremainingtip", "lblremainingtip1", "flexmini", "flexmini2", "flexmini3", "flexmini4", "flefail1", "flefail2", "flefailed", "flefail3", "flesuccess1", "flesuccess2", "flesuccess3"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flestate", "fleremaintime", "lblinstorevalue", "fleremaintime1"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"radserial", "radconcurrent"});
                this.getModel().setValue("model", CONCURRENT);
                this.getModel().setValue(FILE_SERVER_URL, "");
                this.removeAttachmentPanel(this.getView());
                this.getPageCache().put(CURRENT_STATUS, INIT);
                break;
            }
            case UPLOAD:
                this.getView().setVisible(Boolean.TRUE, new String[]{"flestate", "flefinishedupload", "btndownstep", "btnreupload", "btnstart"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "fleselectmodel", "flevalidata", "flevalidata2", "fleinstore", "flestop", "flefinished", "btnupstep", "btnstop", "btnbackground", "btndownerror", "btndownall", "flevalidatefail"});
                this.getPageCache().put(CURRENT_STATUS, UPLOAD);
                break;
            case SELECT_MODLE: {
                this.getView().setVisible(Boolean.TRUE, new String[]{"flestate", "fleselectmodel", "btnupstep", "btnstart"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "flevalidata", "flevalidata2", "fleinstore", "flestop", "flefinished", "btndownstep", "btnstop", "btnbackground", "flevalidatefail", "btndownerror", "btndownall", "btnreupload"});
                this.getPageCache().put(CURRENT_STATUS, SELECT_MODLE);
                // needRelationInStore set to "true" locks the mode choice to serial.
                String needRelationInStore = this.getPageCache().get("needRelationInStore");
                if ("true".equals(needRelationInStore)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"radserial", "radconcurrent"});
                    this.getModel().setValue("model", "serial");
                }
                break;
            }
            case VALIDATE: {
                // The visible validation panel follows the selected mode; in serial mode the
                // storage bar is also restarted from 0%.
                String model = (String) this.getModel().getValue("model");
                String canSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata" : "flevalidata2";
                String canNotSee = CONCURRENT.equalsIgnoreCase(model) ? "flevalidata2" : "flevalidata";
                this.getView().setVisible(Boolean.TRUE, new String[]{"flestate", canSee, "btnstop", "btnbackground"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "fleselectmodel", "fleinstore", canNotSee, "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btndownerror", "btndownall", "btnreupload"});
                this.getPageCache().put(CURRENT_STATUS, VALIDATE);
                if (!CONCURRENT.equalsIgnoreCase(model)) {
                    this.startProcesser();
                }
                break;
            }
            case INSTORE:
                this.getView().setVisible(Boolean.TRUE, new String[]{"flestate", "fleinstore", "btnstop", "btnbackground", "lblinstorevalue"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "flefinished", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btndownerror", "btndownall", "btnreupload"});
                this.getPageCache().put(CURRENT_STATUS, INSTORE);
                break;
            // The finished and terminated stages both stop both bars before changing visibility.
            case FINISHED:
                this.stopProcesser(VALIDATE);
                this.stopProcesser(INSTORE);
                this.getView().setVisible(Boolean.TRUE, new String[]{"flestate", "flefinished", "btndownall", "btnreupload", "flefinished2"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btnstop", "btnbackground", "flefailed"});
                this.getPageCache().put(CURRENT_STATUS, FINISHED);
                break;
            case TERMINATOR:
                this.stopProcesser(VALIDATE);
                this.stopProcesser(INSTORE);
                this.getView().setVisible(Boolean.TRUE, new String[]{"flestate", "flestop", "btnreupload", "btndownall"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flefinished", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flevalidatefail", "btnstop", "btnbackground", "btndownerror"});
                this.getPageCache().put(CURRENT_STATUS, TERMINATOR);
                break;
            case VALIDATE_FAILED:
                this.getView().setVisible(Boolean.TRUE, new String[]{"flestate", "btndownerror", "btndownall", "btnreupload", "flevalidatefail"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefleupload", "flefinishedupload", "fleselectmodel", "flevalidata", "flevalidata2", "flestop", "fleinstore", "btndownstep", "btnupstep", "btnstart", "flefinished2", "btnstop", "btnbackground", "flefailed", "flefinished"});
                this.getPageCache().put(CURRENT_STATUS, VALIDATE_FAILED);
                break;
            case "noSuccessBill":
                this.getView().setVisible(Boolean.TRUE, new String[]{"flefail1", "flefail2", "flefailed", "flefail3"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flesuccess1", "flesuccess2", "btndownall", "flefinished2", "flesuccess3"});
                break;
            case "nofailBill":
                this.getView().setVisible(Boolean.TRUE, new String[]{"flesuccess1", "flesuccess2", "flesuccess3"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"flefail1", "flefail2", "flefail3", "btndownerror", "btndownall"});
                break;
            case "hasTimeRemaining":
                this.getView().setVisible(Boolean.TRUE, new String[]{"fleremaintime"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"lblremainingtip"});
                break;
            case "hasValidateTimeRemaining":
                this.getView().setVisible(Boolean.TRUE, new String[]{"fleremaintime1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"lblremainingtip1"});
                break;
            default:
                break;
        }

    }

    /**
     * Resets the storage bar to 0% and starts it.
     */
    private void startProcesser() {
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.setPercent(0);
        bar.start();
    }

    /**
     * Sends the uploaded file's server path and the form context to the template service for
     * validation. On success, it stores the matched template id and total row count in the model,
     * and the effective sheet names in the page cache for the job parameters.
     */
    private void checkTemplate() throws Exception {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String formId = (String) customParams.get("formId");
        String importPlugin = (String) showParameter.getCustomParam("importPlugin");
        String extParam = (String) this.getModel().getValue("extparam");
        String pageId = (String) showParameter.getCustomParam("pageId");
        String entryKey = this.getPageCache().get("entryKey");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("pageId", pageId);
        params.put("extParam", extParam);
        params.put("importPlugin", importPlugin);
        params.put("formId", formId);
        params.put("entryKey", entryKey);
        params.put("serverPath", this.getModel().getValue(FILE_SERVER_URL));
        params.put("defautBaseinfoformat", this.getDefaultBaseinfoformat());
        // Uses the same start-row rule as startImportTask, 5 plus one per extra header level, but
        // always parses the layout.
        int startRowNum = 5;
        Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair = MethodUtil.parseTableLayout(formId, entryKey, null);
        Integer tableLayoutLevel = multiLevelHeaderBOPair.getRight();
        // A layout deeper than three levels closes the form and returns without validating or
        // storing anything.
        if (tableLayoutLevel > 3) {
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("系统不支持三级以上表头导入导出。",
                    HiesEntryRes.HREntryImportStartPlugin_3.resId(), "hrmp-hies-entry", new Object[0]));
            this.getView().close();
            return;
        } else {
            startRowNum = tableLayoutLevel > 1 ? startRowNum + tableLayoutLevel - 1 : startRowNum;
        }
        params.put("startRowNum", startRowNum);

        String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper", routeAppId, IEntryTemplateService.class.getSimpleName(), "templateValidate", new Object[]{params});
        // A failed validation becomes an exception carrying the service message, which upload
        // catches and shows in its error dialog.
        if (!result.isSuccess()) {
            throw new Exception(result.getMsg());
        } else {
            Map<String, Object> ret = (Map) result.getData();
            Object tplpkid = ret.get("tplpkid");
            this.getModel().setValue("totalrow", ret.get("totalrow"));
            this.getModel().setValue("tplpkid", tplpkid);
            this.getPageCache().put("effectSheetNames", (String) ret.get("effectSheetNames"));
        }
    }

    /**
     * Fixed format name for showing base data, sent with template download, validation and the job
     * parameters.
     */
    private String getDefaultBaseinfoformat() {
        return "number_name";
    }

    /**
     * Opens the template selection list as a modal single-select lookup, passing the form and
     * entry context to it.
     */
    private void openSelectTplList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setFormId("hies_entrytplselect");
        lsp.setBillFormId("hies_entrytplselectenti");
        lsp.setShowTitle(false);
        lsp.setHasRight(true);
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        lsp.setCustomParam("formId", showParameter.getCustomParam("formId"));
        lsp.setCustomParam("ListName", showParameter.getCustomParam("ListName"));
        lsp.setCustomParam("importPlugin", showParameter.getCustomParam("importPlugin"));
        lsp.setCustomParam("extParam", this.getModel().getValue("extparam"));
        lsp.setCustomParam("ServiceAppId", showParameter.getServiceAppId());
        lsp.setCustomParam("pageId", this.getView().getPageId());
        lsp.setCustomParam("entryKey", this.getPageCache().get("entryKey"));


        Map<String, Object> params = Maps.newHashMapWithExpectedSize(6);
        params.put("showFormId", lsp.getFormId());
        params.put("showBillFormId", lsp.getBillFormId());
        params.put("formId", showParameter.getCustomParam("formId"));
        params.put("hr_entryId", showParameter.getCustomParam("hr_entryId"));
        params.put("entryKey", this.getPageCache().get("entryKey"));
        params.put("importPlugin", showParameter.getCustomParam("importPlugin"));
        params.put("pageId", this.getView().getPageId());
        String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());
        Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper", routeAppId, IEntryTemplateService.class.getSimpleName(), "beforeShowTemplateSelectListEvent", new Object[]{params});
        if (result.isSuccess()) {
            BeforeShowTemplateSelectListEventArgs args = (BeforeShowTemplateSelectListEventArgs) result.getData();
            // The template service may return serialized filters, which are turned back into
            // QFilter objects and applied to the list before it is shown.
            if (args.getqFilterListStr() != null) {
                List<QFilter> qFilterList = new LinkedList<>();
                args.getqFilterListStr().stream().forEach(item -> {
                    qFilterList.add(QFilter.fromSerializedString(item));
                });
                args.setqFilterList(qFilterList);
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setQFilters(args.getqFilterList());
                lsp.setListFilterParameter(listFilterParameter);
            }

            this.getView().showForm(lsp);
        } else {
            // A failed service call shows its message, and the list is not opened.
            this.getView().showErrorNotification(result.getMsg());
        }
    }

    /**
     * Builds a download URL for a stored file path or upload id through ExcelUtil, scoped to this
     * form's entity and a fixed key.
     */
    private String getDownloadUrl(String surl) {
        return ExcelUtil.getDownloadUrl(surl, this.getView().getEntityId(), "4730fc9f000003ae");
    }
}
