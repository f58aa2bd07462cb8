/*
 * Builds and maintains the field-selection tree of a template-configuration form, and keeps it in
 * step with that form's "treeentryentity" rows. Trees come from one of two sources: entity
 * metadata, ordered by the entity's form layout, or the parent form's "tpltreeentryentity"
 * template rows, grouped by getnEntityMap. Checked, unchecked and unselected node sets live as
 * JSON in the page cache under fixed keys. Entry rows removed while syncing are serialized into
 * the "disableEntry" cache, keyed by field number. Instance methods share the tree control, the
 * main entity number and two maps that steer field ordering. A tree is built first
 * (reBuildWholeTree, which also caches it under "rootNode"); initCheckedNodeMap seeds the caches,
 * and resetCheckedNode and resetEdit then push that state into the tree and the rows.
 */
package kd.hrmp.hies.entry.common.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.TemplateConfConst;

import org.apache.commons.collections4.MapUtils;

/***
 * 实体--树公共方法
 */
@ExcludeFromJacocoGeneratedReport
public class EntityTreeServiceHelper implements TemplateConfConst {
    private static final Log LOGGER = LogFactory.getLog(EntityTreeServiceHelper.class);
    /**
     * 缓存主分录实体和交叉实体的属性
     */
    private final Map<String, Map<String, IDataEntityProperty>> acrossPropMap = new HashMap<>(16);

    /**
     * 左侧树控件
     */
    private final TreeView treeView;
    /**
     * key: propFullName  val：prop sort data
     */
    private final Map<String, String> dataRangeMap = new HashMap<>(16);
    /**
     * 主实体
     */
    private final String mainEntityNumber;
    /**
     * Only the getter and setter below touch this field; reBuildWholeTree and resetEdit work with
     * their own local root nodes and never assign it.
     */
    private TreeNode rootNode;

    /**
     * The tree control serves two roles: reBuildWholeTree draws into it, and its view supplies the
     * page cache that receives auto-checked must-input nodes while a tree is built.
     */
    public EntityTreeServiceHelper(TreeView treeView, String mainEntityNumber) {
        this.treeView = treeView;
        this.mainEntityNumber = mainEntityNumber;
    }

    public static TreeNode buildRootNode() {
        // The root label is loaded from the resource bundle, so it follows the current user's
        // language.
        String rootName = ResManager.loadKDString("全部", HiesEntryRes.EntityTreeServiceHelper_0.resId(),
                "hrmp-hies-entry");
        // The root id "1010" becomes the parent id of every entity node built below, because
        // callers pass rootNode.getId() when they create those nodes.
        TreeNode rootNode = new TreeNode("", "1010", rootName, true, 0);
        // The root is opened so that its entity children are visible as soon as the tree is drawn.
        rootNode.setIsOpened(true);
        return rootNode;
    }

