/*
 * Runs one import into a form's entry grid. start marks the task "run" in the hies app cache and
 * submits a parser and a validator to a two-thread pool. It then blocks on a two-count latch until
 * notifyWhenEnd has been called twice, and writes the collected good rows back into the form
 * model. drainDataFromParseQueue hands rows out of the bounded parserQueue in numbered batches,
 * and putToSuccessDataList keeps the rows with no recorded error for back fill. end closes the
 * pool, publishes the result map to the cache, and then either builds a report or deletes the
 * local temp file.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hrmp.hies.entry.business.ImportService;
import kd.hrmp.hies.entry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.parse.EntryParser;
import kd.hrmp.hies.entry.core.parse.EntryReporter;
import kd.hrmp.hies.entry.core.validate.EntryDataValidateManager;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class EntryImportStarter {

    /**
     * Shared with the parser, validator and reporter; holds the task id, form view, import log and
     * the counters that are published to the cache.
     */
    private EntryImportContext importContext;
    /**
     * Fixed pool of two threads named after this class plus the request trace id, one thread for
     * each task submitted in start.
     */
    private ThreadPool pool;

    /**
     * Capacity comes from MCConfigConstant.getQueueSize(), so the queue never holds more rows than
     * that at once.
     */
    private LinkedBlockingQueue<ImportBillData> parserQueue;

    /**
     * Starts at 0 and advances only when a drain returns rows, so batch numbers have no gaps.
     */
    private AtomicInteger batchIndex = new AtomicInteger(0);


    /**
     * Rows that passed validation; read by backFillData on the thread that called start, after the
     * latch has opened.
     */
    private List<ImportBillData> successRowData = new LinkedList<>();

    /**
     * Volatile because other threads read it; set by end, by an interrupted wait2End, or through
     * setStoped.
     */
    private volatile boolean isStoped = false;
    private volatile boolean isEnd = false;

    /**
     * One count per task submitted in start; start stays blocked until both have called
     * notifyWhenEnd, unless the thread is interrupted.
     */
    private CountDownLatch latch = new CountDownLatch(2);


    private static final Log LOGGER = LogFactory.getLog(EntryImportStarter.class);


    /**
     * Needs a current RequestContext, because its trace id names the pool.
     */
    public EntryImportStarter(EntryImportContext importContext) {
        this.importContext = importContext;
        this.parserQueue = new LinkedBlockingQueue<>(MCConfigConstant.getQueueSize());
        this.pool = ThreadPools.newFixedThreadPool(EntryImportStarter.class.getSimpleName()+ RequestContext.get().getTraceId(), 2);
    }

    public LinkedBlockingQueue<ImportBillData> getParserQueue() {
        return parserQueue;
    }

    public EntryImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(EntryImportContext importContext) {
        this.importContext = importContext;
    }

    public boolean isStoped() {
        return isStoped;
    }

    public void setStoped(boolean stoped) {
        isStoped = stoped;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    /**
     * Moves up to 1000 queued rows into the caller's list and returns -1 when the queue was empty;
     * otherwise returns the next batch number, e.g. 0 for the first non-empty drain, then 1, and
     * so on.
     */
    public int drainDataFromParseQueue(List<ImportBillData> tempBillDataList) {
        int count = parserQueue.drainTo(tempBillDataList, 1000);
        if (count == 0) {
            return -1;
        }
        return batchIndex.getAndIncrement();
    }

    /**
     * All rows in the batch count as finished before filtering. Rows are then dropped if the
     * import log has an error for this sheet at their start index; e.g. a batch of 5 with an error
     * at index 12 adds 5 to the finished count and keeps 4 rows.
     */
    public void putToSuccessDataList(int currBatchIndex, List<ImportBillData> tempBillDataList) {
        importContext.getFinishedBillCount().getAndAdd(tempBillDataList.size());
        //去除有错误数据
        Map<Integer, ImportRowErrorLog> errorMap = importContext.getImportLog().getRowErrors()
                .getOrDefault(importContext.getSheetName(), null);
        Iterator<ImportBillData> iterator = tempBillDataList.iterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // A null error map means this sheet has no errors, so every row is kept.
            if (errorMap != null && errorMap.containsKey(next.getStartIndex())) {
                iterator.remove();
            }
        }
        successRowData.addAll(tempBillDataList);
    }


    /**
     * The steps must run in this order: back fill reads successRowData only after both tasks have
     * counted down the latch, and end closes the pool only after that.
     */
    public void start() throws Exception {

        //将当前线程设置在导入处理当中
        importContext.setMainTread(Thread.currentThread());

        //1 打印日志
        LOGGER.info("ImportStart_start.");

        //2 初始化导入状态
        initImportStatus();
        LOGGER.info("EntryImportStarter initImportStatus:2");

        //3 数据解析和明细数据校验
        pool.submit(new EntryParser(this));
        pool.submit(new EntryDataValidateManager(this, "1"));

        //4 等待执行结束
        wait2End();
        LOGGER.info("EntryImportStarter wait2End:3");

        //5 数据回填
        backFillData();
        LOGGER.info("EntryImportStarter fillBackData:4");

        //6 判断是否需要产生报告
        boolean needReport = needReport();

        //7 结束，是否需要产生报告
        end(needReport,false,null);


        LOGGER.info("ImportStart_end.");

    }

    private boolean needReport() {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importContext.getImportLog().getRowErrors();
        return !CollectionUtils.isEmpty(rowErrors);
    }


    /**
     * Returns early when the import was stopped, when no row passed, or when the entry key names
     * no entity. The model updates are wrapped in beginInit/endInit, and the entry grid is then
     * refreshed. The after-fill plugin event fires even if updateEntryModel returned early on a
     * platform stop.
     */
    private void backFillData() {
        if (isStoped()) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) has been suspended by user", importContext.getTaskid());
            return;
        }
        if (successRowData.size() == 0) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) storeQueue is empty", importContext.getTaskid());
            return;
        }
        EntityType entityType = importContext.getEntityType().getAllEntities().getOrDefault(importContext.getEntryKey(), null);
        if (entityType == null) {
            LOGGER.info("EntryImportStarter fillBackData(task={}) entity type is null", importContext.getTaskid());
            return;
        }
        LOGGER.info("EntryImportStarter.backFillData,successRowData size:{}",successRowData.size());
        //插件 回填前
        BeforeBackFillDataEventArgs beforeArgs=new BeforeBackFillDataEventArgs(importContext);
        beforeArgs.setRowData(this.successRowData);
        HREntryImpPluginEngine.fireImptPluginEvent(this,"beforeBackFillData",beforeArgs);
        IDataModel model = importContext.getFormView().getModel();
        model.beginInit();

        updateEntryModel(entityType, model);
        model.endInit();
        importContext.getFormView().updateView(importContext.getEntryKey());
        //插件 回填后
        AfterBackFillDataEventArgs afterArgs=new AfterBackFillDataEventArgs(importContext);
        HREntryImpPluginEngine.fireImptPluginEvent(this,"afterBackFillData",afterArgs);

    }

    /**
     * Builds an "&"-joined key from the unique fields for each existing entry row and the same
     * kind of key for each imported row. An imported row whose key matches existing rows updates
     * those rows; any other imported row is added as a new row.
     */
    private void updateEntryModel(EntityType entityType, IDataModel model) {
        IHRAppCache cache = HRAppCache.get("hies");
        String entryKey = importContext.getEntryKey();
        //模型单据体数据
        DynamicObjectCollection currDataCollection = model.getEntryEntity(entryKey);

        //单据体的下拉框map集合
        Map<String,Map<String, Object>> comboItems = new HashMap<>();
        // For each combo field, maps the display text in the current locale to the stored item
        // value, so imported text can be turned into combo values.
        importContext.getEntryAllFields().values().forEach(prop -> {
            if (prop instanceof ComboProp){
                Map<String,Object> items=new HashMap<>(16);
                comboItems.put(prop.getName(),items);
                ComboProp comboProp=(ComboProp)prop;
                for (ValueMapItem item:comboProp.getComboItems()){
                    items.put(item.getName().getLocaleValue(),item.getValue());
                }
            }
        });

        //获取唯一校验字段
        List<String> uniqueFields = importContext.getUniqueFields();

        //单据当前分录数据
        Map<String, List<DynamicObject>> currDataMap = Maps.newHashMapWithExpectedSize(currDataCollection.size());
        // Each non-empty value adds "value&" to the key; e.g. unique fields [number, birthday]
        // with "E01" and a date of 1000 ms give "E01&1000&".
        currDataCollection.forEach(row -> {
            //分录当前行唯一校验标记数据组装
            StringBuilder rowKey = new StringBuilder();
            //循环分录唯一性字段，获取当前行对应的值
            uniqueFields.forEach(field -> {
                // When the row lacks the field, "id" is tried as entryKey.id, and any field ending
                // in ".id" is tried as plain id.
                String tmpField = field;
                if(!row.containsProperty(tmpField)) {
                    if (field.equals("id")) {
                        tmpField = entryKey + '.' + "id";
                    } else if (field.endsWith(".id")){
                        tmpField="id";
                    }
                }
                if(!row.containsProperty(tmpField)){
                    LOGGER.error("uniqueFields_not_exist_tmpField:{}",tmpField);
                    // Returning here skips only this field, so the key is built from the remaining
                    // fields.
                    return;
                }
                Object val=row.get(tmpField);
                if(val instanceof DynamicObject)
                {
                    DynamicObject obj = (DynamicObject) val;
                    Map<String, Object> map = importContext.bdFieldMainPropName.get(field);
                    String numberField = (String) map.get("number");
                    String nameField = (String) map.get("name");
                    if (StringUtils.isNotEmpty(numberField)) {
                        // Base data values add their number property, and also their name property
                        // unless the import format for the field is "number".
                        rowKey.append(obj.getString(numberField)).append("&");
                    }
                    String bdformat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, tmpField);
                    // 基础资料转换为姓名
                    if (StringUtils.isNotEmpty(nameField) && !"number".equalsIgnoreCase(bdformat)) {
                        rowKey.append(obj.getString(nameField)).append("&");
                    }

                } else if (val instanceof Date){
                    // Dates become epoch milliseconds, matching the Timestamp case used for
                    // imported values below.
                    rowKey.append(((Date) val).getTime()).append("&");
                } else {
                    //当前行对应的值
                    String text = row.getString(tmpField);
                    if(StringUtils.isNotEmpty(text))
                        rowKey.append(text).append("&");
                }
            });
            String key = rowKey.toString();
            //只有唯一性字段有值时数据才有效
            if(StringUtils.isNotEmpty(key)){
                // Existing rows that share a key are grouped, so an update touches all of them.
                List<DynamicObject> entries = currDataMap.computeIfAbsent(key, val -> new LinkedList<>());
                entries.add(row);
            }
        });

        LOGGER.info("EntryImportStarter.updateEntryModel,successRowData size:{}",successRowData.size());


        // The cache status is read again for each row, so a "stop" written by the platform takes
        // effect between rows.
        for (ImportBillData billData :successRowData){
            //获取缓存中导入状态
            String status =cache.get(MethodUtil.getTaskCachePath(importContext.getTaskid(),
                    ImportCacheKeyType.IMPORT, "status"),String.class);

            //判断是否平台终止
            if (HRStringUtils.equals("stop",status)){
                // Writes a terminated result and abandons the remaining rows; collectAppCacheData
                // later keeps this result rather than overwriting it.
                Map<String,Object> result = Maps.newHashMapWithExpectedSize(6);
                result.put("userHasTerminator", "true");
                result.put("successedBillCount", importContext.getFinishedImportCount());
                result.put("totalBillCount", importContext.getTotalBillCount());
                result.put("finishedBillCount",importContext.getFinishedImportCount());
                result.put("needReport",false);
                result.put("userEndTime",String.valueOf(System.currentTimeMillis()));
                cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(),ImportCacheKeyType.IMPORT,"result"),result);
                return;
            }

            // Rows with no data under the entry key are skipped and are neither counted nor
            // written.
            JSONObject importData = (JSONObject) billData.getData().getOrDefault(entryKey, null);
            if(importData==null){
                LOGGER.info("EntryImportStarter handleAllData billDataList data null");
                continue;
            }

            //导入数据生成纬度的标记
            StringBuilder str = new StringBuilder();

            //唯一性字段参与组成标记
            uniqueFields.forEach(field -> {
               // In the imported JSON, id fields are keyed as entryKey_id, not by the property
               // paths used for existing rows.
               if ("id".equalsIgnoreCase(field) || field.endsWith(".id")){
                   field =  entryKey +'_' + "id";
               }

                Object val = importData.get(field);
                // A JSON object is base data when its field has main-property names; otherwise it
                // is multilingual text and is read in the current request language.
                if (val instanceof JSONObject) {
                    JSONObject obj = (JSONObject) val;
                    Map<String, Object> map = importContext.bdFieldMainPropName.get(field);
                    if(ObjectUtils.isNotEmpty(map)) {
                        String numberField = (String) map.get("number");
                        String nameField = (String) map.get("name");
                        if(StringUtils.isNotEmpty(numberField))
                            str.append(obj.getString(numberField)).append("&");

                        String bdformat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, field);
                        // 基础资料转换为姓名
                        if(StringUtils.isNotEmpty(nameField) && !"number".equalsIgnoreCase(bdformat))
                            str.append(obj.getString(nameField)).append("&");
                    } else{
                        String langVal=obj.getString(RequestContext.get().getLang().toString());
                        str.append(langVal).append("&");
                    }

                } else if (val instanceof Timestamp){
                    str.append(((Timestamp) val).getTime()).append("&");
                } else {
                    String text = importData.getString(field);
                    if(StringUtils.isNotEmpty(text))
                        str.append(text).append("&");
                }
            });

            //模型中已有的对应行 更新  ，模型中无对应行 新增
            List<DynamicObject> updateDynObjs = currDataMap.get(str.toString());
            // The import count goes up before the progress check, so the first write happens at
            // the 10th row.
            importContext.addImportCount();
            countProgress(cache);//进度有变化，缓存执行进度

            if (!CollectionUtils.isEmpty(updateDynObjs)){
                // 存在更新
                ImportService.updateRow(updateDynObjs, importData, importContext, billData,comboItems);

            }else{
                // 不存在新增
                ImportService.addRow(importData, billData, comboItems, importContext);
            }
            // Counts both updated and added rows as successes.
            importContext.getSuccessBillCount().getAndIncrement();
        }

    }

    /**
     * Writes progress only when the finished import count is a multiple of 10; e.g. 20 finished
     * out of 80 total rows stores 25. The integer division rounds down.
     */
    private void countProgress(IHRAppCache cache){
        int finishedImportCount=importContext.getFinishedImportCount();
        //每10条单据处理，进度数据写入到appcache
        if (finishedImportCount%10==0){
            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
            int total = importContext.getTotalRowCount();
            int progress = finishedImportCount *100 / total;
            data.put("progress",progress);
            cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(),
                    ImportCacheKeyType.IMPORT, "processing"),data);

        }
    }


    private void wait2End() {
        try {
            // An interrupt ends the wait early; the import is then stopped, so back fill does not
            // run on what the tasks have done so far, and the thread keeps its interrupt flag.
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.error("wait2End interrupted by something.", e);
            isStoped = true;
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each task submitted in start must call this once, or start never returns from wait2End.
     */
    public void notifyWhenEnd() {
        latch.countDown();
    }


    /**
     * Can also be called with sysTerminator set and the causing throwable; in that case the error
     * is written to the import log. Any failure to delete the temp file is only logged.
     */
    public void end(boolean needReport,boolean sysTerminator,Throwable ee) {
        this.isStoped = true;
        this.pool.close();
        //收集appcache,eg 成功行数、总行数
        collectAppCacheData(needReport,sysTerminator,ee);
        //产生失败文件
        if (needReport) {
            new EntryReporter(this).genReport();
        } else {
            //导入成功并且不需要生成报告，删除本地的临时文件
            try {
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (Throwable e) {
                LOGGER.error(e);
            }

        }

        LOGGER.info("ImportStart_normally_finished!");
    }

    /**
     * Publishes the final counts and flags under the task's "result" key, where the import wizard
     * reads them.
     */
    private void collectAppCacheData(boolean needReport,boolean sysTerminator,Throwable ee) {

        IHRAppCache cache = HRAppCache.get("hies");
        String status =cache.get(MethodUtil.getTaskCachePath(importContext.getTaskid(),
                ImportCacheKeyType.IMPORT, "status"),String.class);
        String key = MethodUtil.getTaskCachePath(importContext.getTaskid(), ImportCacheKeyType.IMPORT, "result");
        // If the user stopped the task, the stop result written during back fill is kept. A stop
        // that back fill never saw (no row left to write) gets this result marked as stopped, so
        // the wizard still reaches its terminated state.
        boolean userStopped = HRStringUtils.equals("stop",status);
        // A result already written when the platform stopped the task is kept as it stands.
        if (userStopped && cache.get(key, Map.class) != null){
            return;
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        result.put("successedBillCount", importContext.getSuccessBillCount().get());
        result.put("totalBillCount", importContext.getTotalBillCount());
        result.put("finishedBillCount", importContext.getFinishedRowCount());
        result.put("needReport", needReport);
        result.put("userEndTime",String.valueOf(System.currentTimeMillis()));
        result.put("entryKey", importContext.getEntryKey());
        result.put("sysTerminator",sysTerminator);
        if (userStopped) {
            result.put("userHasTerminator", "true");
        }

        cache.put(key, result);

        // Records the exception in the import log as a single-row error under the entry name. Any
        // failure while doing so is only logged.
        if (sysTerminator){
            try {
                String errMsg = HIESUtil.formatException(ee);
                //生成存在异常的行号
                int row=importContext.getStartRowNum()+1;
                //当前Sheet名称
                String entryName=importContext.getEntryName();
                importContext.getImportLog().writeRowLog(entryName,row,row,errMsg);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
    }


    /**
     * Sets the "status" key that updateEntryModel and collectAppCacheData later compare with
     * "stop".
     */
    private void initImportStatus() throws Exception{

        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(importContext.getTaskid(),ImportCacheKeyType.IMPORT,"status"),
                "run");
    }


}
