/*
 * Holds the shared state of one entry import job: request and task handles, the uploaded file's
 * location and type, template settings, per-entry field metadata, plugin instances, and progress
 * counters. It is a mutable bean. Its only logic is counter updates and merging entries into the
 * cell index maps; whatever fills it decides the order. Fields marked with both JsonIgnore and
 * JSONField(serialize = false) are skipped by Jackson and fastjson alike. A serialized copy
 * therefore leaves out the request context, task, import log, form view, template record, plugin
 * objects, base data container, entry field map, sheet name list and custom parameter map.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

public class EntryImportContext {


    /**
     * mainTread is kept in a volatile field, so a thread other than the one that set it reads the
     * latest value.
     */
    public Thread getMainTread() {
        return mainTread;
    }

    public void setMainTread(Thread mainTread) {
        this.mainTread = mainTread;
    }

    public List<KeyValue> getCaptions() {
        return captions;
    }

    public void setCaptions(List<KeyValue> captions) {
        this.captions = captions;
    }

    /**
     * Adds one to finishedImportCount. Like addParserCount and addTotalBillCount, it updates a
     * plain int field, unlike the AtomicInteger bill counters.
     */
    public void addImportCount() {
        finishedImportCount++;
    }

    public int getFinishedImportCount() {
        return finishedImportCount;
    }

    /**
     * Overwrites the count outright, so it can reset whatever addImportCount has accumulated.
     */
    public void setFinishedImportCount(int finishedImportCount) {
        this.finishedImportCount = finishedImportCount;
    }

    /**
     * Returns the live ConcurrentHashMap, so callers add entries in place. It starts empty and
     * rejects null keys and values.
     */
    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    private boolean hasErrorRow = false;

    /**
     * Both cell index maps are ConcurrentHashMap instances created once here and never replaced,
     * because their setters merge entries into them.
     */
    private Map<String, String> cellIndexOfEntities = new ConcurrentHashMap<>(6);

    private Map<String, String> cellNameIndexOfEntities = new ConcurrentHashMap<>(6);

    /**
     * mergeCellList starts as an empty HashMap. Unlike the cell index maps, its setter swaps in
     * the given map object.
     */
    private Map<String, List<String>> mergeCellList = new HashMap<>();


    public Map<String, String> getCellIndexOfEntities() {
        return cellIndexOfEntities;
    }

    public String getSetNullIdentify() {
        return setNullIdentify;
    }

    public void setSetNullIdentify(String setNullIdentify) {
        this.setNullIdentify = setNullIdentify;
    }

    /**
     * Merges with putAll instead of replacing: with {a=1} held and {b=2} given, the map ends as
     * {a=1, b=2}, and a repeated key takes the new value. A null argument, or any null key or
     * value, throws NullPointerException.
     */
    public void setCellIndexOfEntities(Map<String, String> cellIndexOfEntities) {
        this.cellIndexOfEntities.putAll(cellIndexOfEntities);
    }

    public Map<String, String>  getCellNameIndexOfEntities() {
        return cellNameIndexOfEntities;
    }

    /**
     * Merges the same way as setCellIndexOfEntities, with the same null rules.
     */
    public void setCellNameIndexOfEntities(Map<String, String> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities.putAll(cellNameIndexOfEntities);
    }

    public Map<String, List<String>> getMergeCellList() {
        return mergeCellList;
    }

    public void setMergeCellList(Map<String, List<String>> mergeCellList) {
        this.mergeCellList = mergeCellList;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public boolean isHasErrorRow() {
        return hasErrorRow;
    }

    public void setHasErrorRow(boolean hasErrorRow) {
        this.hasErrorRow = hasErrorRow;
    }

    public RequestContext getRc() {
        return rc;
    }
    public void setRc(RequestContext rc) {
        this.rc = rc;
    }
    public Long getFileSize() {
        return fileSize;
    }
    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }
    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileType() {
        return fileType;
    }
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public List<HREntryImportPlugin> getUserPluginInstances() {
      return userPluginInstances;
    }
    public void setUserPluginInstances(List<HREntryImportPlugin> userPluginInstances) {
      this.userPluginInstances = userPluginInstances;
    }
    public ImportLog getImportLog() {
        return importLog;
    }
    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public void setTask(AbstractTask task) {
        this.task = task;
    }

    public AbstractTask getTask() {
        return task;
    }
    /**
     * totalBillCount has no setter; it changes only through addTotalBillCount.
     */
    public int getTotalBillCount() {
        return totalBillCount;
    }
    public int getTotalRowCount() {
      return totalRowCount;
    }
    /**
     * Sets the total row count directly; the parsed row count beside it grows only through
     * addParserCount.
     */
    public void setTotalRowCount(int totalRowCount) {
      this.totalRowCount = totalRowCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    /**
     * Returns the live counter, not a snapshot, so get() on it shows later increments too.
     */
    public AtomicInteger getFinishedBillCount() {
        return finishedBillCount;
    }
    public String getTaskid() {
        return taskid;
    }
    public void setTaskid( String taskid ) {
        this.taskid = taskid;
    }

    public Map<String, Object> getExtOption() {
        return extOption;
    }
    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }
    public String getAppId() {
        return appId;
    }
    public void setAppId(String appId) {
        this.appId = appId;
    }
    public String getServiceAppId() {
        return serviceAppId;
    }
    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }
    public IFormView getFormView() {
        return formView;
    }
    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getMainFormId() {
        return mainFormId;
    }
    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }
    public  List<String> getEffectSheetNames() {
        return effectSheetNames;
    }
    public void setEffectSheetNames( List<String> effectSheetNames ) {
        this.effectSheetNames = effectSheetNames;
    }
    public String getPageId() {
        return pageId;
    }
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }
    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Adds count to totalBillCount: starting from 0, calls with 3 and then 4 leave it at 7.
     */
    public void addTotalBillCount(int count) {
        totalBillCount += count;
    }

    /**
     * getAndAdd makes each increase atomic, so concurrent callers do not lose counts. A negative
     * count lowers the total.
     */
    public void addFinishedBillCount(int count) {
        finishedBillCount.getAndAdd(count);
    }

    /**
     * Advances finishedRowCount, the number of rows parsed so far, by one.
     */
    public void addParserCount() {
      finishedRowCount++;
    }

    public Map<String, Object> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Object> orgMap) {
        this.orgMap = orgMap;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public Map<String, Map<String, Object>> getBdFieldMainPropName() {
        return bdFieldMainPropName;
    }

    public void setBdFieldMainPropName(Map<String, Map<String, Object>> bdFieldMainPropName) {
        this.bdFieldMainPropName = bdFieldMainPropName;
    }

    public String getDefaultBaseinfoformat() {
        return defaultBaseinfoformat;
    }

    public void setDefaultBaseinfoformat(String defaultBaseinfoformat) {
        this.defaultBaseinfoformat = defaultBaseinfoformat;
    }

    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    public String getErrorFileForErrorData() {
        return errorFileForErrorData;
    }

    public void setErrorFileForErrorData(String errorFileForErrorData) {
        this.errorFileForErrorData = errorFileForErrorData;
    }
    public Map<String, IDataEntityProperty> getEntryAllFields() {
        return entryAllFields;
    }

    public void setEntryAllFields(Map<String, IDataEntityProperty> entryAllFields) {
        this.entryAllFields = entryAllFields;
    }
    public List<String> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(List<String> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }

    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }
    public AtomicInteger getSuccessBillCount() {
        return successBillCount;
    }

    /**
     * Replaces the counter object itself. Code still holding the old one from getSuccessBillCount
     * keeps counting on that old object.
     */
    public void setSuccessBillCount(AtomicInteger successBillCount) {
        this.successBillCount = successBillCount;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Long getTplPkid() {
        return tplPkid;
    }

    public void setTplPkid(Long tplPkid) {
        this.tplPkid = tplPkid;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public Map<String, DynamicObject> getTplFieldConfig() {
        return tplFieldConfig;
    }

    public void setTplFieldConfig(Map<String, DynamicObject> tplFieldConfig) {
        this.tplFieldConfig = tplFieldConfig;
    }

    public int getStartRowNum() {
        return startRowNum;
    }

    public void setStartRowNum(int startRowNum) {
        this.startRowNum = startRowNum;
    }
    /**
     * The job's request context; both JSON libraries skip it when writing this object out.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc;
    /**
     * Boxed Long, so it stays null until setFileSize is called.
     */
    private Long fileSize;

    private String filePath;
    //下载到服务器的文件路径

    private String fileLocalPath;
    private String fileType;

    private String fileName;
    /**
     * Starts as current until setTplType changes it.
     */
    private String tplType = "current";
    @JsonIgnore
    @JSONField(serialize = false)
    private List<HREntryImportPlugin> userPluginInstances;
    @JsonIgnore
    @JSONField(serialize = false)
    private ImportLog importLog;
    @JsonIgnore
    @JSONField(serialize = false)
    private AbstractTask task;
    //总行数
    private int totalRowCount;
    //当前解析的行数
    private int finishedRowCount;

    /**
     * Counted by addImportCount; it is kept apart from finishedRowCount, which addParserCount
     * advances.
     */
    private int finishedImportCount;

    //总的单据数量
    private int totalBillCount;
    //已完成的单据数量

    private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);

    /**
     * Both bill counters are AtomicInteger objects in volatile fields, so threads see the current
     * reference and count. setSuccessBillCount can replace this one, while finishedBillCount has
     * no setter and keeps its initial object.
     */
    private volatile AtomicInteger successBillCount = new AtomicInteger(0);

    private String taskid;

    /**
     * Like the other annotated handles, the thread reference is left out of serialized copies.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private volatile Thread mainTread;

    private List<KeyValue> captions;

    //模板相关
    private Long tplPkid;
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject tpl;
    @JsonIgnore
    @JSONField(serialize = false)
    private Map<String, DynamicObject> tplFieldConfig;

    //基础资料主属性名称

    Map<String,Map<String,Object>> bdFieldMainPropName;
    private Map<String,Object> extOption;
    private String appId;
    private String serviceAppId;
    private String setNullIdentify;
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;
    private String entryKey;
    private String entryName;
    private String sheetName;
    private String pageId;
    private String mainFormId;
    @JsonIgnore
    @JSONField(serialize = false)
    private List<String> effectSheetNames;

    private MainEntityType entityType;

    //分录下的唯一键字段
    private List<String> uniqueFields= new LinkedList<>();

    /**
     * Defaults to 5 when nothing sets it, whereas EntryExportStarter falls back to row 4 when
     * startRowNum is empty.
     */
    private int startRowNum = 5;

    private String defaultBaseinfoformat;
    private Map<String,Object> orgMap ;
    /**
     * Starts as an empty map rather than null, so lookups need no null check until a setter
     * replaces it. defaultBaseinfoformat and orgMap have no initial value and stay null until set.
     */
    private Map<String,String> f7formatCfg = Maps.newHashMapWithExpectedSize(6);
    @JsonIgnore
    @JSONField(serialize = false)
    private BaseDataContainer baseDataContainer;
    @JsonIgnore
    @JSONField(serialize = false)
    private  Map<String, IDataEntityProperty> entryAllFields;

    private List<String> ignoreValidateField;
    private String errorFileForErrorData;
    /**
     * Starts empty with an initial capacity of 16. getCustomParams returns this same instance, so
     * entries added through it land here.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>(16);

}
