/*
 * Helper routines for a template configuration form that hosts one embedded field-tree form per
 * entity inside the tab container objtabap. addTabPage builds a tab page holding a flex panel and
 * records it in the page cache, then showFormInContainer opens the hies_entrytplfieldconf form
 * inside that page and caches the generated child page id, so later calls can reach the child view
 * through getTabPageIdCache and parentView.getView. The refresh and lock methods walk the child's
 * treeentryentity rows to set must-input values and enabled state, and the updateParentEntry
 * overloads copy edited values back into the parent's tpltreeentryentity rows. Three page-cache
 * entries carry state between requests: tabPage and tabPageId hold JSON LinkedHashMaps keyed by
 * tab page key, and disableEntry holds serialized tree rows that were removed so they can be
 * restored later. The remaining helpers resolve display names and field numbers from dotted
 * property paths through entity metadata.
 */
package kd.hrmp.hies.entry.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.CustomTabPageId;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.hies.common.util.TemplateUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.TemplateConfConst;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 模板配置单据公共方法
 *      兼容哪个单据调用哪个，参数将使用通用化参数，不写具体单据相关参数
 *
 */
public class TemplateFormCommonUtil implements TemplateConfConst {

    /**
     * Appended to a tab page key to form both the key and the id of the flex panel nested in that
     * page; a tab page key "abc" gives a panel keyed "abcpanel".
     */
    private static final String KEY_PANEL_SUFFIX = "panel";

    /**
     * Returns the localized import prompt, looked up through ResManager by this class's resource
     * id in the hrmp-hies-entry project, with the literal passed as its default text.
     */
    public static String getResIfImportTip() {
        return ResManager.loadKDString("是否导入", HiesEntryRes.TemplateFormCommonUtil_0.resId(),
            "hrmp-hies-entry");
    }

    /**
     * Export counterpart of getResIfImportTip, using the next resource id in the same project.
     */
    public static String getResIfExportTip() {
        return ResManager.loadKDString("是否导出", HiesEntryRes.TemplateFormCommonUtil_1.resId(),
            "hrmp-hies-entry");
    }

