/*
 * Mutable state of one entry export, shared by the export steps. It holds the request context,
 * task and entity identifiers, template choice and field config, form view, base-data format
 * settings, sheet choices, extension options and plugin instances. rc, tpl, formView, customParams
 * and userPluginInstances are excluded from both Jackson and fastjson serialization, so a
 * deserialized copy lacks them. Defaults: tplType "current", defaultBaseinfoformat "number_name",
 * and empty extOption, f7formatCfg, customParams and plugin list. Getters return the live objects,
 * so callers that mutate them change this context.
 */
package kd.hrmp.hies.entry.core.init;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hrmp.hies.entry.common.plugin.expt.HREntryExportPlugin;

/**
 * 分录excel导出的上下文信息
 */
public class EntryExportContext {

    private static final Log LOGGER = LogFactory.getLog(EntryExportContext.class);

    /**
     * 请求上下文
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private RequestContext rc;

    // 数据总量
    private int totalRow;
    // 导出文件名称
    private String downLoadFileName;
    // 当前导出分录sheet名称
    private String sheetName;
    // 当前导出分录标识
    private String entryKey;
    // 当前导出实体编码
    private String entityId;

    /**
     * Application identifiers for the export, set only through the setters below.
     */
    private String appId;
    private String serviceAppId;

    // 任务ID
    private String taskId;
    // 导出模板类型 当前/模板配置
    private String tplType = "current";

    // 模板主键
    private Long tplPkid;

    /**
     * The loaded template record is not serialized, unlike tplPkid, so the id remains available
     * for loading the template again.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private DynamicObject tpl;
    /**
     * Keyed by field key. In config mode, each row's "imptattr" is read by
     * getF7ExptBaseDataFormat.
     */
    private Map<String, DynamicObject> tplFieldConfig;

    // 基础资料字段主属性
    Map<String, Map<String, Object>> bdFieldMainPropName;

    /**
     * The form view is excluded from serialization along with rc and tpl.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private IFormView formView;

    // 导出基础资料格式，默认编码+名称
    private String defaultBaseinfoformat = "number_name";

    // 显示的基础资料sheet页
    private Set<String> displayBdSheets;

    // 扩展参数
    private Map<String, Object> extOption = new HashMap<>(16);

    /**
     * 基础资料字段对应的格式，没传取默认
     */
    private Map<String, String> f7formatCfg = Maps.newHashMapWithExpectedSize(6);
    /**
     * 页面参数
     */
    private Map<String, Object> pageParams;
    /**
     * 自定义参数
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>(16);

    /**
     * 导出的用户插件实例
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private List<HREntryExportPlugin> userPluginInstances = new LinkedList<>();

    /**
     * Starts as an empty LinkedList; the setter replaces the whole reference.
     */
    public List<HREntryExportPlugin> getUserPluginInstances() {
        return userPluginInstances;
    }

    public void setUserPluginInstances(List<HREntryExportPlugin> userPluginInstances) {
        this.userPluginInstances = userPluginInstances;
    }

    public RequestContext getRc() {
        return rc;
    }

    public void setRc(RequestContext rc) {
        this.rc = rc;
    }

    /**
     * Null until set, because the field has no initializer.
     */
    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }

    /**
     * Starts as an empty HashMap. The setter replaces the map, so entries put before the call are
     * lost.
     */
    public Map<String, Object> getExtOption() {
        return extOption;
    }

    public void setExtOption(Map<String, Object> extOption) {
        this.extOption = extOption;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getDownLoadFileName() {
        return downLoadFileName;
    }

    public void setDownLoadFileName(String downLoadFileName) {
        this.downLoadFileName = downLoadFileName;
    }

    /**
     * Null until set, unlike extOption and customParams.
     */
    public Map<String, Object> getPageParams() {
        return pageParams;
    }

    public void setPageParams(Map<String, Object> pageParams) {
        this.pageParams = pageParams;
    }

    /**
     * A ConcurrentHashMap, so it can be shared across threads, and it rejects null keys and
     * values.
     */
    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    public String getDefaultBaseinfoformat() {
        return defaultBaseinfoformat;
    }

    /**
     * Used by getF7ExptBaseDataFormat only outside config mode, when f7formatCfg has no entry for
     * the field.
     */
    public void setDefaultBaseinfoformat(String defaultBaseinfoformat) {
        this.defaultBaseinfoformat = defaultBaseinfoformat;
    }

    /**
     * Per-field format overrides keyed by field key, read before the default when the template
     * type is not config.
     */
    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }

    /**
     * Compared with TplTypeConstant.CONFIG. Any other value, including the default "current",
     * selects the non-template path.
     */
    public String getTplType() {
        return tplType;
    }

    public void setTplType(String tplType) {
        this.tplType = tplType;
    }

    public Long getTplPkid() {
        return tplPkid;
    }

    /**
     * Null when no template is chosen, since the field is a boxed Long.
     */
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

    /**
     * This field is package-private, so code in the same package can also read or replace it
     * without this accessor.
     */
    public Map<String, Map<String, Object>> getBdFieldMainPropName() {
        return bdFieldMainPropName;
    }

    public void setBdFieldMainPropName(Map<String, Map<String, Object>> bdFieldMainPropName) {
        this.bdFieldMainPropName = bdFieldMainPropName;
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
}