    /**
     * 获取选中的节点
     *
     * @param view 窗体
     * @return 选中的树节点
     */
    public static Set<TreeNode> getCheckedNode(IFormView view) {
        Set<TreeNode> treeNodes;
        // The set is read from the "checkedNode" page-cache key. A blank or missing value yields
        // an empty set rather than null. A LinkedHashSet keeps the stored order and drops
        // duplicates, as judged by TreeNode equality.
        String json = view.getPageCache().get("checkedNode");
        if (StringUtils.isBlank(json)) {
            treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        return treeNodes;
    }

    /**
     * 勾选节点
     *
     * @param nodes          树节点
     * @param checkedField   选中的节点ID
     * @param checkedTreeNode 需要选中的树节点
     */
    public static void checkNodes(List<TreeNode> nodes, List<String> checkedField,
        Set<TreeNode> checkedTreeNode) {
        // Depth-first walk. Each node whose id appears in checkedField is added, and then its
        // children are searched the same way; a null or empty list ends that branch. Example: with
        // ids ["a"] and children entity→[a, b], only node a is collected. Because the lookup is
        // List.contains, every node costs a linear scan of checkedField.
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                if (checkedField.contains(x.getId())) {
                    checkedTreeNode.add(x);
                }

                List<TreeNode> children = x.getChildren();
                checkNodes(children, checkedField, checkedTreeNode);
            });
        }
    }

    /**
     * 缓存并删除指定的分录行
     */
    private static void unchecked(IFormView view, String fieldNumber, int targetIndex) {
        // The row must be cached before it is deleted: cacheDisableEntry reads the object at
        // targetIndex, and after deleteEntryRow that index would hold the next row or be out of
        // range.
        cacheDisableEntry(view, fieldNumber, targetIndex);

        IDataModel model = view.getModel();
        model.deleteEntryRow("treeentryentity", targetIndex);
    }

    /**
     * 将指定的分录行序列化后放入缓存
     */
    private static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {
        // The row is read from the same entry collection whose type is used for serialization, so
        // the serialized form matches what the entry holds.
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);
        Map<String, String> disableEntryMap;
        String jsonStr = view.getPageCache().get("disableEntry");
        // Earlier entries are merged rather than replaced. The stored map is loaded first, and
        // only a blank cache value starts a new one.
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        // Each row is stored as a one-element array serialized with the entry's type. A field
        // number that is already present overwrites the older row.
        String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject},
                dynamicObjectType);
        disableEntryMap.put(fieldNumber, objectSerialization);
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    public static Map<String, Map<String, LinkedHashMap<String, Object>>> getnEntityMap(
        DynamicObjectCollection dynColl) {
        // root and entityMapKey carry over between iterations. A field row attaches to the group
        // opened by the most recent non-field row, so the order of the rows decides the grouping.
        String root = "";
        String entityMapKey = "";
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap<>(16);
        // Rows with a null or zero pid fill a data map but are not added to the result; only rows
        // with a non-zero pid are grouped.
        for (DynamicObject dyn : dynColl) {
            Long pid = dyn.getLong("pid");
            LinkedHashMap<String, Object> data = new LinkedHashMap<>(16);
            data.put("id", dyn.getPkValue());
            data.put("pid", pid);
            String entitydescription = dyn.getString("entitydescription");
            // The display name joins every non-empty locale value found in the description JSON
            // with commas. That JSON is a map whose values are themselves LocaleString JSON. Any
            // parse failure is logged, and the row then simply has no "displayname".
            entitydescription = HIESUtil.trimTplFieldEntitydescription(entitydescription);
            data.put("entitydescription", entitydescription);
            if (StringUtils.isNotEmpty(entitydescription)) {
                try {
                    Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(entitydescription,
                        Map.class);
                    List<String> list = new ArrayList<>(4);
                    map.values().forEach(x -> {
                        LocaleString lang = SerializationUtils.fromJsonString(x, LocaleString.class);
                        if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
                            list.add(lang.getLocaleValue());
                        }
                    });
                    data.put("displayname", String.join(",", list));
                } catch (Throwable e) {
                    LOGGER.warn(e);
                }
            }
            String fieldNumber = dyn.getString("fieldnumber");
            String entityNumber = dyn.getString("childentity");
            //将默认值进行转换，方便用户查看
            if (StringUtils.isNotBlank(dyn.get("defvalprop"))) {
                try {
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                    IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
                    if (property instanceof BasedataProp) {
                        // For query properties, the referenced record is loaded by the default
                        // value's key and its "person.name" is shown. Other base-data properties
                        // show the field that MethodUtil.getBdMainProp reports as "name".
                        if (property instanceof QueryProp) {
                            HRBaseServiceHelper serviceHelper =
                                new HRBaseServiceHelper(((BasedataProp)property).getBaseEntityId());
                            DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
                            data.put("defvalname", dynamicObject.getString("person.name"));
                        } else {
                            HRBaseServiceHelper serviceHelper =
                                new HRBaseServiceHelper(((BasedataProp)property).getBaseEntityId());
                            DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
                            Map<String, Object> bdMainProp =
                                MethodUtil.getBdMainProp(((BasedataProp)property).getBaseEntityId());
                            String bdName = (String)bdMainProp.get("name");
                            data.put("defvalname", dynamicObject.getString(bdName));
                        }
                    } else if (property instanceof ComboProp) {
                        String comboItems = dyn.getString("defvalprop");
                        ComboProp comboProp = (ComboProp)mainType.getAllFields().get(fieldNumber);
                        // Combo defaults are comma-separated item values. Each value is mapped to
                        // its item name, and values with no matching item are skipped when
                        // joining. Example: "a, b" where only "a" has an item becomes that item's
                        // name alone; two hits are joined with ";".
                        List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(
                            comboItems).map(str -> comboProp.getItemByName(str)).collect(Collectors.toList());
                        data.put("defvalname", Joiner.on(";").skipNulls().join(comboItem));
                    } else if (property instanceof BooleanProp) {
                        String comboItems = dyn.getString("defvalprop");
                        List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(comboItems);
                        StringBuilder sb = new StringBuilder();
                        // Each boolean token becomes a localized yes text when it equals "1" and a
                        // no text otherwise. The texts are appended with no separator, so "1,0"
                        // yields the yes text directly followed by the no text.
                        for (String s : itemList) {
                            if ("1".equals(s)) {
                                sb.append(ResManager.loadKDString("是", HiesEntryRes.EntityTreeServiceHelper_2.resId(),
                                        "hrmp-hies-entry"));
                            } else {
                                sb.append(ResManager.loadKDString("否", HiesEntryRes.EntityTreeServiceHelper_3.resId(),
                                        "hrmp-hies-entry"));
                            }
                        }
                        data.put("defvalname", sb.toString());
                    } else if (property instanceof DateProp) {
                        // Date defaults are stored as epoch milliseconds, which are wrapped in a
                        // Date before formatting.
                        data.put("defvalname", HRDateTimeUtils.getDateStrWithoutMin(new Date(dyn.getLong("defvalprop"))));
                    } else if (property instanceof CreateDateProp) {
                        data.put("defvalname",
                                DateUtils.dateToString(new Date(dyn.getLong("defvalprop")), DatePattern.YYYY_MM_DD_HH_MM_SS));
                    } else if (property instanceof MuliLangTextProp) {
                        LocaleString localeString = SerializationUtils.fromJsonString(dyn.getString("defvalprop"),
                            LocaleString.class);
                        data.put("defvalname", localeString.getLocaleValue());
                    } else {
                        data.put("defvalname", dyn.get("defvalprop"));
                    }
                } catch (Exception exception) {
                    data.put("defvalname", dyn.get("defvalprop"));
                }
            }
            data.put("defvalprop", dyn.getString("defvalprop"));
            data.put("ismustinput", dyn.getBoolean("ismustinput"));
            data.put("isimport", dyn.getBoolean("isimport"));
            data.put("isdownloadcond", dyn.getBoolean("isdownloadcond"));
            data.put("iscondgetdata", dyn.getBoolean("iscondgetdata"));
            data.put("fieldimportdesc", dyn.getString("fieldimportdesc"));
            data.put("isfield", dyn.getBoolean("isfield"));
            data.put("ischecked", dyn.getBoolean("ischecked"));
            data.put("iscusfield", dyn.getBoolean("iscusfield"));
            data.put("seq", dyn.getInt("seq"));
            data.put("imptattr", dyn.getString("imptattr"));
            data.put("exptattr", dyn.getString("exptattr"));
            data.put("issheet", dyn.getString("issheet"));
            data.put("sheetbdfields", dyn.getString("sheetbdfields"));
            data.put("fieldnumber", dyn.getString("fieldnumber"));
            data.put("fieldname", dyn.getString("fieldname"));
            boolean isField = dyn.getBoolean("isfield");
            // A non-field row opens a new group. Its key is childentity plus ".billhead" when
            // fieldnumber is blank, otherwise childentity plus "." plus fieldnumber, followed by
            // ":" and the pid. Example: childentity "e1", blank fieldnumber, pid 5 gives group key
            // "e1.billhead:5", and the row itself is stored under "e1.billhead".
            if (pid != null && pid != 0) {
                if (!isField) {
                    root = dyn.getString("fieldnumber");
                    root = StringUtils.isBlank(root) ? entityNumber + ".billhead" : entityNumber + "." + root;
                    Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>(16);
                    dataMap.put(root, data);
                    entityMapKey = root + ":" + pid;
                    entityMap.put(entityMapKey, dataMap);
                } else {
                    Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
                    // Field rows are keyed as the group root plus "." plus the field number. A
                    // field number of "billhead" is blanked, so its key ends in a bare dot.
                    fieldNumber = "billhead".equals(fieldNumber) ? "" : fieldNumber;
                    dataMap.put(root + "." + fieldNumber, data);
                }
            }
        }
        return entityMap;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public TreeNode reBuildWholeTree(boolean isImport, String searchText, boolean isInit, String entryEntityKey) {
        // Metadata is looked up fresh by mainEntityNumber on every rebuild.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        // Clearing comes before addNode so that nodes of a previous build do not stay in the
        // control next to the new tree.
        treeView.deleteAllNodes();
        TreeNode rootNode = this.buildEntityTreeNodes(mainType, isImport, searchText, isInit, entryEntityKey);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        // The root's click is fired with an empty parent id, which matches the parent id given to
        // the root in buildRootNode.
        this.treeView.treeNodeClick("", rootNode.getId());
        // 将完整的树缓存到页面上
        treeView.getView().getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));
        return rootNode;
    }

    /**
     * 重置勾选的节点，处理夹点和树选中的节点联动
     */
    public void resetCheckedNode(IFormView fieldView) {
        // 重置选中状态为True时 为选中状态
        Set<TreeNode> treeNodes = EntityTreeServiceHelper.getCheckedNode(fieldView);
        // Checking starts from the nodes cached under "checkedNode"; nodes cached as unchecked are
        // then matched against the entry rows.
        List<TreeNode> treeNodeList = Lists.newArrayList(treeNodes);
        this.treeView.checkNodes(treeNodeList);
        // 重置选中状态为False时 为非选中状态，此时传的是单据分录的字段ID,现在的方式，只利用树节点ID和分录的字段做对比

        // 如果非选中节点为空
        Set<TreeNode> unTreeNodes = getUnCheckedNode(fieldView);
        // When no node is cached as unchecked, the method returns here, before the parent-row
        // cleanup and the view refresh further down.
        int unTreeNodeSize = unTreeNodes.size();
        if (unTreeNodeSize == 0) {
            return;
        }
        List<DynamicObject> unCheckedDyns = new ArrayList<>(unTreeNodeSize);
        List<Integer> unCheckedRowIndexs = new ArrayList<>(unTreeNodeSize);
        IDataModel model = fieldView.getModel();
        List<TreeNode> unCheckedNodes = new ArrayList<>(unTreeNodes);
        Set<String> unCheckedNodeIds =
            unCheckedNodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
        DynamicObjectCollection entryEntityDyns = model.getEntryEntity("treeentryentity");
        for (DynamicObject dynamicObject : entryEntityDyns) {
            // A row is dropped only if it belongs to the main entity, its field number matches the
            // id of a node cached as unchecked, and its own ischecked flag is false.
            boolean isEntityId = this.mainEntityNumber.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = unCheckedNodeIds.contains(dynamicObject.getString("fieldnumber"));
            boolean isChecked = (Boolean)dynamicObject.get("ischecked");
            if (isEntityId && isFieldNumber && !isChecked) {
                unCheckedDyns.add(dynamicObject);
                // seq is 1-based while row indexes start at 0. Example: a row with seq 3 is
                // deleted at index 2.
                unCheckedRowIndexs.add((Integer)dynamicObject.get("seq") - 1);
            }
        }
        if (!CollectionUtils.isEmpty(unCheckedDyns)) {
            // Rows are serialized into "disableEntry" first, keyed by field number, and only then
            // removed in a single deleteEntryRows call.
            cacheDisableEntrys(fieldView, unCheckedDyns);
            model.deleteEntryRows("treeentryentity", unCheckedRowIndexs.stream().mapToInt(Integer::valueOf).toArray());
        }
        // 删除分录中无子节点的父级节点
        TemplateFormCommonUtil.deleteParentNode(fieldView);
        fieldView.getModel().updateEntryCache(entryEntityDyns);
        fieldView.updateView("treeentryentity");
        // 校验子分录的引用字段
        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(fieldView);
    }

    private static void cacheDisableEntrys(IFormView view, List<DynamicObject> unCheckedDyns) {
        // This is the batch form of cacheDisableEntry. The stored map is read once, every row is
        // added to it, and the result is written back once. A later row with the same field number
        // replaces an earlier one.
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        Map<String, String> disableEntryMap;
        String jsonStr = view.getPageCache().get("disableEntry");
        if (StringUtils.isNotBlank(jsonStr)) {
            disableEntryMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        } else {
            disableEntryMap = new HashMap<>(16);
        }
        for (DynamicObject unCheckedDyn : unCheckedDyns) {
            String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[]{unCheckedDyn},
                    dynamicObjectType);
            String fieldNumber = unCheckedDyn.getString("fieldnumber");
            disableEntryMap.put(fieldNumber, objectSerialization);
        }
        view.getPageCache().put("disableEntry", SerializationUtils.toJsonString(disableEntryMap));
    }

    public boolean reBuildTreeBySearchKey(TreeView treeView, Boolean isImport, String searchText,
                                       String entryEntityKey) {
        // The result is true when no entity node got any field child, that is, when the search
        // matched nothing. In that case a tip is shown and the tree that is already drawn is left
        // as it is.
        boolean isEmpty = true;
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        // isInit is passed as false, so a search build never adds must-input nodes to the checked
        // cache.
        TreeNode rootNode = this.buildEntityTreeNodes(mainType, isImport, searchText, false, entryEntityKey);
        List<TreeNode> children = rootNode.getChildren();
        for (TreeNode child : children) {
            if (!CollectionUtils.isEmpty(child.getChildren())) {
                isEmpty = false;
            }
        }
        if (isEmpty) {
            treeView.getView()
                .showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。",
                    HiesEntryRes.EntityTreeServiceHelper_1.resId(), "hrmp-hies-entry"));
        } else {
            // The tree drawn here is not written to the "rootNode" cache, which keeps the
            // unfiltered tree from the last full rebuild.
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            treeView.focusNode(rootNode);
            treeView.treeNodeClick("", rootNode.getId());
        }
        return isEmpty;
    }

    /**
     * 为主实体主分录，配置模板的时候 构造属性树
     *
     * @param mainEntityType 主实体
     * @param isImport       是否按导入过滤实体属性
     * @param searchText     搜索关键字
     * @return 属性树
     */
    public TreeNode buildEntityTreeNodes(MainEntityType mainEntityType, boolean isImport, String searchText,
                                         boolean isInit, String entryEntityKey) {
        // Every node gets its sequence number from the shared counter index, starting at 1.
        // Example: the entity node gets 1 and its fields get 2, 3 and so on, because
        // buildEntryFieldTreeNode increments the same array element.
        TreeNode rootNode = buildRootNode();
        int[] index = new int[]{1};
        List<MainEntityType> entityTypes = new ArrayList<>();
        entityTypes.add(mainEntityType);
        List<TreeNode> entityNodeList = Lists.newArrayListWithExpectedSize(16);
        // These metadata items act as the allow-list that isPropertyImport checks each property
        // against, filtered by the import flag.
        List<EntityItem<?>> newItems = TemplateEntityFieldUtil.filterEntityItems(mainEntityType, isImport);

        for (MainEntityType mainEntity : entityTypes) {
            for (Entry<String, EntityType> entry : mainEntity.getAllEntities().entrySet()) {
                EntityType entityType = entry.getValue();
                // Sub entries, link entries and name-version entries are skipped. Of the remaining
                // entities, only the one whose name equals entryEntityKey becomes a node.
                if (entityType instanceof SubEntryType || entityType instanceof LinkEntryType
                    || entityType instanceof NameVersionEntryType) {
                    continue;
                }
                if (!entryEntityKey.equals(entityType.getName())) {
                    continue;
                }
                String entityNodeId = entityType.getName();
                String entityNodeName = "";
                // The main entity shows its plain display name, while entries use the localized
                // "%s(分录)" pattern. An entity with no display name gets an empty label.
                if (entityType.getDisplayName() != null) {
                    if (entityType instanceof MainEntityType) {
                        entityNodeName = entityType.getDisplayName().toString();
                    } else {
                        entityNodeName = String.format(Locale.ROOT, ResManager.loadKDString("%s(分录)",
                            HiesEntryRes.EntityTreeServiceHelper_4.resId(), "hrmp-hies-entry"),
                            entityType.getDisplayName().toString());
                    }
                }
                // Only named properties that the allow-list accepts are kept. The list is then
                // reordered in place and gets the primary key prepended.
                List<IDataEntityProperty> properties = entityType.getFields().values().stream().filter(prop ->
                        prop.getName() != null
                            && TemplateEntityFieldUtil.newInstance().isPropertyImport(newItems, prop))
                        .collect(Collectors.toList());
                // 获取字段排序
                getSortProperties(mainEntityNumber, properties, null, entityType);
                if (CollectionUtils.isEmpty(properties)) {
                    continue;
                }

                TreeNode entityNode = new TreeNode(rootNode.getId(), entityNodeId, entityNodeName, index[0]);
                // This is a plain increment by one; the assignment only writes back the value ++
                // already stored.
                index[0] = ++index[0];
                entityNode.setIsOpened(true);

                buildEntryFieldTreeNode(mainEntityType.getName(), properties, entityNode, searchText, index, isInit);
                entityNodeList.add(entityNode);
            }
            rootNode.setChildren(entityNodeList);
        }
        return rootNode;
    }

    private void buildEntryFieldTreeNode(String mainEntityNumber, List<IDataEntityProperty> properties, TreeNode entityNode, String searchText, int[] index, boolean isInit) {
        // Each property becomes a child node with id equal to the property name and the label
        // "display name(id)". A '*' is appended to the name for must-input fields. Example:
        // must-input "name" labelled "Name" appears as "Name*(name)".
        List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(properties.size());
        for (IDataEntityProperty property : properties) {
            boolean isMustInputField = TemplateEntityFieldUtil.isMustInputField(property);
            // The cast assumes every property passed in is a DynamicProperty, which is needed for
            // its display name.
            DynamicProperty prop = (DynamicProperty) property;
            String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            String fldNodeId = property.getName();
            if (isMustInputField) {
                fldNodeName += '*';
            }
            TreeNode treeNode = null;
            if (StringUtils.isBlank(searchText)) {
                treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")", index[0]);
                index[0] = ++index[0];
                treeNode.setIsOpened(true);
                childrenNode.add(treeNode);
            } else if (StringUtils.containsIgnoreCase(fldNodeName, searchText) || StringUtils.containsIgnoreCase(fldNodeId, searchText)) {
                treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")", index[0]);
                index[0] = ++index[0];
                treeNode.setIsOpened(true);
                childrenNode.add(treeNode);
            }
            // 默认勾选必填字段
            if (isMustInputField && isInit) {
                addCheckedNodeToCache(treeView.getView(), Sets.newHashSet(treeNode));
            }
        }
        // Children are appended to whatever children the entity node already has, not replacing
        // them.
        entityNode.addChildren(childrenNode);
    }

    /**
     * 将选中的节点放在缓存中
     *
     * @param view      窗体
     * @param treeNodes 树节点
     */
    public static void putCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        // The whole "checkedNode" value is replaced; use addCheckedNodeToCache to merge instead.
        view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 将选中的节点放在缓存中
     *
     * @param view      窗体
     * @param treeNodes 树节点
     */
    public void addCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        Set<TreeNode> treeNodeSet;
        // This is a read-merge-write of "checkedNode". Nodes equal to ones already cached are not
        // added again, and the stored order is kept.
        String json = view.getPageCache().get("checkedNode");
        if (StringUtils.isBlank(json)) {
            treeNodeSet = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodeSet = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        treeNodeSet.addAll(treeNodes);
        putCheckedNodeToCache(view, treeNodeSet);
    }

    /**
     * 获取取消勾选的节点
     */
    public Set<TreeNode> getUnCheckedNode(IFormView view) {
        Set<TreeNode> treeNodes;
        // The same blank-to-empty rule as getCheckedNode applies, but for the "uncheckedNode" key.
        String json = view.getPageCache().get("uncheckedNode");
        if (StringUtils.isBlank(json)) {
            treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        return treeNodes;
    }

    /****
     * 按表单控件顺序对属性排序，必填字段在前，并添加主键
     *
     * @param rootEntityNumber 主实体
     * @param properties       字段
     * @param currSort         当前排序结果
     * @param entityType       当前实体
     */
    private void getSortProperties(String rootEntityNumber, List<IDataEntityProperty> properties, Set<String> currSort,
                                   EntityType entityType) {
        // 获取表单控件排序数据
        List<ControlAp<?>> aps = getFormMetadata(rootEntityNumber);

        // j marks the end of the already-placed prefix. For each field control, taken in sorted
        // form order, the first property with the same name is swapped to position j. Example:
        // properties [b, a, c] and controls a, b give [a, b, c].
        int j = 0;
        for (ControlAp<?> ap : aps) {
            if (!(ap instanceof FieldAp)) {
                continue;
            }
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty prop = properties.get(i);
                if (ap.getKey().equals(prop.getName())) {
                    Collections.swap(properties, i, j++);
                    break;
                } else {
                    IDataEntityType rootEntityType;
                    // The empty loop only climbs the parent chain to the topmost entity, which
                    // gives the "root.property" name looked up in dataRangeMap. A hit there also
                    // swaps the property forward, without stopping the scan.
                    for (rootEntityType = prop.getParent(); rootEntityType.getParent() != null;
                         rootEntityType = rootEntityType.getParent()) {
                    }
                    String propFullName = rootEntityType.getName() + "." + prop.getName();
                    if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(ap.getKey())) {
                        Collections.swap(properties, i, j++);
                    }
                }
            }
        }

        // The list is partitioned into must-input fields first, each group keeping its current
        // order. Example: [a, b*, c] becomes [b*, a, c].
        List<IDataEntityProperty> mustInputProps = new ArrayList<>();
        List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
        for (IDataEntityProperty property : properties) {
            if (property instanceof FieldProp && ((FieldProp) property).isMustInput()) {
                mustInputProps.add(property);
            } else {
                notMustInputProps.add(property);
            }
        }
        mustInputProps.addAll(notMustInputProps);
        properties.clear();
        properties.addAll(mustInputProps);

        // 根据当前模板排序
        if (currSort != null) {
            sortPropertiesByDataMap(rootEntityNumber, properties, currSort, entityType);
        }

        // 添加主键
        if (entityType != null) {
            DynamicProperty primaryKey;
            // Tree entries expose "pid" in place of the primary key; every other entity uses its
            // primary key.
            if (entityType instanceof TreeEntryType) {
                primaryKey = (DynamicProperty)entityType.getProperty("pid");
            } else {
                primaryKey = (DynamicProperty)entityType.getPrimaryKey();
            }
            String name = primaryKey.getName();
            // The key property object is renamed in place to "parent.name", for example "id"
            // becomes "entry.id". The "." check stops a second call from prefixing a name that
            // already carries one.
            if (!name.contains(".")) {
                primaryKey.setName(primaryKey.getParent().getName() + "." + name);
            }
            // The key's display name is replaced with a localized text. It is inserted at index 0,
            // so it always becomes the first node.
            primaryKey.setDisplayName(
                new LocaleString(ResManager.loadKDString("内码", HiesEntryRes.EntityTreeServiceHelper_5.resId(),
                    "hrmp-hies-entry")));
            properties.add(0, primaryKey);
        }
    }

    /**
     * 读取表单元数据的控件，并按父控件和序号排序
     */
    private List<ControlAp<?>> getFormMetadata(String formId) {
        // The form metadata is read by the entity number, so this assumes a form with the same
        // number exists.
        FormMetadata formMetadata =
            (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> aps = formMetadata.getItems();
        // The item list is sorted in place: controls with no parent come first, then controls
        // grouped by parent id string, each group ordered by index. Example: (null, 2), (p1, 0),
        // (null, 1) sorts to (null, 1), (null, 2), (p1, 0).
        aps.sort((o1, o2) -> {
            int compareValue;
            if (o1.getParentId() == null && o2.getParentId() == null) {
                compareValue = 0;
            } else if (o1.getParentId() == null && o2.getParentId() != null) {
                compareValue = -1;
            } else if (o1.getParentId() != null && o2.getParentId() == null) {
                compareValue = 1;
            } else {
                compareValue = o1.getParentId().compareTo(o2.getParentId());
            }
            if (compareValue != 0) {
                return compareValue;
            }
            return Integer.compare(o1.getIndex(), o2.getIndex());
        });
        return aps;
    }

    /**
     * 根据模板中数据回写顺序进行排序
     *
     * @param rootEntityNumber 主实体
     * @param properties       字段
     * @param currSort         当前排序数据
     */
    private void sortPropertiesByDataMap(String rootEntityNumber, List<IDataEntityProperty> properties,
                                         Set<String> currSort, EntityType entityType) {
        int j = 0;
        List<String> currSortList = new ArrayList<>(currSort);
        // Empty template order data leaves the list untouched. Because the list then holds at
        // least one key, add(1, …) below cannot go out of range.
        if (currSortList.size() <= 0) {
            return;
        }
        // The key's full name is "entity.key" for the main entity and "root.entity.key" for
        // entries. If the template order does not include it, it is inserted second. Example:
        // [main.x] becomes [main.x, main.id].
        String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
        if (!(entityType instanceof MainEntityType)) {
            pkFullName = rootEntityNumber + "." + pkFullName;
        }
        if (!currSortList.contains(pkFullName)) {
            currSortList.add(1, pkFullName);
        }
        // 将交叉操作的字段加入到结果集中
        if (entityType instanceof MainEntityType) {
            // Only the main entity pulls in properties of cross-operated entities, so they take
            // part in the ordering below.
            handleAcrossedProperties(properties, rootEntityNumber);
        }
        // Properties are moved in template key order. A property's full name is the key's full
        // name, or "root.name", or "parent.name" when the cross-operation map lists it under the
        // root. The first exact match is swapped to j and ends the scan for that key.
        for (String key : currSortList) {
            for (int i = 0; i < properties.size(); i++) {
                IDataEntityProperty prop = properties.get(i);
                String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName : rootEntityNumber + "." + prop.getName();
                String newProp = prop.getParent().getName() + "." + prop.getName();
                if (acrossPropMap.containsKey(rootEntityNumber) && acrossPropMap.get(rootEntityNumber).containsKey(newProp)) {
                    propFullName = newProp;
                }
                if (key.equals(propFullName)) {
                    Collections.swap(properties, i, j++);
                    break;
                }
                // 处理交叉引用字段
                if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(key)) {
                    Collections.swap(properties, i, j++);
                }
            }
        }
    }

    /**
     * 获取交叉操作的 其他主实体的字段合并到当前主实体中
     *
     * @param properties       字段集合
     * @param rootEntityNumber 主实体标识
     */
    private void handleAcrossedProperties(List<IDataEntityProperty> properties, String rootEntityNumber) {
        // Properties cached under any other entity number are removed from the list. Non-null
        // properties cached under rootEntityNumber are appended at its end.
        for (Entry<String, Map<String, IDataEntityProperty>> entry : acrossPropMap.entrySet()) {
            String entityNumber = entry.getKey();
            if (!StringUtils.equals(rootEntityNumber, entityNumber)) {
                for (IDataEntityProperty property : entry.getValue().values()) {
                    properties.remove(property);
                }
                continue;
            }
            if (acrossPropMap.containsKey(rootEntityNumber)) {
                Map<String, IDataEntityProperty> entityPropertyMap = acrossPropMap.get(rootEntityNumber);
                for (IDataEntityProperty property : entityPropertyMap.values()) {
                    if (property != null) {
                        properties.add(property);
                    }
                }
            }
        }
    }

    /***
     * 将模板中选中和未选中的字段节点加入到缓存中
     * @param view 当前视图
     * @param rootNode 整颗树
     */
    public void initCheckedNodeMap(IFormView view, TreeNode rootNode) {
        // Checked state comes from the parent view's template rows. Only field rows of the main
        // entity are used, and a row counts as checked when either ischecked or isimport is set.
        IDataModel model = view.getParentView().getModel();
        DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
        List<String> checkedField = Lists.newArrayListWithExpectedSize(16);
        List<String> unCheckedField = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dyn : dynColl) {
            String fieldNumber = dyn.getString("fieldnumber");
            String entityNumber = dyn.getString("childentity");
            boolean isEntity = entityNumber.equals(this.mainEntityNumber);
            boolean isChecked = dyn.getBoolean("ischecked") || dyn.getBoolean("isimport");
            boolean isField = dyn.getBoolean("isfield");
            if (isEntity && isField) {
                if (isChecked) {
                    checkedField.add(fieldNumber);
                } else {
                    unCheckedField.add(fieldNumber);
                }
            }
        }
        Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        Set<TreeNode> uncheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        Set<TreeNode> unSelectFieldTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        // Rows are matched to tree nodes by comparing the node id with the row's fieldnumber, so
        // only nodes whose id equals a stored field number are picked up.
        List<TreeNode> children = rootNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            checkNodes(children, checkedField, checkedTreeNode);
        }
        if (!CollectionUtils.isEmpty(children)) {
            checkNodes(children, unCheckedField, uncheckedTreeNode);
        }
        // All three caches are overwritten, and the unselected-node cache is reset to an empty
        // set.
        putCheckedNodeToCache(view, checkedTreeNode);
        putUnCheckedNodeToCache(view, uncheckedTreeNode);
        putUnSelectFieldNodeToCache(view, unSelectFieldTreeNode);
    }

    /**
     * 将取消选中的节点放在缓存中
     *
     * @param view      窗体
     * @param treeNodes 树节点
     */
    public void putUnCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        // The whole "uncheckedNode" value is replaced with the given set.
        view.getPageCache().put("uncheckedNode", SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 将选中父节点，但主动取消选中的子节点 放在缓存中
     *
     * @param view      窗体
     * @param treeNodes 树节点
     */
    public void putUnSelectFieldNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
        // The whole "unselectedNode" value is replaced with the given set.
        view.getPageCache().put("unselectedNode", SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 从取消选中节点的缓存中移除指定节点
     *
     * @param view      窗体
     * @param treeNodes 树节点
     */
    public void removeCheckedNode(IFormView view, Set<TreeNode> treeNodes) {
        Set<TreeNode> treeNodeSet;
        // Despite the method name, this works on the "uncheckedNode" key: the given nodes are
        // removed from the cached unchecked set and the rest is written back.
        String json = view.getPageCache().get("uncheckedNode");
        if (StringUtils.isBlank(json)) {
            treeNodeSet = Sets.newLinkedHashSetWithExpectedSize(16);
        } else {
            treeNodeSet = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
        }
        treeNodeSet.removeAll(treeNodes);
        view.getPageCache().put("uncheckedNode", SerializationUtils.toJsonString(treeNodeSet));
    }

    /****
     *
     * @param view      视图
     * @param mainEntityNumber 主实体
     * @param isImport  导入标识
     * @param searchText 搜索文本
     * @return 属性树
     */
    public TreeNode buildEntityTreeNodes(IFormView view, String mainEntityNumber, boolean isImport, String searchText) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        // The tree is built from the parent form's template rows instead of metadata, so only
        // fields already stored in the template appear. The numbering counter starts at 1 as in
        // the metadata version.
        TreeNode rootNode = buildRootNode();

        int[] index = new int[]{1};
        List<TreeNode> entityNodeList = Lists.newArrayListWithExpectedSize(16);
        DynamicObjectCollection dynColl = view.getParentView().getModel().getEntryEntity("tpltreeentryentity");
        Map<String, Map<String, LinkedHashMap<String, Object>>> entityFieldMap = getnEntityMap(dynColl);
        for (Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : entityFieldMap.entrySet()) {
            String entityNodeId;
            String entityNodeName;
            String key = entry.getKey();
            // Group keys have the form "path:pid", and only the part before ':' is used for the
            // entry lookup.
            String[] split = key.split(":");
            String entryKey = split[0];
            Map<String, LinkedHashMap<String, Object>> value = entry.getValue();
            // Any group key containing "billhead" becomes the main-entity node, with the main
            // entity number as its id. Every other group takes its name from the entity found
            // under the key's path.
            if (key.contains("billhead")) {
                entityNodeName = mainType.getDisplayName().toString();
                entityNodeId = mainEntityNumber;
            } else {
                EntityType entityType = mainType.getAllEntities().get(entryKey);
                entityNodeName = String.format(Locale.ROOT, ResManager.loadKDString("%s(分录)",
                    HiesEntryRes.EntityTreeServiceHelper_4.resId(), "hrmp-hies-entry"),
                    entityType.getDisplayName().toString());
                entityNodeId = entryKey;
            }
            TreeNode entityNode = new TreeNode(rootNode.getId(), entityNodeId, entityNodeName, index[0]);
            index[0] = ++index[0];
            entityNode.setIsOpened(true);
            List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(16);
            for (Entry<String, LinkedHashMap<String, Object>> fieldEntry : value.entrySet()) {
                String fieldNumbers = fieldEntry.getKey();
                String[] fieldNumberArray = fieldNumbers.split("\\.");
                // Only field keys with exactly two dot-separated parts and no ".id" become nodes,
                // and the second part is taken as the field number. Example: "e1.name" qualifies,
                // while "e1.id" and "a.b.c" do not.
                boolean isNeedGenNode = fieldNumberArray.length == 2 && !fieldNumbers.contains(".id");
                if (!isNeedGenNode) {
                    continue;
                }
                String fieldNumber = fieldNumberArray[1];
                LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
                Boolean isCusField = (Boolean) fieldData.get("iscusfield");
                String fldNodeName;
                String fldNodeId;
                boolean isMustInputField = false;
                // Custom fields take their name from the stored row. Other fields take it from
                // metadata, with '*' appended when they are must-input. Node ids here are
                // "main.field", unlike the metadata build, which uses bare property names.
                if (isCusField) {
                    fldNodeName = (String) fieldData.get("fieldname");
                    fldNodeId = mainEntityNumber + "." + fieldData.get("fieldnumber");
                } else {
                    IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
                    DynamicProperty prop = (DynamicProperty) property;
                    fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
                    fldNodeId = mainEntityNumber + "." + property.getName();
                    // 默认勾选必填字段
                    isMustInputField = TemplateEntityFieldUtil.isMustInputField(property);
                    if (isMustInputField) {
                        fldNodeName += '*';
                    }
                }

                TreeNode treeNode = null;
                if (StringUtils.isBlank(searchText)) {
                    treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")", index[0]);
                    index[0] = ++index[0];
                    treeNode.setIsOpened(true);
                    childrenNode.add(treeNode);
                } else if (StringUtils.containsIgnoreCase(fldNodeName, searchText)) {
                    treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")",
                            index[0]);
                    index[0] = ++index[0];
                    treeNode.setIsOpened(true);
                    childrenNode.add(treeNode);
                }
                // No init flag is checked here, so must-input fields are merged into the
                // "checkedNode" cache on every call.
                if (isMustInputField) {
                    addCheckedNodeToCache(this.treeView.getView(), Sets.newHashSet(treeNode));
                }

            }
            entityNode.addChildren(childrenNode);
            entityNodeList.add(entityNode);
        }
        rootNode.setChildren(entityNodeList);
        return rootNode;
    }

    /**
     * 点击编辑重置数据：
     * 勾选并锁定必填字段、公式相关字段及项目分类相关字段的树节点
     */
    public void resetEdit(IFormView view) {
        // The method needs the tree cached by reBuildWholeTree, and it returns without any change
        // when that cache is blank.
        String rootNodeStr = view.getPageCache().get("rootNode");
        if (StringUtils.isBlank(rootNodeStr)) {
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
        List<TreeNode> children = rootNode.getChildren();
        IFormView parentView = view.getParentView();
        String mustInputField = TemplateFormCommonUtil.getEntityMustInputField(parentView.getModel(), this.mainEntityNumber);
        // The fields to lock start with the must-input list, which arrives comma-separated, and
        // are extended by fields used in formulas.
        List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
        // 把公式要用到的字段默认勾选
        Set<String> formulaRelFieldNumbers = MethodUtil.getFormulaRelFieldNumbers(this.mainEntityNumber, view);
        if (!CollectionUtils.isEmpty(formulaRelFieldNumbers)) {
            checkFields.addAll(formulaRelFieldNumbers);
        }
        // The tree control is taken from the given view, not from the field set in the
        // constructor.
        TreeView treeView = view.getControl("treeviewap");
        if (!CollectionUtils.isEmpty(children)) {
            List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
            // An item-class type property is added only when its item-class property is checked
            // and the type property itself is checked too. Example: map {cls→type} with checked
            // [cls, type] adds type; with only [cls] checked, nothing is added.
            Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(this.mainEntityNumber);
            if (MapUtils.isNotEmpty(itemClassPropMapTypes)) {
                Set<String> itemClassProps = new HashSet<>(itemClassPropMapTypes.keySet());
                itemClassProps.retainAll(checkedNodeIds);
                if (!CollectionUtils.isEmpty(itemClassProps)) {
                    Set<String> itemClassTypeProps = itemClassProps.stream().map(itemClassPropMapTypes::get).collect(Collectors.toSet());
                    itemClassTypeProps.retainAll(checkedNodeIds);
                    checkFields.addAll(itemClassTypeProps);
                }
            }
            checkNodes(children, checkFields, checkedTreeNode);
        }
        for (TreeNode treeNode : checkedTreeNode) {
            // Each matched node is checked, its parent is checked with it through treeNodeCheck,
            // and it is then disabled so the user cannot uncheck it.
            treeView.checkNode(treeNode);
            //设置子节点选中并且父节点也选中，防止出现子节点被选中父节点没被选中
            treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
            treeNode.setDisabled(true);
            treeView.updateNode(treeNode);
        }
        // After the tree is handled, the matching entry-row checkboxes are locked as well.
        dealItemClassTypePropMustInput(view);
        lockMustInputField(view, mustInputField);
    }

    public static void lockMustInputField(IFormView view, String mustInputField) {
        // Locking applies only when the parent form's import type is one that OprCategory.isUpdate
        // accepts; otherwise nothing changes.
        String importType = (String)view.getParentView().getModel().getValue("importtype");
        boolean isUpdateType = OprCategory.isUpdate(importType);
        if (!isUpdateType) {
            return;
        }

        DynamicObjectCollection dynColl = view.getModel().getEntryEntity("treeentryentity");
        if (!ObjectUtils.isEmpty(dynColl)) {
            List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
            for (int i = 0; i < dynColl.size(); i++) {
                DynamicObject dyn = dynColl.get(i);
                String fieldNumber = (String)dyn.get("fieldnumber");
                if (checkFields.contains(fieldNumber)) {
                    // For each row whose field number is in the must-input list, the ismustinput
                    // and isimport cells are disabled on that row index only.
                    view.setEnable(Boolean.FALSE, i, "ismustinput", "isimport");
                }
            }
        }
    }

    public void dealItemClassTypePropMustInput(IFormView view) {
        DynamicObjectCollection collection = view.getModel().getEntryEntity("treeentryentity");
        // First the type properties of every item-class property whose row is marked must-input
        // are collected. Then the ismustinput cell is disabled on each row of such a type property
        // that is also marked must-input. Example: cls is must-input and maps to type, and type's
        // row is must-input, so that row's checkbox is disabled.
        Map<String, String> itemClassPropMapTypes = MethodUtil.itemClassPropMapTypes(this.mainEntityNumber);
        Set<String> itemClassPropIds = itemClassPropMapTypes.keySet();
        List<String> itemClassTypePropMustInputIds = collection.stream().filter(item -> itemClassPropIds.contains(item.getString("fieldnumber")) && item.getBoolean("ismustinput")).map(item -> itemClassPropMapTypes.get(item.getString("fieldnumber"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(itemClassTypePropMustInputIds)) {
            for (int rowNum = 0; rowNum < collection.size(); rowNum++) {
                DynamicObject dynamicObject = collection.get(rowNum);
                boolean isFieldNumber = itemClassTypePropMustInputIds.contains(dynamicObject.getString("fieldnumber"));
                if (isFieldNumber && dynamicObject.getBoolean("ismustinput")) {
                    view.setEnable(Boolean.FALSE, rowNum, new String[]{"ismustinput"});
                }
            }
        }
    }

}
