/*
 * Runs a progress dialog that exports an entry grid of the parent form to an Excel file. When
 * binding data, it opens a modal template picker if the entry has enabled templates; the picker's
 * close callback then resumes with the chosen template id. If there are no enabled templates, the
 * export starts directly. startTask stores a task id in the page cache, builds the service
 * parameters and hands them to a microservice on a background thread. Each progress-bar tick polls
 * the shared "hies" app cache under that task id, and the cancel button writes "stop" to the same
 * status key.
 */
package kd.hrmp.hies.entry.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.bo.MultiLevelHeaderBO;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeShowTemplateSelectListEventArgs;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.mservice.api.IEntryService;
import kd.hrmp.hies.entry.mservice.api.IEntryTemplateService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 选择导出模版进度条
 */
public class HREntryExportPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log LOGGER = LogFactory.getLog(HREntryExportPlugin.class);
    /**
     * Page-cache key that holds the export task id; nothing is stored under it until startTask
     * calls setExpTaskId.
     */
    private final String HR_EXP_ENTRY_TASKID = "hr_exp_entry_taskId";
    /**
     * Key of the progress bar control, shared by registerListener, startBar and stopBar.
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";


    /**
     * Called on each tick of the progress bar once registerListener has added this plugin as its
     * listener.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        dealOnProgress(progressEvent);
    }

    /**
     * Reads the task's result map and status string from the app cache, checked in this order: a
     * "stop" status wins over everything, a present result means the export finished, and
     * otherwise the "processing" map supplies the current percentage.
     */
    private void dealOnProgress(ProgressEvent evt) {
        IHRAppCache cache = HRAppCache.get("hies");
        Map<String, Object> result = cache.get(MethodUtil.getTaskCachePath(
                getExpTaskId(), ImportCacheKeyType.EXPORT, "result"), Map.class);
        String status = cache.get(MethodUtil.getTaskCachePath(
                getExpTaskId(), ImportCacheKeyType.EXPORT, "status"), String.class);
        // The cancel click writes "stop"; closing here also runs beforeClosed, which removes the
        // task's cache keys.
        if ("stop".equals(status)) {
            this.getView().close();
        } else {
            if (result != null) {
                // The bar is set to 99 first and reaches 100 only when the result carries a
                // positive elapsed time.
                evt.setProgress(99);
                this.stopBar();
                // The result's "total" entry is inserted as %1$s in the localized success message.
                String msg = String.format(ResManager.loadKDString("导出成功，总计%1$s条数据",
                        HiesEntryRes.HREntryExportPlugin_1.resId(), "hrmp-hies-entry", new Object[0]), result.get("total"));
                if (result.get("timeRemaining") != null) {
                    // The value is split as seconds, for example 125 gives 2 minutes and 5
                    // seconds; 0 is raised to 1 so a very fast export still shows "1 second",
                    // while a negative value skips the time label and the 100 step.
                    int timeRemaining = Integer.parseInt(String.valueOf(result.get("timeRemaining")));
                    if (timeRemaining == 0) {
                        timeRemaining = 1;
                    }

                    if (timeRemaining > 0) {
                        int minute = timeRemaining / 60;
                        int second = timeRemaining % 60;
                        StringBuilder sb = new StringBuilder();
                        sb.append(ResManager.loadKDString("共耗时：",
                                HiesEntryRes.HREntryExportPlugin_4.resId(), "hrmp-hies-entry", new Object[0]));
                        // A zero part is left out, so 120 seconds shows only the minute part.
                        if (minute > 0) {
                            sb.append(minute).append(ResManager.loadKDString("分",
                                    HiesEntryRes.HREntryExportPlugin_3.resId(), "hrmp-hies-entry", new Object[0]));
                        }

                        if (second > 0) {
                            sb.append(second).append(ResManager.loadKDString("秒",
                                    HiesEntryRes.HREntryExportPlugin_5.resId(), "hrmp-hies-entry", new Object[0]));
                        }

                        Label time = this.getView().getControl("remainingtime");
                        time.setText(sb.toString());
                        evt.setProgress(100);
                    }
                }

                Label mainTitle = this.getView().getControl("maintitle");
                mainTitle.setText(msg);
                // Reverses the button state set in startTask: close becomes visible and cancel is
                // hidden.
                this.getView().setVisible(Boolean.TRUE, new String[]{"close"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel"});
                // The raw file url is kept in the model field exportfilenameurl so that a later
                // click on the file name can rebuild the download url.
                String surl = String.valueOf(result.get("url"));
                this.getModel().setValue("exportfilenameurl", surl);
                String url = this.getDownloadUrl(surl);
                this.initDownLoadFileText();
                // The browser download starts only when the built url is non-empty.
                if (HRStringUtils.isNotEmpty(url)) {
                    this.getView().download(url);
                }

                Label progressLab = this.getView().getControl("progress");
                progressLab.setText("100%");
                // A true sysTerminator flag marks an abnormal end; the notice quotes the trace id
                // that startTask saved in the page cache.
                if ((Boolean)result.getOrDefault("sysTerminator", false)) {
                    String tip = String.format(Locale.ROOT, ResManager.loadKDString("任务处理异常！traceId:%s 请联系管理员。", "HREntryExportPlugin_7", "hrmp-hies-entry", new Object[0]), this.getPageCache().get("taskTraceId"));
                    this.getView().showErrorNotification(tip);
                }
            } else {
                Map<String, Object> data = cache.get(MethodUtil.getTaskCachePath(
                        getExpTaskId(), ImportCacheKeyType.EXPORT, "processing"), Map.class);
                // Before the background task writes any processing data, the tick changes nothing;
                // the progress value is cast to Integer, so it must be stored as one.
                if (null != data) {
                    int progress = (Integer)data.get("progress");
                    Label progressLab = this.getView().getControl("progress");
                    progressLab.setText(progress + "%");
                    evt.setProgress(progress);
                }

            }
        }
    }

    /**
     * Links the progress bar to this plugin and registers clicks for the controls handled in
     * click.
     */
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        this.addClickListeners(new String[]{"btncancel", "close", "exportfilename"});
    }

    /**
     * Clears this task's export entries from the cache so that status and result values do not
     * outlive the dialog.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        HIESUtil.removeTaskKey(getExpTaskId(), ImportCacheKeyType.EXPORT);
    }

    /**
     * The entry key comes from the show parameter's custom params and is cached for startTask and
     * the template picker.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView currView = this.getView();
        Map<String, Object> customParams = currView.getFormShowParameter().getCustomParams();
        String entryKey = ExportEntryDataHelper.getEntryKey(customParams);
        this.getPageCache().put("entryKey", entryKey);
        DynamicObject[] objects = EntryTemplateConfService.getEnabledTplByEntryKey((String) customParams.get("formId"), entryKey);
        if (ObjectUtils.isNotEmpty(objects)) {
            this.openSelectTplList();
            this.getPageCache().put("needSelectTpl", "true");
        } else {
            this.startTask(false);
        }
    }

    /**
     * Cancel does not close the dialog itself; it only writes "stop" to the status key, and the
     * next progress tick sees it and closes the view. The file-name link downloads again from the
     * stored url.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        String url;
        if ("btncancel".equals(key)) {
            IHRAppCache cache = HRAppCache.get("hies");
            cache.put(MethodUtil.getTaskCachePath(getExpTaskId(), ImportCacheKeyType.EXPORT, "status"), "stop");
            url = ResManager.loadKDString("终止成功", HiesEntryRes.HREntryExportPlugin_2.resId(), "hrmp-hies-entry", new Object[0]);
            this.getView().showSuccessNotification(url);
        } else if ("exportfilename".equals(key)) {
            url = this.getDownloadUrl((String)this.getModel().getValue("exportfilenameurl"));
            this.getView().download(url);
        }

    }

    /**
     * Only the "selectTpl" action is handled. Returned data is the chosen template's key, stored
     * as tplpkid before starting a templated export; a null return means the picker closed without
     * a choice, so the dialog closes too.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals("selectTpl", closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() != null) {
                Object returnData = closedCallBackEvent.getReturnData();
                this.getPageCache().put("tplpkid", String.valueOf(returnData));
                this.startTask(true);
            } else {
                this.getView().close();
            }
        }

    }

    public void afterCreateNewData(EventObject e) {
    }

    /**
     * isCfgTpl is true when a template was chosen; in that case header parsing is skipped and the
     * data start row stays at 4. Otherwise the header depth of the current layout shifts it: depth
     * 1 keeps 4, depth 2 gives 5, depth 3 gives 6, and a depth above 3 shows a tip on the parent
     * view and closes the dialog.
     */
    private void startTask(boolean isCfgTpl) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String formId = (String)customParams.get("formId");
        String entryKey = this.getPageCache().get("entryKey");
        int startRowNum = 4;
        if (!isCfgTpl) {
            Pair<Map<String, MultiLevelHeaderBO>, Integer> multiLevelHeaderBOPair = MethodUtil.parseTableLayout(formId, entryKey, null);
            Integer tableLayoutLevel = multiLevelHeaderBOPair.getRight();
            if (tableLayoutLevel > 3) {
                this.getView().getParentView().showTipNotification(ResManager.loadKDString("系统不支持三级以上表头导入导出。", HiesEntryRes.HREntryExportPlugin_6.resId(), "hrmp-hies-entry", new Object[0]));
                this.getView().close();
                return;
            }

            startRowNum = tableLayoutLevel > 1 ? startRowNum + tableLayoutLevel - 1 : startRowNum;
        }

        // Written into the same custom-params map that is serialized into params below, so the
        // service receives the start row through it.
        customParams.put("startRowNum", startRowNum);
        // Must come before the bar starts and before params are built, because both progress
        // polling and the service key their cache paths on this id.
        this.setExpTaskId();
        this.getView().setVisible(Boolean.FALSE, new String[]{"close"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"btncancel"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"exportfilename"});
        this.startBar();
        EntryGrid grid = this.getView().getParentView().getControl(entryKey);
        // The parent view is looked up without plugins just to read its model's entry row count
        // and names.
        IFormView parentView = MethodUtil.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());

        // Exports the whole entry by default, but the count of selected grid rows replaces it when
        // any are selected, for example 50 rows with 3 selected gives 3.
        int totalRow = parentView.getModel().getEntryRowCount(entryKey);
        if (grid.getEntryState().getSelectedRows().length > 0) {
            totalRow = grid.getEntryState().getSelectedRows().length;
        }

        Label exportFileName = this.getView().getControl("exportfilename");
        String sheetName = ExportEntryDataHelper.getEntryName(entryKey, parentView.getModel());
        String entityName = parentView.getModel().getDataEntityType().getDisplayName().getLocaleValue();
        String tplpkid = this.getPageCache().get("tplpkid");
        // The naming mode is "config" for a chosen template and "current" otherwise; tplpkid is
        // absent when no template was picked.
        String downLoadFileName = EntryExportUtil.getExptFileName(isCfgTpl ? "config" : "current", sheetName, entityName, null, tplpkid, false);
        exportFileName.setText(downLoadFileName + ".xlsx");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("taskPkId", this.getExpTaskId());
        params.put("tplpkid", tplpkid);
        params.put("totalRow", totalRow);
        params.put("sheetName", sheetName);
        params.put("entryKey", entryKey);
        params.put("downLoadFileName", downLoadFileName);
        params.put("customParams", JSONObject.toJSONString(customParams));
        params.put("pageId", this.getView().getFormShowParameter().getParentPageId());
        // The request context is serialized so the service call carries the current user's
        // context.
        params.put("requestContext", SerializationUtils.toJsonString(RequestContext.get()));
        LOGGER.info("startExportExcel_");
        RequestContext requestContext = RequestContext.get();
        // Saved for the error notice shown when the result reports sysTerminator.
        this.getPageCache().put("taskTraceId", requestContext.getTraceId());
        // Computed on the calling thread and captured as final by the runnable below.
        final String routeAppId = MethodUtil.getRouteAppId(this.getView().getFormShowParameter().getServiceAppId());

        // The task name includes the current time in milliseconds. The runnable first copies the
        // trace id onto its thread and waits one second, then calls the service. An interrupt
        // during the wait is only logged, and the call still goes ahead.
        ThreadPools.executeOnce("startExportExcel_" + System.currentTimeMillis(), new Runnable() {
            public void run() {
                MethodUtil.syncRequestTraceId(requestContext);

                try {
                    TimeUnit.MILLISECONDS.sleep(1000L);
                } catch (InterruptedException interruptedException) {
                    HREntryExportPlugin.LOGGER.warn(interruptedException.getMessage());
                }
                HREntryExportPlugin.LOGGER.info("before_invokeService_startExportExcel");

                // The service's return value is ignored; progress and the final result reach this
                // dialog only through the app cache.
                DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper", routeAppId, IEntryService.class.getSimpleName(), "startExportExcel", new Object[]{params});
            }
        });
    }

    /**
     * Re-enables the file-name link disabled in startTask and sets its fc metadata to a colour
     * value.
     */
    private void initDownLoadFileText() {
        this.getView().setEnable(true, new String[]{"exportfilename"});
        Map<String, Object> map = new HashMap();
        map.put("fc", "#5582F3");
        this.getView().updateControlMetadata("exportfilename", map);
    }

    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    /**
     * Reads the id that setExpTaskId stored; every cache path in this class is built from it.
     */
    private String getExpTaskId() {
        return this.getView().getPageCache().get(this.HR_EXP_ENTRY_TASKID);
    }

    /**
     * Uses the dialog's own page id as the task id, so each open dialog has separate cache paths.
     */
    private void setExpTaskId() {
        this.getView().getPageCache().put(this.HR_EXP_ENTRY_TASKID, this.getView().getPageId());
    }

    /**
     * Opens a modal, single-select lookup list of templates whose close callback action
     * "selectTpl" routes back to closedCallBack. Before showing it, the template service is asked
     * for extra filters, which arrive as serialized strings and are rebuilt into QFilters for the
     * list. On a failed result only the error message is shown, so no list opens and no export
     * starts.
     */
    private void openSelectTplList() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setFormId("hies_entrytplexptselect");
        lsp.setBillFormId("hies_entrytplselectenti");
        lsp.setShowTitle(false);
        lsp.setHasRight(true);
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        lsp.setCloseCallBack(new CloseCallBack(this, "selectTpl"));
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        lsp.setCustomParam("formId", showParameter.getCustomParam("formId"));
        lsp.setCustomParam("ListName", showParameter.getCustomParam("ListName"));
        lsp.setCustomParam("importPlugin", showParameter.getCustomParam("importPlugin"));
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
            if (args.getqFilterListStr() != null) {
                List<QFilter> qFilterList = new LinkedList();
                args.getqFilterListStr().forEach((item) -> {
                    qFilterList.add(QFilter.fromSerializedString(item));
                });
                args.setqFilterList(qFilterList);
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setQFilters(args.getqFilterList());
                lsp.setListFilterParameter(listFilterParameter);
            }

            this.getView().showForm(lsp);
        } else {
            this.getView().showErrorNotification(result.getMsg());
        }

    }

    /**
     * Delegates to ExcelUtil with the view's entity id and a fixed id string; used both when the
     * export finishes and when the file-name link is clicked.
     */
    private String getDownloadUrl(String surl) {
        return ExcelUtil.getDownloadUrl(surl, this.getView().getEntityId(), "4730fc9f000004ae");
    }
}