    /**
     * 获取指定分录下的所有id
     */
    public static Set<String> getAllListIdSet(IDataModel dataModel, String listKey,
                                              String idPropertyName) {
        // The row count comes from the model while the values are read from the entry collection,
        // so both must describe the same entry; the set collapses duplicates, so two rows pointing
        // at the same object add one id.
        Set<String> idSet = new HashSet<>();
        int listRowCount = dataModel.getEntryRowCount(listKey);
        String id = null;
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(listKey);
        for (int index = 0; index < listRowCount; index++) {
            // Accepts three shapes of the id property: a string is used as is, a referenced data
            // object contributes its primary key as text, and a Long is converted to text, so a
            // Long 1001 adds "1001".
            final Object value = entryEntity.get(index).get(idPropertyName);
            if (value instanceof String) {
                id = (String) value;
            } else if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getPkValue().toString();
            } else if (value instanceof Long) {
                id = value.toString();
            }
            // Empty ids are not added.
            if (!StringUtils.isEmpty(id)) {
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * 新增tabpage时加载动态表单树
     */
    public static void addTabPage(IFormView formView, CustomTabPage tabPage, String number,
                                  boolean isImport, boolean isDownloadCond, Boolean isOpen, Boolean isClear,
                                  Boolean canEdit, Boolean baseCanEdit, String uniqueval, Map<String, LinkedHashMap<String, Object>> dataMap,
                                  OperationStatus operationStatus) {
        // objtabap is the tab container on the parent form; the new page is built from metadata, a
        // TabPageAp holding one FlexPanelAp, and its control is then added to the container.
        Container container = formView.getControl("objtabap");
        TabPageAp tabPageAp = new TabPageAp();
        // The tab page key serves as id and key of the page, then as the target container of the
        // embedded form and as the map key in both page caches, so it must be unique among open
        // pages.
        tabPageAp.setId(tabPage.getTabPageKey());
        tabPageAp.setKey(tabPage.getTabPageKey());
        tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
        flexPanelAp.setId(tabPage.getTabPageKey() + KEY_PANEL_SUFFIX);
        flexPanelAp.createControl();
        tabPageAp.getItems().add(flexPanelAp);
        container.addControls(Lists.newArrayList(tabPageAp.createControl()));
        // The container is redrawn before the child form is shown into the new page.
        formView.updateView("objtabap");
        // Custom parameters handed to the embedded form; the data map travels as a JSON string
        // rather than as a map, so the child has to parse it back.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
        customParams.put("entityId", number);
        customParams.put("isImport", isImport);
        customParams.put("isOpen", isOpen);
        customParams.put("isClear", isClear);
        customParams.put("canEdit", canEdit);
        customParams.put("baseCanEdit", baseCanEdit);
        customParams.put("isDownloadCond", isDownloadCond);
        customParams.put("mainentityuniqueval", uniqueval);
        customParams.put("datamap", JSON.toJSONString(dataMap));
        customParams.put("operationStatus", operationStatus);
        // The tab page is cached first; showFormInContainer then caches the generated page id
        // under the same key, and refreshTabPage and the other child-facing methods depend on that
        // second entry to find the child view.
        putTabPageToCache(formView, tabPage);
        showFormInContainer(formView, tabPage.getTabPageKey(), customParams);
    }

    /**
     * 根据子实体编码刷新tab页的界面
     * 先根据子实体编码定位到具体树页面
     * 刷新字段下树单据可修改字段
     *
     * @param parentView
     * @param tabPageKey
     * @param mustInputField
     * @param cancelUnique
     * @param isEnable
     */
    public static void refreshTabPage(IFormView parentView, String tabPageKey, String mustInputField, String cancelUnique, Boolean isEnable) {
        // Null when no form was opened under this key, in which case nothing below runs.
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String value = (String) parentModel.getValue("tmpltype");
        // The must-input rules further down apply only to import templates, where tmpltype equals
        // IMPT ignoring case.
        boolean isImport = "IMPT".equalsIgnoreCase(value);
        String importType = (String) parentModel.getValue("importtype");
        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
            boolean isUpdateType = OprCategory.isUpdate(importType);
            // Row changes are made between beginInit and endInit so the TemplateUtil setters write
            // in init mode, and the grid is redrawn once after the loop.
            childModel.beginInit();
            for (int row = 0; row < dynColl.size(); row++) {
                DynamicObject dyn = dynColl.get(row);
                String fieldNumber = (String) dyn.get("fieldnumber");
                String fieldName = dyn.getString("fieldname");
                // A row with a blank field name has its descriptive and attribute columns locked,
                // whatever the template type.
                if(StringUtils.isBlank(fieldName)){
                    childView.setEnable(Boolean.FALSE,row,"entitydescription","displayname","fieldimportdesc","imptattr","exptattr","issheet","sheetbdfieldnames");
                }

                // Only field rows of an import template take part in the unique-value handling;
                // with mustInputField "number,name", a row whose fieldnumber is name is made
                // mandatory.
                if (dyn.getBoolean("isfield") && isImport) {
                    // 字段是否为实体必填字段
                    if (isUniqueval(mustInputField, fieldNumber)) {
                        // 设置必填
                        TemplateUtil.setIsMustInputTrue(childModel, row);
                        // 更新类型子实体下唯一值字段不允许修改
                        if (isUpdateType) {
                            // In update imports a unique-value field must stay mandatory and
                            // imported, so both checkboxes are locked for that row.
                            childView.setEnable(Boolean.FALSE, row, "ismustinput", "isimport");
                        }
                    }
                    // 要取消的顾虑维度 取消必填、取消导入，恢复可编辑
                    if (isCancelUnique(cancelUnique, fieldNumber)) {
                        // This branch runs after the must-input one, so a field listed both in
                        // mustInputField and in cancelUnique ends up optional, not imported and
                        // editable.
                        TemplateUtil.setIsMustInputFalse(childModel, row);
                        TemplateUtil.setIsImportFalse(childModel, row);
                        childView.setEnable(Boolean.TRUE, row, "ismustinput", "isimport");
                    }
                }
            }
            // Re-derives enabled state and custom-field styling for every row using the
            // one-argument variant, which never rewrites must-input values.
            refreshChildEntryFieldDisplay(childView);
            childModel.endInit();
            childView.updateView("treeentryentity");
            // The child view's pending actions are sent through the parent view, which handles the
            // current request.
            parentView.sendFormAction(childView);
        }
    }

    /**
     * 更新类型和生效顾虑维度对字段下的树单据可修改字段进行处理
     *
     * @param parentView     母单据view
     * @param tabPageKey     树单据标识
     * @param checkUniqueVal 要选择的顾虑维度
     * @param cancelUniqueVal  要取消的顾虑维度
     */
    public static void refreshTabPage4UniqueVal(IFormView parentView, String tabPageKey, String checkUniqueVal,
                                             String cancelUniqueVal) {
        // Unlike refreshTabPage this also runs for export templates and only changes must-input
        // values and enablement; it never clears must-input or import flags.
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String importType = (String) parentModel.getValue("importtype");

        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
            boolean isUpdateType = OprCategory.isUpdate(importType);
            // Both lists must be non-null, since split is called on them; an empty string yields
            // one empty entry, which matches only a row whose fieldnumber is itself empty.
            List<String> checkFields = Arrays.stream(checkUniqueVal.split(",")).collect(Collectors.toList());
            List<String> cancelFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());
            childModel.beginInit();
            for (int row = 0; row < dynColl.size(); row++) {
                DynamicObject dyn = dynColl.get(row);
                String fieldNumber = (String) dyn.get("fieldnumber");
                String fieldName = dyn.getString("fieldname");
                if(StringUtils.isBlank(fieldName)){
                    childView.setEnable(Boolean.FALSE,row,"entitydescription","displayname","fieldimportdesc","imptattr","exptattr","issheet","sheetbdfieldnames");
                }
                if (dyn.getBoolean("isfield")) {
                    if (checkFields.contains(fieldNumber)) {
                        // 设置必填
                        TemplateUtil.setIsMustInputTrue(childModel, row);
                        // 更新类型子实体下唯一值字段不允许修改
                        if (isUpdateType) {
                            // Locked only in update imports; in other import types the field
                            // becomes mandatory but stays editable.
                            childView.setEnable(Boolean.FALSE, row, "ismustinput");
                        }
                    }
                    // Checked after the first list, so a field named in both lists ends up
                    // mandatory and editable.
                    if (cancelFields.contains(fieldNumber)) {
                        // 要取消的顾虑维度 必填项恢复可编辑
                        childView.setEnable(Boolean.TRUE, row, "ismustinput");
                    }
                }
            }
            refreshChildEntryFieldDisplay(childView);
            childModel.endInit();
            childView.updateView("treeentryentity");
            parentView.sendFormAction(childView);
        }
    }

    /**
     * 判断是否为实体最小唯一值
     *
     * @param mainentityuniqueval
     * @param fieldNumber
     * @return
     */
    private static boolean isUniqueval(String mainentityuniqueval, String fieldNumber) {
        // A blank list means no field is unique; otherwise the match is exact and case-sensitive
        // against the comma entries without trimming, so "a, b" does not match "b" because the
        // entry is " b".
        boolean isUniqueval = false;
        if (StringUtils.isNotBlank(mainentityuniqueval)) {
            String[] split = mainentityuniqueval.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(fieldNumber)){
                isUniqueval = true;
            }
        }
        return isUniqueval;
    }

    /**
     * 判断是否为实体需要取消的唯一值
     *
     * @param cancelUnique
     * @param fieldNumber
     * @return
     */
    private static boolean isCancelUnique(String cancelUnique, String fieldNumber) {
        // Same matching rules as isUniqueval, applied to the list of unique values being
        // cancelled.
        boolean isCancelUnique = false;
        if (StringUtils.isNotBlank(cancelUnique)) {
            String[] split = cancelUnique.split(",");
            List<String> uniquevalList = Arrays.asList(split);
            if (uniquevalList.contains(fieldNumber)) {
                isCancelUnique = true;
            }
        }
        return isCancelUnique;
    }

    /**
     * 加载动态表单
     * @param formView
     * @param containerKey
     * @param customParams
     */
    public static void showFormInContainer(IFormView formView, String containerKey,
                                           Map<String, Object> customParams) {
        // Every embedded page opens the same form id; only the custom parameters and the target
        // container differ between pages.
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("formId", "hies_entrytplfieldconf");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        // The caller's parameters are installed only when non-empty, and entryEntityKey is set
        // afterwards in either case, so it overrides any value of that name in customParams.
        if (!CollectionUtils.isEmpty(customParams)) {
            showParameter.setCustomParams(customParams);
        }
        // entrytype from the parent model tells the child which entity property table it serves;
        // getEntryEntityKey reads it back on the child side.
        showParameter.setCustomParam("entryEntityKey", formView.getModel().getValue("entrytype"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The container key is the tab page key, so the form renders inside the page addTabPage
        // just created.
        showParameter.getOpenStyle().setTargetKey(containerKey);
        formView.showForm(showParameter);
        // The page id is generated by the show parameter and cached under the container key;
        // getTabPageIdCache later resolves that key to the child view.
        putTabPageIdToCache(formView, new CustomTabPageId(containerKey, showParameter.getPageId()));
    }

    /**
     * 删除TabPage
     */
    public static void removeTabPage(IFormView view, String tabPageKey) {
        // Deletes the page control, drops its tabPage cache entry and then brings the main
        // entity's tab to the front.
        Tab tab = view.getControl("objtabap");
        tab.deleteControls(tabPageKey);
        removeTabPageCache(view, tabPageKey);
        activeMainEntityTabPage(view);
    }

    /**
     * 删除TabPage和实体基础页面
     */
    public static void removeTabPageAndEntry(IFormView view, String tabPageKey) {
        // 删除tab页
        Tab tab = view.getControl("objtabap");
        tab.deleteControls(tabPageKey);
        removeTabPageCache(view, tabPageKey);
        activeMainEntityTabPage(view);
        //删除表格选中的实体数据
        IDataModel model = view.getModel();
        // Rows are visited from last to first so that deleting one does not shift the indexes
        // still to be visited; every row whose childentity equals the tab page key is removed.
        int rows = model.getEntryRowCount("tpltreeentryentity");
        for (int i = rows - 1; i >= 0; i--) {
            // childentity must be set on every row, because toString is called on it.
            String id = model.getValue("childentity", i).toString();
            if (id.equals(tabPageKey)) {
                model.deleteEntryRow("tpltreeentryentity", i);
            }
        }

    }

    /**
     * 删除所有TabPage
     */
    public static void removeAllTabPage(IFormView formView) {
        IDataModel model = formView.getModel();
        // The cached map is deserialized once, so the loop iterates its own copy while
        // removeTabPage rewrites the cached string; there is no concurrent modification of the map
        // being walked.
        LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            removeTabPage(formView, key);
        }
        // Both the tree entries and the entity relations are cleared in init mode; only
        // entityrelation is redrawn here.
        model.beginInit();
        model.deleteEntryData("tpltreeentryentity");
        model.deleteEntryData("entityrelation");
        formView.updateView("entityrelation");
        model.endInit();
    }

    /**
     * 删除所有TabPage，不包括实体表格
     */
    public static void removeAllTabPageExEntity(IFormView formView) {
        // Same page loop as removeAllTabPage but leaves the model's entity entries untouched.
        LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            removeTabPage(formView, key);
        }
    }

    /**
     * 删除实体TabPage
     *
     * @param formView 单据视图
     */
    public static void removeTabPage(IFormView formView) {
        // Same effect as removeAllTabPageExEntity: every cached tab page is removed and the model
        // is not changed.
        LinkedHashMap<String, CustomTabPage> tabPageCache = getTabPageCache(formView);
        for (Map.Entry<String, CustomTabPage> customTabPageEntry : tabPageCache.entrySet()) {
            String key = customTabPageEntry.getKey();
            removeTabPage(formView, key);
        }
    }

    /**
     * 获取实体列表
     *
     * @param formView
     * @return
     */
    public static LinkedHashMap<String, String> getAllEntity(IFormView formView) {
        // Holds only the selected main entity, keyed by its id and number joined with a colon, so
        // id 100 and number x_emp give key "100:x_emp" mapped to the entity name; empty when no
        // entity is chosen.
        LinkedHashMap<String, String> objectMap = new LinkedHashMap<>(16);
        // 先把主实体放进去
        DynamicObject mainDyObj = (DynamicObject) formView.getModel().getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            objectMap.put(mainDyObj.getString("id") + ":" + mainDyObj.getString("number"),
                    mainDyObj.getString("name"));
        }
        return objectMap;
    }

    /**
     * Read-modify-write of the tabPage cache entry; the whole map round-trips through JSON on each
     * call, and TypeReference keeps CustomTabPage values and insertion order.
     */
    public static void putTabPageToCache(IFormView formView, CustomTabPage tabPage) {
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        // A blank entry starts a new map; putting a key that already exists replaces its value
        // without moving its position in the LinkedHashMap.
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
            tabPageMap.put(tabPage.getTabPageKey(), tabPage);
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
            });
            tabPageMap.put(tabPage.getTabPageKey(), tabPage);
        }
        formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
    }

    /**
     * Same read-modify-write for the tabPageId entry; opening a form again under the same key
     * overwrites the stored page id.
     */
    public static void putTabPageIdToCache(IFormView formView, CustomTabPageId tabPageId) {
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
            tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
            });
            tabPageMap.put(tabPageId.getTabPageKey(), tabPageId);
        }
        formView.getPageCache().put("tabPageId", JSON.toJSONString(tabPageMap));
    }

    /**
     * Returns a fresh empty map when nothing is cached; the result is a deserialized copy, so
     * changes to it are not written back to the page cache.
     */
    public static LinkedHashMap<String, CustomTabPage> getTabPageCache(IFormView formView) {
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
            });
        }
        return tabPageMap;
    }

    /**
     * Page-id counterpart of getTabPageCache, with the same empty-map behaviour and copy
     * semantics.
     */
    public static LinkedHashMap<String, CustomTabPageId> getTabPageIdCache(IFormView formView) {
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
            });
        }
        return tabPageMap;
    }

    /**
     * Returns null when the entry is blank or holds no value for the key; callers test the result
     * with ObjectUtils before using it.
     */
    public static CustomTabPageId getTabPageIdCache(IFormView formView, String tabPageIdKey) {
        String cacheTabPage = formView.getPageCache().get("tabPageId");
        LinkedHashMap<String, CustomTabPageId> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPageId>>() {
            });
        }
        return tabPageMap.get(tabPageIdKey);
    }

    /**
     * Writes the map back even when the entry was blank, which stores an empty JSON object;
     * removing a key that is not present changes nothing.
     */
    public static void removeTabPageCache(IFormView formView, String tabPageKey) {
        String cacheTabPage = formView.getPageCache().get("tabPage");
        LinkedHashMap<String, CustomTabPage> tabPageMap;
        if (StringUtils.isBlank(cacheTabPage)) {
            tabPageMap = new LinkedHashMap<>();
        } else {
            tabPageMap = JSON.parseObject(cacheTabPage, new TypeReference<LinkedHashMap<String, CustomTabPage>>() {
            });
            tabPageMap.remove(tabPageKey);
        }
        formView.getPageCache().put("tabPage", JSON.toJSONString(tabPageMap));
    }

    /**
     * Brings the page with the given key to the front of the objtabap tab.
     */
    public static void activeTabPage(IFormView formView, String tabPageKey) {
        Tab tab = formView.getControl("objtabap");
        tab.activeTab(tabPageKey);
    }

    /**
     * The main entity's tab is keyed by its primary key as text; nothing happens when no entity is
     * selected.
     */
    public static void activeMainEntityTabPage(IFormView formView) {
        Tab tab = formView.getControl("objtabap");
        IDataModel model = formView.getModel();
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            tab.activeTab(mainDyObj.getPkValue().toString());
        }
    }

    /**
     * Returns the comma list of unique-value fields for the entity, or empty text when the entity
     * is not the selected main entity, since getAllEntityUnique holds only that one.
     */
    public static String getEntityMustInputField(IDataModel model, String entityNumber) {
        Map<String, Map<String, Object>> uniqueMap = getAllEntityUnique(model);
        Map<String, Object> uniqueDataMap = uniqueMap.get(entityNumber);
        return ObjectUtils.isEmpty(uniqueDataMap) ? "" : (String)uniqueDataMap.get("uniqueVal");
    }

    /**
     * Builds a comma list of the given child entity's fields whose name contains an asterisk, each
     * followed by a comma: fields a named "Code*" and b named "Name*" give "a,b,"; String.split
     * drops the trailing empty entry, so isUniqueval reads it as two fields.
     */
    public static String getEntityMetaMustInputField(IDataModel model, String entityNumber){
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        StringBuilder sb = new StringBuilder();
        for(DynamicObject dyn : dynColl){
            String fieldNumber = (String) dyn.get("fieldnumber");
            String fieldName = dyn.getString("fieldname");
            String childEntityNumber = (String) dyn.get("childentity");
            if(HRStringUtils.equals(childEntityNumber,entityNumber)){
                // Rows with a blank field number or field name never count, even when marked.
                boolean isMustInput = StringUtils.isNotBlank(fieldNumber) && StringUtils.isNotBlank(fieldName) && fieldName.contains("*");
                if(isMustInput){
                    sb.append(fieldNumber).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取所有实体列表
     */
    public static Map<String, Map<String, Object>> getAllEntityUnique(IDataModel model) {
        // Keyed by the main entity number; each value holds uniqueVal, taken from
        // mainentityuniqueval with blank turned into empty text, and an empty cancelUnique list.
        // The map is empty when no entity is chosen.
        Map<String, Map<String, Object>> uniqueMap = new LinkedHashMap<>(16);
        // 先把主实体放进去
        DynamicObject mainDyObj = (DynamicObject) model.getValue("entity");
        if (Objects.nonNull(mainDyObj)) {
            String entityNumber = mainDyObj.getString("number");
            Map<String,Object> data=new HashMap<>(2);
            String entityUnique = (String)model.getValue("mainentityuniqueval");
            data.put("uniqueVal",StringUtils.isBlank(entityUnique)?"":entityUnique);
            data.put("cancelUnique",new ArrayList<>());
            uniqueMap.put(entityNumber, data);
        }
        return uniqueMap;
    }

    /**
     * Copies one property of a child tree row into the matching parent row, matching on the pair
     * childentity and fieldnumber taken from the child row; only the first match is updated.
     */
    public static void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object newValue) {
        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        String fieldNumber = rowEntity.getString("fieldnumber");
        String entityId = rowEntity.getString("childentity");

        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dynamicObject = collection.get(rowNum);

            // Both keys of the child row must be non-null, since equals is called on them.
            boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));

            if (isEntityId && isFieldNumber) {
                Object obj = dynamicObject.get(propertyName);
                // The set happens in init mode on the parent model, and afterwards only the
                // affected parent row is redrawn.
                parentDataModel.beginInit();

                // Multilingual properties are copied as the child row's locale string so every
                // language carries over; newValue is not used in that case.
                if (obj instanceof OrmLocaleValue) {
                    ILocaleString localeString = rowEntity.getLocaleString(propertyName);
                    dynamicObject.set(propertyName, localeString);
                } else {
                    dynamicObject.set(propertyName, newValue);
                }

                parentDataModel.endInit();

                parentView.updateView("tpltreeentryentity", rowNum);
                // The parent's actions are sent through the child view, which handles the current
                // request; break stops at the first matching row.
                view.sendFormAction(parentView);
                break;
            }
        }
    }

    /**
     *
     * @param parentView 模板配置页面
     * @param tabPageKey 实体树页面
     * @param newAddUniqueVal 新增唯一值
     */
    public static void updateParentEntry4UniqueVal(IFormView parentView, String tabPageKey, String newAddUniqueVal) {
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        IDataModel parentModel = parentView.getModel();
        String value = (String) parentModel.getValue("tmpltype");
        // Only import templates sync must-input flags to the parent; export templates return at
        // once.
        boolean isImport = "IMPT".equalsIgnoreCase(value);
        if(!isImport){
            return;
        }
        // Maps each field number shown in the child tree to its current ismustinput; when two
        // field rows share a number, the later row's flag wins.
        Map<String,Boolean> curTplShowFieldMap = new HashMap<>(16);

        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView childView = parentView.getView(customTabPageId.getTabPageId());
            IDataModel childModel = childView.getModel();
            DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
            for (int row = 0; row < dynColl.size(); row++) {
                DynamicObject dyn = dynColl.get(row);
                if (dyn.getBoolean("isfield")) {
                    curTplShowFieldMap.put(dyn.getString("fieldnumber"), dyn.getBoolean("ismustinput"));
                }
            }
        }
        // Empty when the child form is missing or has no field rows, in which case the parent is
        // left alone.
        if(CollectionUtils.isEmpty(curTplShowFieldMap)){
            return;
        }
        Set<String> curTplShowFields = curTplShowFieldMap.keySet();

        DynamicObjectCollection collection = parentModel.getEntryEntity("tpltreeentryentity");
        parentModel.beginInit();
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dynamicObject = collection.get(rowNum);
            String fieldNumber = dynamicObject.getString("fieldnumber");
            // Matching here is by fieldnumber only, without comparing childentity.
            if(curTplShowFields.contains(fieldNumber)){
                dynamicObject.set("ismustinput",curTplShowFieldMap.get(fieldNumber));
            }
        }
        parentModel.endInit();
        parentView.updateView("tpltreeentryentity");
    }

    /**
     * 根据子页面标识对树单据的可修改字段锁定
     *  更新类型下更新顾虑中的唯一值标识设置为不可修改
     * @param parentView 模板配置页面
     * @param tabPageKey 实体树页面
     * @param mustInputField 必填字段
     */
    public static void lockShowField4UniqueVal(IFormView parentView, String tabPageKey, String mustInputField) {
        // Each guard returns early: no child form, no tree rows, or an import type that is not an
        // update type.
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, tabPageKey);
        if (ObjectUtils.isEmpty(customTabPageId)) {
            return;
        }
        IFormView childView = parentView.getView(customTabPageId.getTabPageId());
        IDataModel childModel = childView.getModel();
        DynamicObjectCollection dynColl = childModel.getEntryEntity("treeentryentity");
        if(ObjectUtils.isEmpty(dynColl)){
            return;
        }
        String importType = (String) parentView.getModel().getValue("importtype");
        boolean isUpdateType = OprCategory.isUpdate(importType);
        if(!isUpdateType){
            return;
        }
        // mustInputField must be non-null, as split is called on it.
        List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(checkFields)){
            return;
        }
        for(int rowNum = 0; rowNum < dynColl.size(); rowNum++){
            DynamicObject dyn = dynColl.get(rowNum);
            String fieldNumber = (String) dyn.get("fieldnumber");
            if(checkFields.contains(fieldNumber)){
                // Only the enabled state of ismustinput changes; values stay as they are.
                childView.setEnable(Boolean.FALSE,rowNum,"ismustinput");
            }
        }
        // Pushes the child's enablement changes to the client through the parent view.
        parentView.sendFormAction(childView);
    }

    /**
     * Applies a tree checkbox change to the tree entry grid: the matching row's ischecked and
     * isimport take newValue and the parent rows follow, then checking re-creates the row from the
     * disableEntry cache and unchecking removes it.
     */
    public static void updateEntryField(Set<TreeNode> checkedNode, TreeNode treeNode, IFormView view, String entityId, String fieldNumber, Boolean newValue) {
        IDataModel model = view.getModel();
        String tmpltype = (String) view.getParentView().getModel().getValue("tmpltype");
        DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();

        int i = 0;
        int targetIndex = 0;

        // Finds the first row whose childentity and fieldnumber both match, counting skipped rows
        // to know its index.
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (!isEntityId || !isFieldNumber) {
                i++;
                continue;
            }
            targetIndex = i;

            dynamicObject.set("ischecked", newValue);
            dynamicObject.set("isimport", newValue);

            updateParentEntry(view, entityId, fieldNumber, "ischecked", newValue);
            updateParentEntry(view, entityId, fieldNumber, "isimport", newValue);

            break;
        }

        // newValue must be non-null, as it is unboxed here.
        if (newValue) {
            // A node already present in checkedNode ends the method before the final grid refresh.
            for (TreeNode node : checkedNode) {
                if (Objects.nonNull(node) && node.getId().equals(treeNode.getId())) {
                    return;
                }
            }
            // The row is rebuilt from the disableEntry cache under the tree node id; its parent
            // row is added first so the new row has a node to hang under, and the updated checked
            // set is stored in the page cache.
            DynamicObject dynamicObject = getEntryFromCache(view, treeNode.getId());
            createParentNode(view,dynamicObject);
            createNode(view,dynamicObject);
            checkedNode.add(treeNode);
            EntityTreeServiceHelper.putCheckedNodeToCache(view, checkedNode);

            // Re-syncs the parent rows after the row is re-created; newValue is true on this
            // branch, so the values match the earlier calls.
            updateParentEntry(view, entityId, fieldNumber, "ischecked", true);
            updateParentEntry(view, entityId, fieldNumber, "isimport", true);
        } else {
            // Unchecking removes the matched row only when its index is above 0; row 0 is never
            // deleted here.
            if (targetIndex != 0) {
                // The tree node id is passed both as node id and as cache key, so the removed row
                // is cached under the same key getEntryFromCache reads when it is checked again.
                unchecked(checkedNode, treeNode.getId(), view, treeNode.getId(), targetIndex);
            }
        }

        // Refreshes the model's entry cache from the current collection and then redraws the grid.
        view.getModel().updateEntryCache(model.getEntryEntity("treeentryentity"));
        view.updateView("treeentryentity");
    }

    /**
     * Adds a tree row from a template row; the template values are captured before the row is
     * created and copied onto it afterwards, with isimport and ischecked forced to true.
     */
    private static void createNode(IFormView view, DynamicObject dynamicObject) {
        String fieldNumber = dynamicObject.getString("fieldnumber");
        Object entitydescription = dynamicObject.get("entitydescription");
        Object displayname = dynamicObject.get("displayname");
        Object defvalprop = dynamicObject.get("defvalprop");
        Object defvalname = dynamicObject.get("defvalname");
        Object isimport = true;
        Object ismustinput = dynamicObject.get("ismustinput");
        Object ischecked = true;
        Object isfield = dynamicObject.get("isfield");
        Object isdownloadcond = dynamicObject.get("isdownloadcond");
        Object imptAttr = dynamicObject.get("imptattr");
        Object exptAttr = dynamicObject.get("exptattr");
        Object iscondgetdata = dynamicObject.get("iscondgetdata");
        Object fieldimportdesc = dynamicObject.get("fieldimportdesc");
        boolean isCusField = dynamicObject.getBoolean("iscusfield");

        int newEntryRow;
        // Rows with a blank field number, the entity-level nodes, use the overload with an extra
        // int argument of 1; field rows use the two-argument form.
        if (StringUtils.isBlank(fieldNumber)) {
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity", 1, dynamicObject);
        } else {
            newEntryRow = view.getModel().createNewEntryRow("treeentryentity", dynamicObject);
        }
        // The index returned by createNewEntryRow is used to fetch the created row and overwrite
        // its columns.
        DynamicObject newObject = view.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
        newObject.set("entitydescription", entitydescription);
        newObject.set("displayname", displayname);
        newObject.set("defvalprop", defvalprop);
        newObject.set("defvalname", defvalname);
        newObject.set("isimport", isimport);
        newObject.set("ischecked", ischecked);
        newObject.set("isfield", isfield);
        newObject.set("ismustinput", ismustinput);
        newObject.set("isdownloadcond", isdownloadcond);
        newObject.set("iscondgetdata", iscondgetdata);
        newObject.set("fieldimportdesc", fieldimportdesc);
        newObject.set("iscusfield", isCusField);
        newObject.set("imptattr", imptAttr);
        newObject.set("exptattr", exptAttr);
    }

    /**
     * 动态树添加实体自动加上父节点
     * @param view
     * @param dynamicObject
     */
    private static void createParentNode(IFormView view,DynamicObject dynamicObject){
        // When the grid is empty, the root row cached under key "0" is restored first and the grid
        // is expanded.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        if(CollectionUtils.isEmpty(entryEntity)){
            DynamicObject rootEntry = getEntryFromCache(view, "0");
            createNode(view, rootEntry);
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }
        // If no row has the node's pid as its id, the parent is restored from the cache by that
        // pid; only one level is added, so the parent's own parent must already be in the grid.
        if (Objects.isNull(getParentNode(view,dynamicObject))){
            Long pid = dynamicObject.getLong("pid");
            DynamicObject entryFromCache = getEntryFromCache(view, String.valueOf(pid));
            createNode(view,entryFromCache);
            TreeEntryGrid entryGrid = view.getControl("treeentryentity");
            entryGrid.setCollapse(false);
        }
    }

    /**
     * 获取父实体
     * @param view
     * @param dynamicObject
     * @return
     */
    private static DynamicObject getParentNode(IFormView view,DynamicObject dynamicObject){
        // Linear scan over the grid; the last row whose id equals pid wins, and null means the
        // parent is not present.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        DynamicObject parentObj = null;
        long pid = dynamicObject.getLong("pid");
        for(DynamicObject dyn : entryEntity){
            long id = dyn.getLong("id");
            if(pid == id){
                parentObj =dyn;
            }
        }
        return parentObj;
    }

    private static void refreshEdit(IFormView view, int targetIndex, boolean newValue, boolean isCusField, String tmpltype) {
    }

    /**
     * Re-enables attribute columns of one row for imported rows only; the caller has already
     * locked imptattr, exptattr, issheet and sheetbdfieldnames for every row.
     */
    private static void dealBDDisplay(IFormView fieldView, boolean isimport, int row, boolean isImportTpl,String isSheet) {
        IDataModel model = fieldView.getModel();
        if (isimport) {
            String fieldnumber = (String) model.getValue("fieldnumber", row);
            // The entity number comes from row 0's childentity, so the grid must have at least one
            // row.
            String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");

            if(isImportTpl){
                // 导入
                Map<String, Map<String,Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
                Map<String ,Object> formatConfig = importF7BdFormatConfig.get(fieldnumber);
                if(formatConfig != null){
                    fieldView.setEnable(Boolean.TRUE, row, "issheet");
                    if("1".equals(isSheet)){
                        fieldView.setEnable(Boolean.TRUE, row, "sheetbdfieldnames");
                    }
                    if (formatConfig.get("canEdit") == Boolean.TRUE) {
                        fieldView.setEnable(Boolean.TRUE, row, "imptattr");
                    } else {
                        fieldView.setEnable(Boolean.FALSE, row, "imptattr");
                    }
                }

            }else {
                // For exports, exptattr becomes editable only when the config has a non-empty val
                // and more than one referenced property is offered; a single choice leaves it
                // locked.
                Map<String,Map<String,Object>> exportF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
                List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityNumber, fieldnumber, fieldView.getParentView());
                Map<String ,Object> formatConfig = exportF7BdFormatConfig.get(fieldnumber);
                if(formatConfig != null && !ObjectUtils.isEmpty(formatConfig.get("val"))){
                    if(!CollectionUtils.isEmpty(refProps) && refProps.size()>1){
                        fieldView.setEnable(Boolean.TRUE, row, "exptattr");
                    }else {
                        fieldView.setEnable(Boolean.FALSE, row, "exptattr");
                    }
                }
            }
        }
    }

    /**
     * Picks the attribute column and its temp twin by template type, imptattr and imptattrtemp for
     * IMPT and the export pair otherwise, and refills them for imported rows; other rows are left
     * as they are.
     */
    private static void changeImportBtn(IFormView view, boolean val, int row, String tmpltype,String oldVal,String isSheet) {
        String type = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattr" : "exptattr";
        String typeTemp = "IMPT".equalsIgnoreCase(tmpltype) ? "imptattrtemp" : "exptattrtemp";
        IDataModel model = view.getModel();
        if (val) {
            String fieldnumber = (String) model.getValue("fieldnumber", row);
            // The entity number comes from row 0's childentity, so the grid must not be empty.
            String entityNumber = (String) model.getEntryRowEntity("treeentryentity", 0).get("childentity");
            if ("IMPT".equalsIgnoreCase(tmpltype)) {
                // 导入
                Map<String,Map<String,Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(entityNumber);
                updateImptExptAttr(view, type, typeTemp, row, importF7BdFormatConfig, fieldnumber,oldVal,isSheet);
            } else {
                // 导出
                Map<String,Map<String,Object>> exportF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getExportF7BdFormatConfig(entityNumber);
                updateExptExptAttr(view, entityNumber, type, typeTemp, row, exportF7BdFormatConfig, fieldnumber);
            }
        }
    }

    /**
     * Fills the import attribute of one row from the format config and mirrors it to the parent;
     * fields without a config are left untouched.
     */
    private static void updateImptExptAttr(IFormView view, String type, String typeTemp, int row,
                                           Map<String,Map<String,Object>> f7BdFormatConfig, String fieldnumber,String oldVal,String isSheet) {
        IDataModel model = view.getModel();
        Map<String ,Object> formatConfig = f7BdFormatConfig.get(fieldnumber);
        if(formatConfig!=null){
            String newVal = (String)formatConfig.get("val");
            // A stored value wins over the configured default, so oldVal "a" beats config val "b";
            // issheet becomes "0" when empty.
            String val = StringUtils.isNotEmpty(oldVal) ? oldVal : newVal;
            String newIsSheet = StringUtils.isNotEmpty(isSheet) ? isSheet : "0";
            model.setValue(type, val, row);
            model.setValue("issheet",newIsSheet,row);
            if("1".equals(newIsSheet)){
                view.setEnable(Boolean.TRUE, row, "sheetbdfieldnames");
            }
            // The row is redrawn after its values are set; imptattr is then enabled only when
            // canEdit is Boolean.TRUE.
            view.updateView("treeentryentity", row);
            if (formatConfig.get("canEdit") == Boolean.TRUE) {
                view.setEnable(Boolean.TRUE, row, type);
            } else {
                view.setEnable(Boolean.FALSE, row, type);
            }
            // The chosen value is written back to the matching parent row, and issheet is enabled
            // for every configured field.
            updateParentEntry(view, row, type, val);
            view.setEnable(Boolean.TRUE, row, "issheet");
        }
    }

    /**
     * Fills the export attribute of one row, showing display names in the visible column and
     * keeping raw codes in the temp column, then mirrors the codes to the parent.
     */
    private static void updateExptExptAttr(IFormView view, String entityId, String type, String typeTemp, int row,
                                           Map<String,Map<String,Object>> f7BdFormatConfig, String fieldnumber) {
        IDataModel model = view.getModel();
        IDataModel parentModel = view.getParentView().getModel();
        // The current exptattr for this entity and field is read from the parent rows; the first
        // match wins and it stays empty when none matches.
        DynamicObjectCollection entryEntity = parentModel.getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        String exptAttr = "";
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            String entityNumber = next.getString("childentity");
            String field = next.getString("fieldnumber");
            if (HRStringUtils.equals(entityNumber, entityId) && HRStringUtils.equals(field, fieldnumber)) {
                exptAttr = next.getString("exptattr");
                break;
            }
        }
        List<ComboItem> refProps = TemplateExportAttrUtil.getRefProps(entityId, fieldnumber, view.getParentView());
        Map<String, Object> formatConfig = f7BdFormatConfig.get(fieldnumber);
        if (formatConfig != null && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(formatConfig.get("val"))) {
            String newVal = (String)formatConfig.get("val");
            // The parent's value wins over the configured default; val "a,b" is split into codes
            // for display-name lookup, while "a,b" itself goes to exptattrtemp.
            String val = StringUtils.isNotEmpty(exptAttr) ? exptAttr : newVal;
            List<String> lists = Arrays.asList(StringUtils.split(val, ","));
            String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityId, view, lists, row);
            model.setValue(type, displayName, row);
            model.setValue(typeTemp, val, row);
            view.updateView("treeentryentity", row);
            if(kd.bos.util.CollectionUtils.isNotEmpty(refProps) && refProps.size()>1){
                view.setEnable(Boolean.TRUE, row, type);
            }else {
                view.setEnable(Boolean.FALSE, row, type);
            }
            // The raw code list, not the display text, is written back to the parent row.
            updateParentEntry(view, row, type, val);
        }
    }

    /**
     * Caches the row at targetIndex under the given key before deleting it, so a later check can
     * restore it, then drops every node with nodeId from the checked set.
     */
    private static void unchecked(Set<TreeNode> checkedNode, String nodeId, IFormView view, String fieldNumber, int targetIndex) {
        cacheDisableEntry(view, fieldNumber, targetIndex);
        view.getModel().deleteEntryRow("treeentryentity", targetIndex);
        checkedNode.removeIf(e -> Objects.nonNull(e) && e.getId().equals(nodeId));
    }

    /**
     * Rebuilds a removed tree row from the disableEntry cache using the tree entry's dynamic type
     * and returns the first deserialized object.
     */
    private static DynamicObject getEntryFromCache(IFormView view, String fieldNumber) {
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        Object[] cacheObject = DynamicObjectSerializeUtil.deserialize(disableEntryMap.get(fieldNumber), dynamicObjectType);
        return (DynamicObject) cacheObject[0];
    }

    private static void cacheDisableEntry(IFormView view, int index, int targetIndex) {
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<Integer, String> disableEntryMap = null;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObjectType);
        disableEntryMap.put(index, objectSerialization);
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    /**
     * Serializes the row at targetIndex with the tree entry type and stores it in disableEntry
     * under the key, replacing any earlier row for that key and keeping all other entries.
     */
    public static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
        String jsonStr = view.getPageCache().get("disableEntry");
        Map<String, String> disableEntryMap;
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObjectType);
        disableEntryMap.put(fieldNumber, objectSerialization);
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    /**
     * Finds the parent row by childentity and then fieldnumber, sets the property in init mode,
     * redraws only that row and returns at the first match; with no match the parent is unchanged.
     */
    public static void updateParentEntry(IFormView view, String entityNumber, String fieldNumber, String propertyName, Object newValue) {
        IFormView parentView = view.getParentView();
        IDataModel parentDataModel = parentView.getModel();
        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dynamicObject = collection.get(rowNum);

            boolean isEntityId = entityNumber.equals(dynamicObject.getString("childentity"));
            if (isEntityId) {
                boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
                if (isFieldNumber) {
                    parentDataModel.beginInit();
                    dynamicObject.set(propertyName, newValue);
                    parentDataModel.endInit();
                    parentView.updateView("tpltreeentryentity", rowNum);
                    view.sendFormAction(parentView);
                    return;
                }
            }
        }
    }

    /**
     * 刷新字段显示
     * @param fieldView
     * @param isRowUpd
     */
    public static void refreshChildEntryFieldDisplay(IFormView fieldView, boolean isRowUpd) {
        // Nothing to style when the tree has no rows.
        IDataModel fieldModel = fieldView.getModel();
        DynamicObjectCollection dynColl = fieldModel.getEntryEntity("treeentryentity");

        if (CollectionUtils.isEmpty(dynColl)) {
            return;
        }
        String tmpltype = (String) fieldView.getParentView().getModel().getValue("tmpltype");
        boolean isImportTpl = "IMPT".equals(tmpltype);

        AbstractGrid entryGrid = fieldView.getControl("treeentryentity");
        // One style template is reused; each custom-field row gets its own clone carrying its row
        // number, and the growing list is applied to the grid again on each such row.
        List<CellStyle> csList = new ArrayList<>(8);
        CellStyle cs = new CellStyle();
        cs.setForeColor("#1BA854");
        cs.setFieldKey("tplentityname");

        for (int rowNum = 0; rowNum < dynColl.size(); rowNum++) {
            DynamicObject dy = dynColl.get(rowNum);
            String fieldName = dy.getString("fieldname");
            String imptAttr = dy.getString("imptattr");
            String isSheet = dy.getString("issheet");
            boolean isCusField = dy.getBoolean("iscusfield");
            boolean isfield = dy.getBoolean("isfield");
            // Every row starts with its attribute columns locked; changeImportBtn then refills the
            // attribute values and re-enables them for imported rows.
            fieldView.setEnable(Boolean.FALSE, rowNum, "imptattr","exptattr","issheet","sheetbdfieldnames");
            boolean isimport = dy.getBoolean("isimport");
            // 处理值字段名称称分录可导入可以导出
            // 是否导入导出勾选框  --联动--  是否控制不可修改  根据业务类型
            changeImportBtn(fieldView, isimport, rowNum, tmpltype, imptAttr,isSheet);
            // 是否树内自定义字段，树内自定义字段的实体明细和控制字段权限字段不可修改
            if (!isfield && !isCusField) {
                // Rows that are neither fields nor custom fields are structural nodes, so their
                // text columns are locked and the delete operation is hidden for them.
                fieldView.setEnable(Boolean.FALSE, rowNum, "entitydescription", "displayname", "fieldimportdesc",
                        "imptattr", "exptattr");
                entryGrid.hideOperateItems("operationcolumnap", rowNum, Lists.newArrayList("delete"));
                // 若为虚拟字段 刷新时 设置必填为true（存在：新增最小维度后，刷新子界面 此时 虚拟必填字段的必填项应设置为true）
                if(isRowUpd){
                    // Written in init mode so forcing the structural row mandatory is not treated
                    // as a user edit.
                    fieldModel.beginInit();
                    fieldModel.setValue("ismustinput", true, rowNum);
                    fieldModel.endInit();
                }

            }
            // 树内自定义字段的字段标识、字段名称、导出控制字段模板字段权限不可修改
            if(isCusField){
                fieldView.setEnable(Boolean.FALSE, rowNum, "displayname", "issheet","sheetbdfieldnames", "imptattr", "exptattr");
                /*
                 序列化vo用于赋新值，每次赋值需对vo重新赋值，而cs而是一样的，而cs是通过引用方式传递，会导致cs的行号被最后一个自定义字段覆盖，导致禁用颜色无法正常生效
                 应克隆一个cs到cslist中
                 */
                CellStyle csClone  = org.apache.commons.lang3.SerializationUtils.clone(cs);
                csClone.setRow(rowNum);
                csList.add(csClone);
                entryGrid.setCellStyle(csList);
            }else {
                // For ordinary rows displayname and fieldimportdesc are editable exactly when the
                // row is a field.
                fieldView.setEnable(isfield, rowNum, "displayname", "fieldimportdesc");
            }

            // Only custom fields may change their field number and name.
            fieldView.setEnable(isCusField, rowNum, "fieldnumber", "fieldname");

            // Finally passes an optional row's state up to its parent row and to row 0.
            setChildEntryRootInput(fieldView, dynColl, dy,isRowUpd);
        }
    }


    /**
     * 刷新字段显示
     * @param fieldView
     */
    public static void refreshChildEntryFieldDisplay(IFormView fieldView) {
        // Same pass as the two-argument version, except that dealBDDisplay only toggles enablement
        // without rewriting attribute values, must-input is never forced, and no upward
        // propagation runs.
        IDataModel fieldModel = fieldView.getModel();
        DynamicObjectCollection dynColl = fieldModel.getEntryEntity("treeentryentity");

        if (CollectionUtils.isEmpty(dynColl)) {
            return;
        }
        String tmpltype = (String) fieldView.getParentView().getModel().getValue("tmpltype");
        boolean isImportTpl = "IMPT".equals(tmpltype);

        AbstractGrid entryGrid = fieldView.getControl("treeentryentity");
        List<CellStyle> csList = new ArrayList<>(8);
        CellStyle cs = new CellStyle();
        cs.setForeColor("#1BA854");
        cs.setFieldKey("tplentityname");

        for (int rowNum = 0; rowNum < dynColl.size(); rowNum++) {
            DynamicObject dy = dynColl.get(rowNum);
            String isSheet = dy.getString("issheet");
            boolean isCusField = dy.getBoolean("iscusfield");
            boolean isfield = dy.getBoolean("isfield");
            fieldView.setEnable(Boolean.FALSE, rowNum, "imptattr","exptattr","issheet","sheetbdfieldnames");
            boolean isimport = dy.getBoolean("isimport");
            // 处理值字段名称称分录可导入可以导出
            // 是否导入导出勾选框  --联动--  是否控制不可修改  根据业务类型
            dealBDDisplay(fieldView, isimport, rowNum, isImportTpl,isSheet);
            // 是否树内自定义字段，树内自定义字段的实体明细和控制字段权限字段不可修改
            if (!isfield && !isCusField) {
                fieldView.setEnable(Boolean.FALSE, rowNum, "entitydescription", "displayname", "fieldimportdesc",
                        "imptattr", "exptattr");
                entryGrid.hideOperateItems("operationcolumnap", rowNum, Lists.newArrayList("delete"));
            }
            // 树内自定义字段的字段标识、字段名称、导出控制字段模板字段权限不可修改
            if(isCusField){
                fieldView.setEnable(Boolean.FALSE, rowNum, "displayname", "issheet","sheetbdfieldnames", "imptattr", "exptattr");
                /*
                 序列化vo用于赋新值，每次赋值需对vo重新赋值，而cs而是一样的，而cs是通过引用方式传递，会导致cs的行号被最后一个自定义字段覆盖，导致禁用颜色无法正常生效
                 应克隆一个cs到cslist中
                 */
                CellStyle csClone  = org.apache.commons.lang3.SerializationUtils.clone(cs);
                csClone.setRow(rowNum);
                csList.add(csClone);
                entryGrid.setCellStyle(csList);
            }else {
                fieldView.setEnable(isfield, rowNum, "displayname", "fieldimportdesc");
            }

            fieldView.setEnable(isCusField, rowNum, "fieldnumber", "fieldname");
        }
    }

    /**
     * 若当前节点非必填，则其父节点及根节点设为非必填
     * @param fieldView
     * @param collection
     * @param dynamicObject
     */
    public static DynamicObject setChildEntryRootInput(IFormView fieldView,DynamicObjectCollection collection,DynamicObject dynamicObject,boolean isRowUpd){
        // Finds the parent row by pid; targetIndex stays 0 when no row matches.
        DynamicObject targetObj = null;
        int targetIndex = 0;

        long pId = dynamicObject.getLong("pid");
        for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
            DynamicObject dyn = collection.get(rowNum);
            long id = dyn.getLong("id");
            if(pId == id){
                targetObj =dyn;
                targetIndex = rowNum;
                break;
            }
        }
        // When the row is optional and has a parent, both the parent row and row 0 become
        // optional; an optional field under node 5 clears ismustinput on node 5's row and on row
        // 0.
        boolean isMustInput = dynamicObject.getBoolean("ismustinput");
        if (!isMustInput && targetObj != null) {
            IDataModel fieldModel = fieldView.getModel();
            // isRowUpd selects init mode, so the values are written without being treated as user
            // edits.
            if(isRowUpd){
                fieldModel.beginInit();
                fieldModel.setValue("ismustinput", false, targetIndex);
                fieldModel.setValue("ismustinput", false, 0);
                fieldModel.endInit();
            }else {
                fieldModel.setValue("ismustinput", false, targetIndex);
                fieldModel.setValue("ismustinput", false, 0);
            }
        }
        return null;
    }

    /**
     * 根据模板配置页面获取自定义模板附件信息
     * @param view
     * @return
     */
    public static List<Map<String, Object>> getCustomTplAttData(IFormView view) {
        // Returns the attachment data of the attpanelapcustomtpl panel as a list of maps.
        AttachmentPanel att = view.getControl("attpanelapcustomtpl");
        return att.getAttachmentData();
    }

    /**
     * Looks the property up among all fields of the entity's metadata; an unknown property gives
     * empty text.
     */
    public static String getDisplayName(String entityNumber, String prop) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        IDataEntityProperty dataEntityProperty = allFields.get(prop);
        if (Objects.nonNull(dataEntityProperty)){
            return dataEntityProperty.getDisplayName().toString();
        }
        return "";
    }

    /**
     * 根据右侧属性获取左侧显示字段
     * @param rightProp
     * @return
     */
    public static String getDisplayName(String rightProp) {
        //主实体编码
        String mainEntityNumber = "";
        //主实体字段如（unit）
        String propName = "";
        // 基础资料父字段（如 unit.structure unit为patentField）
        String baseData = "";
        //基础资料字字段 会递归 如（unit.structure.entrys 其中structure为基础资料子字段）
        String subData = "";
        //根据属性值 分别获取相应描述
        String[] split = rightProp.split("\\.");
        // The dotted path splits into entity, optional base-data field, optional sub field and
        // property: "x.unit.name" gives base data unit and property name. One segment returns
        // empty text, and five or more leave propName empty.
        if(split.length ==1){
            mainEntityNumber = rightProp;
            return "";
        }else if(split.length ==2){
            // 主实体字段
            mainEntityNumber = split[0];
            propName = split[1];
        }else if(split.length ==3){
            //基础资料字段
            mainEntityNumber = split[0];
            baseData = split[1];
            propName = split[2];
        }else if(split.length ==4){
            mainEntityNumber = split[0];
            baseData = split[1];
            subData = split[2];
            propName = split[3];
        }

        // A property named billhead yields empty text before any metadata is read.
        if("billhead".equals(propName)){
            return "";
        }
        // 获取主实体对象
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        // 首先获取所有左侧的列表
        DataEntityPropertyCollection mainEntityProperties = mainEntityType.getProperties();
        String displayName = null;
        // Four segments: both base-data levels are resolved through their complex types, and the
        // three display names are joined with dots, using a property's name wherever its display
        // name is missing.
        if (StringUtils.isNotBlank(subData)) {
            DataEntityPropertyCollection baseProperties =
                ((BasedataProp)mainEntityProperties.get(baseData)).getComplexType().getProperties();

            BasedataProp subEntityProperty = (BasedataProp)baseProperties.get(subData);
            subEntityProperty.getBaseEntityId();
            DataEntityPropertyCollection properties = subEntityProperty.getComplexType().getProperties();
            propName = properties.get(propName).getDisplayName() == null ? properties.get(propName).getName()
                : properties.get(propName).getDisplayName().getLocaleValue();

            baseData = mainEntityProperties.get(baseData).getDisplayName() == null
                ? mainEntityProperties.get(baseData).getName() : mainEntityProperties.get(baseData).getDisplayName().getLocaleValue();
            subData = baseProperties.get(subData).getDisplayName() == null
                ? baseProperties.get(subData).getName() : baseProperties.get(subData).getDisplayName().getLocaleValue();

            displayName = baseData+"."+subData+"."+propName;
        } else if(StringUtils.isNotBlank(baseData)){
            IDataEntityProperty dataEntityProperty = mainEntityProperties.get(baseData);
            if (dataEntityProperty instanceof BasedataProp) {
                DataEntityPropertyCollection baseProperties =
                        ((BasedataProp)mainEntityProperties.get(baseData)).getComplexType().getProperties();
                propName = baseProperties.get(propName).getDisplayName() == null
                        ? baseProperties.get(propName).getName() : baseProperties.get(propName).getDisplayName().getLocaleValue();
                baseData = mainEntityProperties.get(baseData).getDisplayName() == null
                        ? mainEntityProperties.get(baseData).getName() : mainEntityProperties.get(baseData).getDisplayName().getLocaleValue();
                displayName = baseData+"."+propName;
            } else if (dataEntityProperty instanceof EntryProp) {
                Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
                propName = allFields.get(propName).getDisplayName()==null?allFields.get(propName).getName():allFields.get(propName).getDisplayName().getLocaleValue();
                displayName = propName;
            }
        } else {
            // Two segments: the property's display name in the current locale, or its name when it
            // has none.
            propName = mainEntityProperties.get(propName).getDisplayName() == null
                    ? mainEntityProperties.get(propName).getName() : mainEntityProperties.get(propName).getDisplayName().getLocaleValue();
            displayName = propName;
        }
        return displayName;
    }

    /**
     * 构建prop对应的字段编码
     * @param prop
     * @return
     */
    public static String getFieldNumber(String prop) {
        //主实体编码
        String mainEntityNumber = "";
        //主实体字段如（unit）
        String propName = "";
        // 基础资料父字段（如 unit.structure unit为patentField）
        String baseData = "";
        //基础资料字字段 会递归 如（unit.structure.entrys 其中structure为基础资料子字段）
        String subData = "";
        //根据属性值 分别获取相应描述
        String[] split = prop.split("\\.");
        // Same path split as getDisplayName but returns only the last segment: "x.unit.name" gives
        // "name", while one segment, five or more segments, or billhead give empty text.
        if(split.length ==1){
            mainEntityNumber = prop;
            return "";
        }else if(split.length ==2){
            // 主实体字段
            mainEntityNumber = split[0];
            propName = split[1];
        }else if(split.length ==3){
            //基础资料字段
            mainEntityNumber = split[0];
            baseData = split[1];
            propName = split[2];
        }else if(split.length ==4){
            mainEntityNumber = split[0];
            baseData = split[1];
            subData = split[2];
            propName = split[3];
        }

        if("billhead".equals(propName)){
            return "";
        }
        return propName;
    }

    /**
     * 实体树前端更新唯一值
     * @param parentView
     * @param mainEntityNumber
     * @param checkUniqueVal
     * @param cancelUniqueVal
     */
    public static void refreshTree4UniqueVal(IFormView parentView, String mainEntityNumber, String checkUniqueVal, String cancelUniqueVal) {
        // Locates the child form for the main entity number; nothing happens without one or
        // without a cached rootNode.
        CustomTabPageId customTabPageId = getTabPageIdCache(parentView, mainEntityNumber);

        if (ObjectUtils.isNotEmpty(customTabPageId)) {
            IFormView view = parentView.getView(customTabPageId.getTabPageId());
            // Both lists must be non-null, as split is called on them.
            List<String> checkFields = Arrays.stream(checkUniqueVal.split(",")).collect(Collectors.toList());
            List<String> uncheckFields = Arrays.stream(cancelUniqueVal.split(",")).collect(Collectors.toList());
            TreeView treeView = view.getControl("treeviewap");
            String rootNodeStr = view.getPageCache().get("rootNode");
            if (StringUtils.isBlank(rootNodeStr)) {
                return;
            }
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            Set<TreeNode> unCheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
            List<TreeNode> children = rootNode.getChildren();
            if(!CollectionUtils.isEmpty(children)){
                EntityTreeServiceHelper.checkNodes(children, checkFields,checkedTreeNode);
            }
            if(!CollectionUtils.isEmpty(children)){
                EntityTreeServiceHelper.checkNodes(children, uncheckFields,unCheckedTreeNode);
            }
            // Nodes matching the new unique values are checked along with their parent and then
            // disabled; nodes of cancelled values are only re-enabled and keep their checked
            // state.
            for(TreeNode treeNode : checkedTreeNode){
                treeView.checkNode(treeNode);
                // 选中上级节点
                treeView.treeNodeCheck(treeNode.getParentid(),treeNode.getId(),true);
                treeNode.setDisabled(true);
                treeView.updateNode(treeNode);
            }
            for(TreeNode treeNode : unCheckedTreeNode){
                treeNode.setDisabled(false);
                treeView.updateNode(treeNode);
            }
            // The tree is redrawn and the child's actions are sent through the parent view.
            view.updateView("treeviewap");
            parentView.sendFormAction(view);
        }
    }


    /**
     * Removes direct children of the root that have no children of their own, caching each before
     * deletion, then clears the grid when only one row is left.
     */
    public static void deleteParentNode(IFormView view) {
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        // 获取根节点
        Long rootId = null;
        // The root is the first row whose pid is null or zero.
        for(DynamicObject dynamicObject : entryEntity){
            Long pid = dynamicObject.getLong("pid");
            if(kd.bos.dataentity.utils.ObjectUtils.isEmpty(pid) || pid == 0){
                rootId = dynamicObject.getLong("id");
                break;
            }
        }

        // 根节点下子节点集合
        List<DynamicObject> entryNodeList = Lists.newArrayListWithExpectedSize(16);
        for(DynamicObject dynamicObject : entryEntity){
            Long pid = dynamicObject.getLong("pid");
            if(pid.equals(rootId)){
                entryNodeList.add(dynamicObject);
            }
        }
        // 遍历根节点下子节点
        for(DynamicObject dynamicObject : entryNodeList){
            // Every direct child of the root is tested for children of its own; one without any is
            // removed.
            Long id = dynamicObject.getLong("id");
            // 当前节点子节点
            List<DynamicObject> children = Lists.newArrayListWithExpectedSize(16);
            for(DynamicObject dy : entryEntity){
                Long pid = dy.getLong("pid");
                if(pid.equals(id)){
                    children.add(dynamicObject);
                }
            }
            // 当前节点子节点集合为空 删除当前节点
            if(CollectionUtils.isEmpty(children)){
                int targetIndex = 0;
                int i=0 ;
                // The row index is found by scanning for the id, and the row is cached under its
                // id before deletion so createParentNode can restore it.
                DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
                Iterator<DynamicObject> iterator = collection.iterator();
                while (iterator.hasNext()) {
                    boolean isId = id.equals(iterator.next().getLong("id"));
                    if(isId){
                        targetIndex = i;
                        break;
                    }
                    i++;
                }
                cacheDisableEntry(view,String.valueOf(id), targetIndex);
                view.getModel().deleteEntryRow("treeentryentity", targetIndex);
            }
        }

        DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
        // When a single row remains it is cached both under its own id and under "0", the key
        // createParentNode uses for the root, and then deleted, leaving the grid empty.
        if(collection.size() == 1){
            DynamicObject dynamicObject = collection.get(0);
            cacheDisableEntry(view,String.valueOf(dynamicObject.getLong("id")), 0);
            cacheDisableEntry(view, "0", 0);
            view.getModel().deleteEntryRow("treeentryentity", 0);
        }
    }

    /**
     * 获取当前子页面属于那个实体属性表
     * @param view 子实体页面
     */
    public static String getEntryEntityKey(IFormView view){
        // Prefers the entryEntityKey parameter set by showFormInContainer; without it the form's
        // own entrytype is read.
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String entryEntityKey = (String) customParams.get("entryEntityKey");
        // 未传参时从当前页面取值
        if(StringUtils.isBlank(entryEntityKey)){
            // Any failure reading entrytype, like a missing value, results in empty text.
            try{
                entryEntityKey = (String) view.getModel().getValue("entrytype");
            }catch(Exception e){
                // 忽略取值异常，返回空串
            }
        }
        return entryEntityKey == null ? "" : entryEntityKey;
    }

}
