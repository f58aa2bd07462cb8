/*
 * Builds, restores and reads the field tree that a template configuration form shows in its tree
 * entry grid, and also builds TreeNode hierarchies of entity fields for selection dialogs. The
 * static rebuild methods first snapshot the current grid rows into a map keyed "entityId:number"
 * with getEntityMap. They then clear the grid and, for each entity, rebuild rows through
 * addTreeEntryRow, buildFldTreeRowExt, buildEntryTreeRow, entitySortAndBuild,
 * buildEntryFieldTreeRow and buildFldTreeNode, before resetCustomStyles writes the saved flags
 * back. Instance maps hold the sorting state of one build, so each entity gets a fresh instance.
 * The page cache carries "rootEntityNumber", "cusFieldList" and the entry collections between
 * calls.
 */
package kd.hrmp.hies.entry.common.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.AttachmentCountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.enu.OprCategory;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.TemplateExportAttrUtil;
import kd.hr.hies.common.util.TemplateUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.TemplateConfConst;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance holds the mutable sorting and row-index state for one tree build, so callers
 * create a new instance per entity through newInstance instead of sharing one.
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateEntityFieldUtil implements TemplateConfConst {
	private static final Log logger = LogFactory.getLog(TemplateEntityFieldUtil.class);
	/**
	 * Compared in buildFldTreeNode with the context's entity number when the entity uses the
	 * time-sequence history template; a match forces the row mandatory like a required field.
	 */
	private static final String FIELD_HIS_BSED = "bsed";
	private static final String FIELD_ENTITYNAME = "tplentityname";
	private static final String FIELD_NAME = "fieldname";
	private static final String FIELD_ENTITYNUMBER = "fieldnumber";
	/**
	 * Grid column that stores the owning entity number on both entity rows and field rows;
	 * getEntityMap reads it back as the entity whose metadata resolves the default values.
	 */
	private static final String FIELD_ENTITYFID = "childentity";
	private static final String FIELD_ISFIELD = "isfield";
	private static final String FIELD_ISIMPORT = "isimport";
	private static final String FIELD_ISMUSTINPUT = "ismustinput";
	private static final String FIELD_ISDOWNLOADCOND = "isdownloadcond";
	private static final String FIELD_ISCONDGETDATA = "iscondgetdata";
	private static final String FIELD_FIELDIMPORTDESC = "fieldimportdesc";
	private static final String FIELD_ID = "id";
	/**
	 * A pid of null or 0 marks a root (entity) row; every reader in this class uses that test to
	 * start a new entity group.
	 */
	private static final String FIELD_PID = "pid";
	private static final String FIELD_SEQ="seq";
	//默认单据头名称
	public final String RES_BILLHEAD_NAME = ResManager.loadKDString("单据头", HiesEntryRes.TemplateEntityFieldUtil_0.resId(), "hrmp-hies-entry");
	//内码-name
	public final String RES_ID_NAME = ResManager.loadKDString("内码", HiesEntryRes.TemplateEntityFieldUtil_1.resId(), "hrmp-hies-entry");

	//上级内码
	public final String RES_SUPERIOR_ID_NAME = ResManager.loadKDString("上级内码", HiesEntryRes.TemplateEntityFieldUtil_2.resId(), "hrmp-hies-entry");

	/**
	 * Filled by isPropertyImport with "parentName.propName" mapped to the key of the date or time
	 * range field that owns it, so the sort steps can place a range's start and end properties
	 * where the range control sits.
	 */
	private Map<String/*属性来源实体Key*/, String/*日期范围字段key*/> dataRangeMap = new HashMap<>(16);
	/**
	 * Keyed by root entity number, each inner map goes from "parent.prop" to a property that
	 * belongs to that root. restoreExistedRowInfo, sortPropertiesByDataMap and
	 * handleAcrossedProperties read it.
	 */
	private final Map<String/*来源于的实体number*/,Map<String, IDataEntityProperty>> acrossPropMap = new HashMap<>(16);
	/**
	 * After getNewPropMap runs, holds the full names of sorted properties that no saved snapshot
	 * key removed. buildFldTreeNode skips the mandatory defaults for those names.
	 */
	private Map<String/*用户最新变更的字段fullName*/,IDataEntityProperty> newPropMap = new HashMap<>();
	/**
	 * Entry and sub-entry keys seen by buildEntryCollection; both sets are written to the page
	 * cache as their toString form, e.g. "[entryentity]".
	 */
	private Set<String> entryCollection = new HashSet<>();
	private Set<String> subEntryCollection = new HashSet<>();
	/**
	 * Entity name to {tree row index, last child row index}. The main entity is stored as {row,
	 * null}. entitySortAndBuild looks up a parent here to find the grid row to insert under, so a
	 * parent must be registered before its children are built.
	 */
	private Map<String,Integer[]> entityIndexMapping = new HashMap<>();

	public static TemplateEntityFieldUtil newInstance(){
		// A new instance gives each build empty range, cross-entity, new-property and row-index
		// maps.
		return new TemplateEntityFieldUtil();
	}
	/**
	 * 构建字段树、更新缓存、重置标签样式
	 * @param view
	 * @param model
	 * @param allEntity
	 */
	public static void buildAndRestoreFieldTree(IFormView view, IDataModel model, LinkedHashMap<String, String> allEntity,OperationStatus operationStatus) {
		// "IMPT" marks an import template and "1" in enabledowncond turns on download conditions;
		// any other value means export, or conditions off.
		String templateType = (String) model.getValue("tmpltype");
		String downloadCond = (String) model.getValue("enabledowncond");
		boolean isImport = "IMPT".equals(templateType);
		boolean isDownloadCond = "1".equals(downloadCond);

		// All three flags come from "importtype": e.g. "update" gives isOpen true, canEdit true
		// and baseCanEdit false.
		boolean isOpen = TemplateEntityFieldUtil.mustInputIsOpen(model);
		boolean canEdit = TemplateEntityFieldUtil.mustInputCanEdit(model);
		boolean baseCanEdit = TemplateEntityFieldUtil.baseCanEdit(model);
		DynamicObject bizobject = (DynamicObject) model.getValue("entity");
		// Nothing is rebuilt until an entity is chosen, because the rebuild reads that entity's
		// number.
		if (Objects.nonNull(bizobject)) {
			//获取实体唯一性
			Map<String, Map<String, Object>> importTypeUniqueMap = TemplateFormCommonUtil.getAllEntityUnique(model);
			for (Map.Entry<String, Map<String, Object>> entityEntry : importTypeUniqueMap.entrySet()) {
				String entityNumber = entityEntry.getKey();
				Map<String, Object> uniqueDataMap = entityEntry.getValue();
				String uniqueVal = (String) uniqueDataMap.get("uniqueVal");
				uniqueDataMap.put("uniqueVal", uniqueVal);
			}
			// isClear is FALSE so the saved checkbox and default values are written back into the
			// rebuilt rows; orderObj is null, so sortField gets no explicit order object.
			TemplateEntityFieldUtil.rebuildEntryEntityAndInit(view, model, isImport, isDownloadCond, isOpen, Boolean.FALSE, canEdit, baseCanEdit, allEntity, operationStatus,null,importTypeUniqueMap);
		}
	}

	/**
	 * 控制数据删除标签页
	 * @param model
	 * @return
	 */
	public static boolean baseCanEdit(IDataModel model) {
		// True just for "delete" imports; e.g. "update" or null gives false.
		String value = (String) model.getValue("importtype");
		return "delete".equals(value);
	}

	/**
	 * 控制数据必录是否允许重新选择
	 * @param model
	 * @return
	 */
	public static boolean mustInputCanEdit(IDataModel model) {
		// Mandatory flags stay selectable unless the import creates data: "new" and "updateandnew"
		// return false, everything else, null included, returns true.
		String value = (String) model.getValue("importtype");
		return !"new".equals(value) && !"updateandnew".equals(value);
	}

	/**
	 * 控制数据必录是否展开
	 * @param model
	 * @return
	 */
	public static boolean mustInputIsOpen(IDataModel model) {
		// Mandatory defaults apply for "new", "updateandnew" and "update"; "delete" or null
		// returns false, which stops buildFldTreeNode from pre-checking required fields.
		String value = (String) model.getValue("importtype");
		return "new".equals(value) || "updateandnew".equals(value) || "update".equals(value);
	}

	/**
	 * 重新构建字段树
	 *
	 * @param view
	 * @param model
	 * @param isImport
	 * @param isDownloadCond
	 * @param isOpen
	 * @param isClear
	 */
	public static void rebuildEntryEntityAndInit(IFormView view, IDataModel model, boolean isImport, boolean isDownloadCond, boolean isOpen, Boolean isClear, Boolean canEdit, Boolean baseCanEdit, LinkedHashMap<String,String> allEntity, OperationStatus operationStatus, JSONObject orderObj, Map<String, Map<String, Object>> uniqueVal) {
		//实体隐藏域对应的字段映射关系
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = TemplateEntityFieldUtil.getEntityMap(model);
		// The caller must have chosen an entity; a null value here fails on getString.
		DynamicObject bizobject = (DynamicObject) model.getValue("entity");
		String entityNumber = bizobject.getString("number");
		// The grid rows are read into entityMap before this delete, which is why the snapshot
		// comes first; the rebuilt rows then get their saved values from that map.
		model.beginInit();
		model.deleteEntryData("tpltreeentryentity");
		model.endInit();
		//获取排序后的实体
		entityMap = kd.hr.hies.common.util.TemplateEntityFieldUtil.sortField(allEntity, orderObj, entityMap, true);
		List<String > emptyList = new ArrayList<>();
		//是否为新增
		boolean isNew = !model.getDataEntity().getDataEntityState().getFromDatabase();

		for (Map.Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : entityMap.entrySet()) {
			// Snapshot keys are "entityId:number", e.g. "100:demo_entity" gives entityId "100" and
			// number "demo_entity".
			String[] split = entryMap.getKey().split(":");
			String entityId = split[0];
			String number = split[1];
			Map<String, LinkedHashMap<String, Object>> dataMap = entryMap.getValue();
			Map<String, Object> data = uniqueVal.get(number);

			// With no unique settings for this entity, uniqueval is "" and cancelUnique an empty
			// list, so the marking below is skipped.
			String uniqueval = ObjectUtils.isEmpty(data)? "" : (String) data.get("uniqueVal");
			List<String > cancelUnique = ObjectUtils.isEmpty(data)? emptyList : (List<String>) data.get("cancelUnique");
			// On a new template, each unique-key field of the selected main entity is marked
			// imported and mandatory in the snapshot. e.g. uniqueval "number,,name" touches
			// "demo.number" and "demo.name", and the blank middle part is ignored. The snapshot
			// values are what resetCustomStyles later writes to the grid.
			if (isNew && number.equals(entityNumber) && StringUtils.isNotBlank(uniqueval)) {
				String[] uniqueAry = uniqueval.split(",");
				for (String fieldNumber : uniqueAry) {
					if (StringUtils.isNotBlank(fieldNumber)) {
						String dataKey = number + "." + fieldNumber;

						LinkedHashMap<String, Object> dataValue = dataMap.get(dataKey);
						if (!ObjectUtils.isEmpty(dataValue)) {
							dataValue.put("isimport", Boolean.TRUE);
							dataValue.put("ismustinput", Boolean.TRUE);
						}
					}
				}
			}
			// The entity's localized display name becomes the tab title passed to addTabPage.
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(number);
			String name = mainType.getDisplayName().getLocaleValue();
			EntityFieldContext entityFieldContext = new EntityFieldContext(view, number, "tpltreeentryentity", isImport, isOpen, canEdit, baseCanEdit, uniqueval, dataMap);
			// A fresh instance per entity keeps range, cross-entity and row-index state from one
			// entity out of the next.
			TemplateEntityFieldUtil.newInstance().addTreeEntryRow(entityFieldContext);

			// When isClear is true, the saved flags are not reapplied, leaving the defaults that
			// addTreeEntryRow set on the rows.
			if (!isClear) {
				TemplateEntityFieldUtil.newInstance().resetCustomStyles(view, model, "tpltreeentryentity", number, dataMap, isImport);
			}
			//新增标签页
			TemplateFormCommonUtil.addTabPage(view, new CustomTabPage(entityId, name), number, isImport, isDownloadCond, isOpen, isClear, canEdit, baseCanEdit, uniqueval, dataMap, operationStatus);
		}
	}
	/**
	 * 重新构建字段树
	 *
	 * @param view
	 * @param model
	 * @param isImport
	 * @param isDownloadCond
	 * @param isOpen
	 * @param isClear
	 */
	public static void rebuildEntryEntityAndInitPage(IFormView view, IDataModel model, boolean isImport, boolean isDownloadCond, boolean isOpen, Boolean isClear, Boolean canEdit, Boolean baseCanEdit, LinkedHashMap<String,String> allEntity, OperationStatus operationStatus ,JSONObject orderObj, Map<String, Map<String, Object>> uniqueVal) {
		//实体隐藏域对应的字段映射关系
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = TemplateEntityFieldUtil.getEntityMap(model);
		DynamicObject bizobject = (DynamicObject) model.getValue("entity");
		String entityNumber = bizobject.getString("number");
		// Same rebuild as rebuildEntryEntityAndInit, with the same snapshot, unique-field marking
		// and style restore, but no tab page is added per entity.
		model.beginInit();
		model.deleteEntryData("tpltreeentryentity");
		model.endInit();
		//获取排序后的实体
		entityMap = kd.hr.hies.common.util.TemplateEntityFieldUtil.sortField(allEntity, orderObj, entityMap, true);
		List<String > emptyList = new ArrayList<>();
		//是否为新增
		boolean isNew = !model.getDataEntity().getDataEntityState().getFromDatabase();

		for (Map.Entry<String, Map<String, LinkedHashMap<String, Object>>> entryMap : entityMap.entrySet()) {
			String[] split = entryMap.getKey().split(":");
			String entityId = split[0];
			String number = split[1];
			Map<String, LinkedHashMap<String, Object>> dataMap = entryMap.getValue();
			Map<String, Object> data = uniqueVal.get(number);

			String uniqueval = ObjectUtils.isEmpty(data)? "" : (String) data.get("uniqueVal");
			List<String > cancelUnique = ObjectUtils.isEmpty(data)? emptyList : (List<String>) data.get("cancelUnique");
			if (isNew && number.equals(entityNumber) && StringUtils.isNotBlank(uniqueval)) {
				String[] uniqueAry = uniqueval.split(",");
				for (String fieldNumber : uniqueAry) {
					if (StringUtils.isNotBlank(fieldNumber)) {
						String dataKey = number + "." + fieldNumber;

						LinkedHashMap<String, Object> dataValue = dataMap.get(dataKey);
						if (!ObjectUtils.isEmpty(dataValue)) {
							dataValue.put("isimport", Boolean.TRUE);
							dataValue.put("ismustinput", Boolean.TRUE);
						}
					}
				}
			}
			EntityFieldContext entityFieldContext = new EntityFieldContext(view, number, "tpltreeentryentity", isImport, isOpen, canEdit, baseCanEdit, uniqueval, dataMap);
			TemplateEntityFieldUtil.newInstance().addTreeEntryRow(entityFieldContext);

			if (!isClear) {
				TemplateEntityFieldUtil.newInstance().resetCustomStyles(view, model, "tpltreeentryentity", number, dataMap, isImport);
			}

		}
	}
	/**
	 * 树形结构转换格式
	 * 返回所有已加载标签页的字段数据
	 * @param model
	 * @param allEntity
	 * @return
	 */
	public static Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> getEntityCssMap(IDataModel model, LinkedHashMap<String,String> allEntity) {
		// Collects the imported rows of the grid into one field map per tab page, keyed by field
		// number, for styling or export of the template.
		DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
		String entryEntityKey = (String)model.getValue("entrytype");
		DynamicObject bizobject = (DynamicObject) model.getValue("entity");
		if(Objects.isNull(bizobject)){
			// Throws a business exception when no entity is chosen, before any metadata lookup.
			throw new KDBizException("please select entity");
		}
		String entityNumber = bizobject.getString("number");
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		// The primary key of the configured entry is looked up by the entity key stored in
		// "entrytype".
		String entryPrimaryKeyName = mainType.getAllEntities().get(entryEntityKey).getPrimaryKey().getName();
		// A bare key name is qualified with the entry key, e.g. entry "entryentity" with key "id"
		// gives "entryentity.id"; a name that already has a dot is used as is.
		String entryPrimaryKeyAllName = !entryPrimaryKeyName.contains(".")? entryEntityKey.concat(".").concat(entryPrimaryKeyName):entryPrimaryKeyName;
		String root = "";
		CustomTabPage entityMapKey = null;
		// index is incremented whenever the common isSubField check holds for a row's pid and
		// isField, and the running count is stored under pid in every kept row.
		int index = 0;
		Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap<>(16);
		for (DynamicObject dyn : dynColl) {
			Long pid = dyn.getLong("pid");
			boolean isField = dyn.getBoolean(FIELD_ISFIELD);
			boolean isImport = dyn.getBoolean(FIELD_ISIMPORT);
			if(kd.hr.hies.common.util.TemplateEntityFieldUtil.isSubField(pid,isField)){
				index++;
			}
			//过滤不需要导出字段
			if (!isImport && isField) {
				// Field rows not marked for import are dropped; entity rows (isField false) pass
				// through so groups still form.
				continue;
			}
			LinkedHashMap<String, Object> data = new LinkedHashMap<>(16);
			data.put(FIELD_NAME, dyn.getString(FIELD_NAME));
			//排序
			data.put(FIELD_PID,index);
			//组织父子关系
			if (pid == null || pid == 0) {
				//主实体和子实体
				root = dyn.getString(FIELD_ENTITYNUMBER);
				// A root row opens a new CustomTabPage group keyed by its entity number and name.
				// Later rows go into the most recent group, so the grid must list each root before
				// its children.
				String entityName = dyn.getString(FIELD_ENTITYNAME);
				entityMapKey = new CustomTabPage(root, entityName);
				Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>(16);
				entityMap.put(entityMapKey, dataMap);
				continue;
			}
			//是否为子实体/主实体的单据头/主实体的主键
			Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
			String fieldNumber = dyn.getString(FIELD_ENTITYNUMBER);
			// The "billhead" row maps to an empty number, so it fails the supported check below
			// and is left out.
			fieldNumber = "billhead".equals(fieldNumber) ? "" : fieldNumber;
			// Plain fields are kept under their own number. The bare "id" and any "x.id" key are
			// excluded, but the entry's primary key is kept under an underscore form, e.g.
			// "entryentity.id" becomes "entryentity_id". Entity rows are dropped.
			boolean isSupportField  = isField && StringUtils.isNotBlank(fieldNumber)  && !"id".equals(fieldNumber) && !fieldNumber.endsWith(".id");
			if(isSupportField){
				dataMap.put(fieldNumber, data);
			}else if(entryPrimaryKeyAllName.equals(fieldNumber)){
				dataMap.put(entryPrimaryKeyAllName.replaceAll("\\.","_"),data);
			}

		}
		//设置seq
		for(Map.Entry<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> customTabPageMapEntry : entityMap.entrySet()){
			// seq is renumbered from 1 within each tab in insertion order, e.g. three kept fields
			// get 1, 2, 3.
			Map<String, LinkedHashMap<String, Object>> value = customTabPageMapEntry.getValue();
			int i = 1;
			for(Map.Entry<String, LinkedHashMap<String, Object>> field : value.entrySet()){
				LinkedHashMap<String, Object> data = field.getValue();
				data.put(FIELD_SEQ,i++);
			}
		}
		// Tabs are reordered to follow allEntity, matching the part of each key before ":" to the
		// tab page key. Tabs whose key is not in allEntity are left out of the result.
		Map<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> linkedEntityMap = new LinkedHashMap<>(16);
		for(Map.Entry<String,String> entity : allEntity.entrySet()){
			String key = entity.getKey().split(":")[0];
			for(Map.Entry<CustomTabPage, Map<String, LinkedHashMap<String, Object>>> customTabPageMapEntry : entityMap.entrySet()){
				String tabPageKey = customTabPageMapEntry.getKey().getTabPageKey();
				if(key.equals(tabPageKey)){
					linkedEntityMap.put(customTabPageMapEntry.getKey(),customTabPageMapEntry.getValue());
				}
			}
		}
		return linkedEntityMap;
	}
	/**
	 * 树形结构转换格式
	 * 返回所有已加载标签页的字段数据
	 * @param model
	 * @return
	 */
	public static Map<String, Map<String, LinkedHashMap<String, Object>>> getEntityMap(IDataModel model) {
		// Reads every grid row into a map keyed "childentity:rootNumber", each value mapping a
		// field key to that row's saved column values.
		DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
		String root = "";
		String entityMapKey = "";
		// A HashMap does not keep entity order; the rebuild methods reorder it with sortField.
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = new HashMap<>(16);
		for (DynamicObject dyn : dynColl) {

			Long pid = dyn.getLong("pid");
			LinkedHashMap<String, Object> data = new LinkedHashMap<>(16);
			data.put("id", dyn.getPkValue());
			data.put("pid", pid);
			// entitydescription holds a JSON map whose values are LocaleString JSON. Their
			// non-empty locale values are joined with commas into displayname, e.g. two entries
			// give "A,B". Any parse failure is logged and leaves displayname unset.
			String entitydescription = HIESUtil.trimTplFieldEntitydescription(dyn.getString("entitydescription"));

			data.put("entitydescription", entitydescription);
			if(StringUtils.isNotEmpty(entitydescription)){
				try{
					Map<String,String> map = (Map<String,String>)SerializationUtils.fromJsonString(entitydescription, Map.class);
					List<String> list = new ArrayList<>(4);
					map.values().forEach(x -> {
						LocaleString lang = SerializationUtils.fromJsonString(x, LocaleString.class);
						if(StringUtils.isNotEmpty(lang.getLocaleValue())) {
							list.add(lang.getLocaleValue());
						}
					});
					data.put("displayname",String.join(",",list));
				}catch (Throwable e) {
					logger.warn(e);
				}
			}

			String fieldNumber = dyn.getString(FIELD_ENTITYNUMBER);
			String entityNumber  = dyn.getString(FIELD_ENTITYFID);
			// When a default value is stored, a readable defvalname is derived from it, using the
			// property's type in the row's own entity.
			if (StringUtils.isNotBlank(dyn.get("defvalprop"))) {
				String defVal = dyn.getString("defvalprop");
				// Metadata comes from the childentity column, so the property is resolved in the
				// entity that owns this row.
				MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
				Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
				IDataEntityProperty property =  allFields.get(fieldNumber);
				// Values marked "$dynamicFlag_" are expressions with "$key$" placeholders; each
				// field's placeholder is replaced by its display name in brackets. Basedata fields
				// also have "$key.id$", "$key.number" and "$key.name$" forms, where the last two
				// use localized format strings.
				if(defVal.contains("$dynamicFlag_")){
					String finalDefVal = defVal.replace("$dynamicFlag_","");
					for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
						String localeValue = entry.getValue().getDisplayName()==null ? "" : entry.getValue().getDisplayName().getLocaleValue();
						if(entry.getValue().getParent() instanceof EntryType){
							if(entry.getValue() instanceof BasedataProp || entry.getValue() instanceof MulBasedataProp){
								// Entry fields are addressed as "$entryName.fieldKey...", so the
								// parent entity name is part of each placeholder.
								finalDefVal =  finalDefVal.replace("$" + entry.getValue().getParent().getName() + "." + entry.getKey() + ".id$","["+localeValue+"]");
								finalDefVal =  finalDefVal.replace("$" + entry.getValue().getParent().getName() + "." + entry.getKey() + ".number",String.format(ResManager.loadKDString("编码]", HiesEntryRes.TemplateEntityFieldUtil_3.resId(), "hrmp-hies-entry"), localeValue));
								finalDefVal =  finalDefVal.replace("$" + entry.getValue().getParent().getName() + "." + entry.getKey() + ".name$",String.format(ResManager.loadKDString("名称]", HiesEntryRes.TemplateEntityFieldUtil_4.resId(), "hrmp-hies-entry"), localeValue));
							}
							finalDefVal =  finalDefVal.replace("$" + entry.getValue().getParent().getName() + "." + entry.getKey() + "$","["+localeValue+"]");
						}else{
							// Header fields are addressed by key alone, e.g. "$org$" becomes "[" +
							// display name + "]".
							if(entry.getValue() instanceof BasedataProp || entry.getValue() instanceof MulBasedataProp){
								finalDefVal =  finalDefVal.replace("$" + entry.getKey() + ".id$","["+localeValue+"]");
								finalDefVal =  finalDefVal.replace("$" + entry.getKey() + ".number",String.format(ResManager.loadKDString("编码]", HiesEntryRes.TemplateEntityFieldUtil_3.resId(), "hrmp-hies-entry"), localeValue));
								finalDefVal =  finalDefVal.replace("$" + entry.getKey() + ".name$",String.format(ResManager.loadKDString("名称]", HiesEntryRes.TemplateEntityFieldUtil_4.resId(), "hrmp-hies-entry"), localeValue));
							}
							finalDefVal =  finalDefVal.replace("$" + entry.getKey() + "$","["+localeValue+"]");
						}

					}
					// Placeholders without a matching field stay in the text as written.
					data.put("defvalname",finalDefVal);
				}else{
					if(property instanceof MulBasedataProp){
						if (StringUtils.isNotBlank(defVal)) {
							// A comma-separated id list: each id is loaded separately, and the
							// name property chosen for the base entity is read from it. The names
							// are joined with ";", e.g. "1,2" gives "A;B".
							String[] ids = defVal.split(",");
							DynamicObjectCollection collection = new DynamicObjectCollection();
							String baseEntityId = ((MulBasedataProp)property).getBaseEntityId();
							MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
							Map<String, Object> bdMainProp;
							if(property instanceof MulQueryProp){
								bdMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
							}else{
								bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
							}
							String bdName = (String) bdMainProp.get("name");
							List<String> mulBaseVal = Lists.newArrayListWithExpectedSize(ids.length);
							for (String tempId : ids) {
								// One database load per id, so long default lists cost one query
								// each.
								DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(tempId, dataEntityType);
								collection.add(dynamicObject);
								mulBaseVal.add(dynamicObject.getString(bdName));
							}
							String collect = mulBaseVal.stream().collect(Collectors.joining(";"));
							data.put("defvalname", collect);
						}
					}else if(property instanceof BasedataProp ){
						// A single basedata default loads one record by the raw default value and
						// shows its name property. QueryProp fields take the name key from the HR
						// person main-property lookup, others from the basedata one.
						String baseEntityId = ((BasedataProp)property).getBaseEntityId();
						if(property instanceof QueryProp ){
							Map<String, Object> bdMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
							String bdName = (String) bdMainProp.get("name");
							HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(baseEntityId);
							DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
							data.put("defvalname", dynamicObject.getString(bdName));
						}else{
							Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
							String bdName = (String) bdMainProp.get("name");
							HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(baseEntityId);
							DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
							data.put("defvalname", dynamicObject.getString(bdName));
						}
					}else if (property instanceof ComboProp  ) {
						// Combo defaults are comma-separated item values; each is mapped with
						// getItemByName, unknown items become null and are skipped, and the rest
						// are joined with ";".
						String comboItems = dyn.getString("defvalprop");
						ComboProp comboProp = (ComboProp) mainType.getAllFields().get(fieldNumber);
						List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems)
								.map(itemName -> comboProp.getItemByName(itemName)).collect(Collectors.toList());

						data.put("defvalname", Joiner.on(";").skipNulls().join(comboItem));
					}else if (property instanceof BooleanProp) {
						// Each "1" adds the localized yes text and any other value the no text,
						// with no separator between them, e.g. "1,0" gives the two texts run
						// together.
						String comboItems = dyn.getString("defvalprop");
						List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(comboItems);
						StringBuilder sb = new StringBuilder();
						for(String s:itemList){
							if("1".equals(s)){
								sb.append(ResManager.loadKDString("是",HiesEntryRes.TemplateEntityFieldUtil_5.resId(),"hrmp-hies-entry"));
							}else{
								sb.append(ResManager.loadKDString("否",HiesEntryRes.TemplateEntityFieldUtil_6.resId(),"hrmp-hies-entry"));
							}
						}
						data.put("defvalname", sb.toString());
					}else if(property instanceof DateProp){
						// Date and datetime defaults are stored as epoch milliseconds; dates are
						// shown without minutes and datetimes with seconds.
						data.put("defvalname", HRDateTimeUtils.getDateStrWithoutMin(new Date(dyn.getLong("defvalprop"))));
					}else if(property instanceof DateTimeProp){
						data.put("defvalname", DateUtils.dateToString(new Date(dyn.getLong("defvalprop")), DatePattern.YYYY_MM_DD_HH_MM_SS));
					}else if(property instanceof TimeProp){
						// Time defaults are read as an int and formatted by
						// MethodUtil.formatTimeStr.
						data.put("defvalname", MethodUtil.formatTimeStr(dyn.getInt("defvalprop")));
					}else if(property instanceof CreateDateProp || property instanceof ModifyDateProp){
						data.put("defvalname", DateUtils.dateToString(new Date(dyn.getLong("defvalprop")), DatePattern.YYYY_MM_DD_HH_MM_SS));
					}else if(property instanceof MuliLangTextProp ){
						// Multilingual defaults are LocaleString JSON; the current locale's value
						// is shown.
						LocaleString localeString = SerializationUtils.fromJsonString(dyn.getString("defvalprop"), LocaleString.class);
						data.put("defvalname", localeString.getLocaleValue());
					}else{
						// Any other type shows the raw default value.
						data.put("defvalname", dyn.get("defvalprop"));
					}
				}

			}
			// Every row, root or field, carries the same set of saved column values so
			// resetCustomStyles can write them back by key.
			data.put("defvalprop", dyn.getString("defvalprop"));
			data.put(FIELD_ISMUSTINPUT, dyn.getBoolean(FIELD_ISMUSTINPUT));
			data.put(FIELD_ISIMPORT, dyn.getBoolean(FIELD_ISIMPORT));
			data.put(FIELD_ISDOWNLOADCOND, dyn.getBoolean(FIELD_ISDOWNLOADCOND));
			data.put(FIELD_ISCONDGETDATA, dyn.getBoolean(FIELD_ISCONDGETDATA));
			data.put(FIELD_FIELDIMPORTDESC, dyn.get(FIELD_FIELDIMPORTDESC));
			data.put(FIELD_ISFIELD, dyn.getBoolean(FIELD_ISFIELD));
			data.put("ischecked", dyn.getBoolean("ischecked"));
			data.put("iscusfield", dyn.getBoolean("iscusfield"));
			data.put(FIELD_SEQ,dyn.getInt(FIELD_SEQ));
			data.put("imptattr",dyn.getString("imptattr"));
			data.put("exptattr",dyn.getString("exptattr"));
			data.put("issheet",dyn.getString("issheet"));
			data.put("sheetbdfields",dyn.getString("sheetbdfields"));
			data.put(FIELD_NAME, dyn.getString(FIELD_NAME));
			data.put("cusfieldid",dyn.getLong("cusfieldid"));
			// A root row starts a group keyed "childentity:number" and is stored in it under its
			// own number, which fillExistingRowIdAndPid later looks up.
			if (pid == null || pid == 0) {
				//主实体
				root = dyn.getString(FIELD_ENTITYNUMBER);
				entityMapKey = dyn.getString(FIELD_ENTITYFID)+":"+root;
				Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>(16);
				dataMap.put(root, data);
				entityMap.put(entityMapKey, dataMap);
				continue;
			}
			Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
			// Children are keyed "root.field", e.g. "demo.name"; the "billhead" row becomes
			// "demo." because its number is blanked first.
			fieldNumber = "billhead".equals(fieldNumber) ? "" : fieldNumber;
			//是否为子实体/主实体的单据头/主实体的主键
			dataMap.put(root + "." + fieldNumber, data);
		}
		return entityMap;
	}

	/**
	 * 控制引用字段是否支持回写的底色
	 * @param view
	 * @param model
	 * @param treeentryentity
	 * @param root
	 * @param dataMap
	 */
	public void resetCustomStyles(IFormView view, IDataModel model, String treeentryentity, String root, Map<String, LinkedHashMap<String, Object>> dataMap, boolean isImport) {
		// Writes snapshot values back into the grid row by row, matching each row to dataMap by
		// the same "root.field" key that getEntityMap built.
		DynamicObjectCollection dynColl = model.getEntryEntity(treeentryentity);
		// Import format config per property name decides whether imptattr and issheet stay
		// editable on the field configuration form.
		Map<String, Map<String, Object>> importF7BdFormatConfig = kd.hr.hies.common.util.TemplateEntityFieldUtil.getImportF7BdFormatConfig(root);
		// Collects one row per field with a default value, for batch creation in
		// cusfieldentryentity at the end.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("deffieldnumber");
		vs.addField("deffieldname");
		vs.addField("deffieldvalname");
		vs.addField("deffieldvalprop");
		// i is the grid row index and is incremented for every row, matched or not, so each
		// setValue below hits the row being read.
		int i = 0;
		model.beginInit();
		String cusfieldName = ResManager.loadKDString("自定义字段",HiesEntryRes.TemplateEntityFieldUtil_7.resId(),"hrmp-hies-entry");
		for (DynamicObject dyn : dynColl) {
			if (dataMap != null) {
				String propName = dyn.getString(FIELD_ENTITYNUMBER);
				String entityNumber = dyn.getString(FIELD_ENTITYFID);
				Long pid = dyn.getLong("pid");
				String fullPropName = propName;
				// A root row replaces root, so the root parameter only keys the rows before the
				// first root row, and later children use the entity number of their own root.
				if(pid == null || pid == 0){
					root = propName;
				}else{
					fullPropName = root + "." + propName;
				}
				boolean isCusField = false;
				// Rows with no snapshot entry, such as fields new to the metadata, keep the
				// defaults the tree build gave them.
				Map<String, Object> data = dataMap.get(fullPropName);
				if (data != null) {
					String defValProp = (String) data.get("defvalprop");
					// Rows with a saved default add a line to vs: number, "name(number)" display
					// text, readable value and raw value.
					if (StringUtils.isNotBlank(defValProp)) {
						String fieldName = TemplateFormCommonUtil.getDisplayName(entityNumber, propName);
						String displayName = String.format(Locale.ROOT, ResManager.loadKDString("%1$s(%2$s)", HiesEntryRes.TemplateEntityFieldUtil_8.resId(), "hrmp-hies-entry"), fieldName, propName);
						vs.addRow(new Object[] {propName, displayName, data.get("defvalname"), defValProp});
					}
					// iscusfield is unboxed, so each snapshot entry must carry it, as
					// getEntityMap's do.
					isCusField = (Boolean)data.get("iscusfield");
					model.setValue("entitydescription", data.get("entitydescription"), i);
					model.setValue("displayname", data.get("displayname"), i);
					// Custom fields get their saved name back and the localized custom-field label
					// as entity name, since metadata knows nothing of them.
					if (isCusField) {
						model.setValue(FIELD_NAME, data.get(FIELD_NAME), i);
						model.setValue(FIELD_ENTITYNAME, cusfieldName, i);
					}
					// Default values are written back only for the "tpltreeentryentity" grid.
					if("tpltreeentryentity".equals(treeentryentity)){
						model.setValue("defvalprop", data.get("defvalprop"), i);
						model.setValue("defvalname", data.get("defvalname"), i);
					}

					// Mandatory and import flags go through TemplateUtil rather than setValue.
					TemplateUtil.setIsMustInput(model, (Boolean)data.get(FIELD_ISMUSTINPUT), i);
					TemplateUtil.setIsImport(model, (Boolean)data.get(FIELD_ISIMPORT), i);
					model.setValue("ischecked", data.get("ischecked"), i);
					model.setValue(FIELD_ISFIELD, data.get(FIELD_ISFIELD), i);
					model.setValue("iscusfield", data.get("iscusfield"), i);
					model.setValue("cusfieldid", data.get("cusfieldid"), i);
					model.setValue(FIELD_ISDOWNLOADCOND, data.get(FIELD_ISDOWNLOADCOND), i);
					model.setValue(FIELD_ISCONDGETDATA, data.get(FIELD_ISCONDGETDATA), i);

					// An imported field is forced checked even if its saved ischecked was false.
					Boolean fieldIsImport = (Boolean)data.get(FIELD_ISIMPORT);
					if (fieldIsImport) {
						model.setValue("ischecked", true, i);
					}
					// Import and export attributes, sheet settings and the import description are
					// restored only for imported rows; other rows keep their build defaults.
					if (Boolean.TRUE.equals(data.get(FIELD_ISIMPORT))) {
						model.setValue("imptattr", data.get("imptattr"), i);
						model.setValue("issheet",data.get("issheet"),i);
						String selectFieldValues = (String)data.get("sheetbdfields");
						//设置选中分录引用字段展示，如开户银行
						if(StringUtils.isNotBlank(selectFieldValues)){
							String tranSortF7fieldNames = MethodUtil.tranSortF7fieldNames(root, propName, selectFieldValues);
							model.setValue("sheetbdfieldnames",tranSortF7fieldNames,i);
						}
						model.setValue("sheetbdfields",selectFieldValues,i);
						String exptattr = (String)data.get("exptattr");
						model.setValue("exptattr", exptattr, i);
						// On the field configuration form, import attribute and sheet columns are
						// enabled only when the property's format config has canEdit TRUE.
						if (view.getEntityId().equalsIgnoreCase("hies_entrytplfieldconf")) {
							Map<String, Object> imptFormatConfig = importF7BdFormatConfig.get(propName);
							if (imptFormatConfig != null && imptFormatConfig.get("canEdit") == Boolean.TRUE) {
								view.setEnable(Boolean.TRUE, i, new String[] {"imptattr"});
								view.setEnable(Boolean.TRUE, i, new String[] {"issheet"});
							}
						}
						// There the export attribute column shows display names for the stored
						// keys, and the raw comma-separated keys move to exptattrtemp.
						if (view.getEntityId().equalsIgnoreCase("hies_entrytplfieldconf")
								&& StringUtils.isNotEmpty(exptattr)) {
							List<String> lists = Arrays.asList(StringUtils.split(exptattr, ","));
							String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(root,view,lists,i);
							model.setValue("exptattr", displayName, i);
							model.setValue("exptattrtemp", exptattr, i);
							view.setEnable(Boolean.TRUE, i, new String[] {"exptattr"});
						}
						// Custom fields drop any sheet settings; they are plain text fields.
						if(isCusField){
							model.setValue("issheet","",i);
							model.setValue("sheetbdfields","",i);
							model.setValue("sheetbdfieldnames","",i);
						}
						// Import description: the saved value wins when its real value is
						// non-empty. Otherwise the description the row already has is kept if
						// non-blank, else the saved raw value is written.
						String fieldImportDesc = dyn.getString(FIELD_FIELDIMPORTDESC);
						Object val = data.get(FIELD_FIELDIMPORTDESC);
						Object importDescRealVal = TemplateUtil.getImportDescRealVal(val);
						if (ObjectUtils.isEmpty(importDescRealVal)) {
							if (StringUtils.isBlank(fieldImportDesc)) {
								TemplateUtil.setImportDesc(model, val, i);
							} else {
								TemplateUtil.setImportDesc(model, fieldImportDesc, i);
							}
						} else {
							TemplateUtil.setImportDesc(model, val, i);
						}
					}
				}
			}
			i++;
		}
		model.endInit();

		// Custom-field default rows are created in bulk only for the "treeentryentity" grid; the
		// rebuild methods above pass "tpltreeentryentity", so they skip this branch.
		if("treeentryentity".equals(treeentryentity)){
			model.beginInit();
			((AbstractFormDataModel)model).batchCreateNewEntryRow("cusfieldentryentity",vs);
			model.endInit();
			view.updateView("cusfieldentryentity");
		}


	}

	/**
	 * 打开界面后，构造字段树数据
	 *
	 * @param
	 */
	public void addTreeEntryRow(EntityFieldContext entityFieldContext) {
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		IFormView view = entityFieldContext.getView();
		// Primary-key rows are wanted, so getSortProperties puts id (and pid for tree entries) at
		// the front.
		entityFieldContext.setNeedPrimaryKey(true);
		TreeEntryGrid treeEntryGrid = entityFieldContext.getView().getControl(entityFieldContext.getTreeEntryEntity());
		treeEntryGrid.queryTreeNodeChildren();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityFieldContext.getEntityNumber());
		List<MainEntityType> entityTypes = new ArrayList<>();
		// True when the entity's inheritance relation is the time-sequence history template;
		// buildFldTreeNode then treats the "bsed" case as mandatory.
		Boolean inhRelation = EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(
				HisModelController.getInstance().entityInhRelation(entityFieldContext.getEntityNumber()));
		entityFieldContext.setInhRelation(inhRelation);
		entityTypes.add(mainType);
		for (MainEntityType mainEntityType : entityTypes) {
			// setPropFullName and sortPropertiesByDataMap read rootEntityNumber from the page
			// cache, so it has to be stored before the build runs.
			entityFieldContext.getView().getPageCache().put("rootEntityNumber", mainEntityType.getName());
			buildFldTreeRowExt(entityFieldContext, mainEntityType);
		}
		// The grid is refreshed once after all rows are inserted.
		entityFieldContext.getView().updateView(treeEntryEntity);
		TreeEntryGrid grid = view.getControl(treeEntryEntity);

		// The tree is shown expanded.
		grid.setCollapse(false);


	}

	/**
	 * 构造单据字段树
	 *
	 * @param
	 * @param entityFieldContext
	 */
	public void buildBillTreeFieldsExt(EntityFieldContext entityFieldContext) {
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		IFormView view = entityFieldContext.getView();
		IDataModel model = entityFieldContext.getModel();
		String entityNumber = entityFieldContext.getEntityNumber();
		entityFieldContext.setNeedPrimaryKey(true);
		// Unlike addTreeEntryRow, clears the grid itself and keeps the whole build, view refresh
		// and cache update inside one beginInit/endInit pair.
		model.beginInit();
		model.deleteEntryData(treeEntryEntity);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		List<MainEntityType> entityTypes = new ArrayList<>();
		Boolean inhRelation = EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(
				HisModelController.getInstance().entityInhRelation(entityNumber));
		entityFieldContext.setInhRelation(inhRelation);
		entityTypes.add(mainType);
		for (MainEntityType mainEntityType : entityTypes) {
			view.getPageCache().put("rootEntityNumber", mainEntityType.getName());
			buildFldTreeRowExt(entityFieldContext, mainEntityType);
		}
		view.updateView(treeEntryEntity);
		// The model cache is updated before the tree is expanded and init ends.
		model.updateCache();
		TreeEntryGrid grid = view.getControl(treeEntryEntity);

		grid.setCollapse(false);
		model.endInit();

	}

	/**
	 * 构造字段树结构
	 *
	 * @param entityFieldContext
	 * @param mainType
	 */
	private void buildFldTreeRowExt(EntityFieldContext entityFieldContext, MainEntityType mainType) {
		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();
		String entityNumber = entityFieldContext.getEntityNumber();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();

		model.beginInit();
		// The entity's root row is appended first; pRow holds {its index, null} and serves as
		// parent for the entry rows.
		Integer[] pRow = new Integer[] {model.createNewEntryRow(treeEntryEntity), null};
		model.endInit();

		// Restores the saved id and pid of the root row from the snapshot entry stored under the
		// entity name.
		fillExistingRowIdAndPid(model, view, treeEntryEntity, mainType.getName(), dataMap, pRow[0]);
		// Registered so entitySortAndBuild can find the row to insert entry nodes under.
		entityIndexMapping.put(mainType.getName(), pRow);
		// Fills the root row as an entity row (isfield false) and locks its editable columns.
		fillPartialFieldsInfo(view, entityNumber, model, mainType.getDisplayName().toString(), mainType.getName(), pRow[0]);
		// Entry-level nodes and their fields are built under this root row.
		buildEntryTreeRow(entityFieldContext, mainType, pRow);
	}

	/**
	 * 构造分录字段树结构
	 *
	 * @param entityFieldContext
	 * @param mainType
	 * @param pRow
	 */
	private void buildEntryTreeRow(EntityFieldContext entityFieldContext, MainEntityType mainType, Integer... pRow) {
		IFormView view = entityFieldContext.getView();
		IDataModel model = entityFieldContext.getModel();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();

		// One-element arrays act as mutable holders shared with entitySortAndBuild; row -1 means
		// no placeholder row has been inserted yet.
		boolean[] isAllCheck = new boolean[] {false};
		int[] row = new int[] {-1};

		mainType.getAllEntities().entrySet();
		boolean isImport = entityFieldContext.isImportFlag();
		// Only Field items marked importable (import templates) or exportable (export templates)
		// qualify for the tree.
		List<EntityItem<?>> newItems = filterEntityItems(mainType, isImport);
		String mainEntityNumber = mainType.getName();
		// The form layout, sorted by parent and index, drives the field order.
		List<ControlAp<?>> aps = getFormMetadata(mainEntityNumber);
		// The entry to show comes from the view's configured entry key.
		String entryEntityKey = TemplateFormCommonUtil.getEntryEntityKey(entityFieldContext.getView());
		for (Map.Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
			EntityType entityType = entry.getValue();
			// Sub-entries are skipped, and of the rest only the entity whose name matches the
			// configured entry key is built.
			if (entityType instanceof SubEntryType) {
				continue;
			}
			if(entryEntityKey.equals(entityType.getName())) {
				buildEntryCollection(entry);
				entitySortAndBuild(entityFieldContext, mainType, newItems, aps, pRow, row, isAllCheck, entry);
			}else{
				continue;
			}

		}
		// Stored as set toString output, e.g. "[entryentity]".
		view.getPageCache().put("entryCollection", entryCollection.toString());
		view.getPageCache().put("subEntryCollection", subEntryCollection.toString());


		// 删除第一个空白行
		if (row[0] > 0) {
			// A placeholder row left at index above 0 means its entity had no properties, so the
			// empty node is removed.
			model.beginInit();
			model.deleteEntryRow(treeEntryEntity, row[0]);
			model.endInit();
		}
		// 添加该分录时才勾选上默认初始化
		if (isAllCheck[0]) {
			TemplateUtil.setIsMustInputTrue(model, pRow[0]);
			model.setValue(FIELD_ISDOWNLOADCOND, Boolean.TRUE, (int)pRow[0]);
			model.setValue(FIELD_ISCONDGETDATA, Boolean.TRUE, (int)pRow[0]);
		}
	}

	/**
	 * 实体属性排序、构造字段树
	 * @param entityFieldContext
	 * @param mainType
	 * @param newItems
	 * @param aps
	 * @param pRow
	 * @param row
	 * @param isAllCheck
	 * @param entry
	 */
	private void entitySortAndBuild(EntityFieldContext entityFieldContext, MainEntityType mainType, List<EntityItem<?>> newItems, List<ControlAp<?>> aps, Integer[] pRow, int[] row, boolean[] isAllCheck, Map.Entry<String, EntityType> entry) {
		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();
		Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		boolean isNeedPrimaryKey = entityFieldContext.isNeedPrimaryKey();
		EntityType entityType = entry.getValue();
		// link实体暂不做处理
		if (entityType instanceof LinkEntryType || entityType instanceof NameVersionEntryType) {
			// Link and name-version entries get no tree nodes.
			return;
		}

		String entityNodeId = entityType.getName();
		String entityNodeName = "";
		if (entityType.getDisplayName() != null) {
			entityNodeName = entityType.getDisplayName().toString();
		}
		IDataEntityType parentType = entityType.getParent();
		// The parent row comes from entityIndexMapping, by the parent entity's name, or by the
		// entity's own name when it has no parent.
		pRow = entityIndexMapping.get(parentType != null ? parentType.getName() : entityType.getName());

		if (row[0] < 0) {
			// The entity's node row is inserted under the parent row once and reused until
			// properties are added.
			model.beginInit();
			row[0] = model.insertEntryRow(treeEntryEntity, (int)pRow[0]);
			model.endInit();
		}
		// Entity node id and pid are restored from the snapshot key "main.entity".
		fillExistingRowIdAndPid(model, view, treeEntryEntity, mainType.getName() + "." + entityNodeId, dataMap, row[0]);

		// Properties without a name or rejected by isPropertyImport are dropped; isPropertyImport
		// also records range-field membership used by the sort.
		List<IDataEntityProperty> properties = entityType.getFields().values().stream()
				.filter(prop -> prop.getName() != null).filter(prop -> isPropertyImport(newItems, prop))
				.collect(Collectors.toList());
		// Custom fields from the saved template and page cache are appended as text properties.
		List<IDataEntityProperty> cusProperties = registerCusField(properties, model, view, mainType, entityType, treeEntryEntity);
		properties.addAll(cusProperties);
		// Sorts in place by layout, mandatory first, key columns in front, then by the saved
		// snapshot order.
		getSortProperties(view, properties, aps, dataMap != null ? dataMap.keySet() : null, entityType, isNeedPrimaryKey);

		boolean isAllChildrenCheck = true;

		// If any properties exist, child rows are inserted and row resets to -1 so the next entity
		// inserts its own node; otherwise the placeholder is removed later.
		if (!properties.isEmpty()) {
			isAllChildrenCheck = buildEntryFieldTreeRow(entityFieldContext, mainType, row[0], entry.getKey(), entityNodeId, entityNodeName, properties, entityType);
			if (!isAllChildrenCheck) {
				isAllCheck[0] = Boolean.FALSE;
			}
			row[0] = -1;
		}
	}
	/**
	 * 注册自定义字段
	 * @param pros
	 * @param model
	 * @param view
	 * @param mainEntityType
	 * @param entityType
	 * @param treeEntryEntity
	 * @return
	 */
	private List<IDataEntityProperty> registerCusField(List<IDataEntityProperty> pros, IDataModel model, IFormView view, MainEntityType mainEntityType, EntityType entityType, String treeEntryEntity) {
		// The left map holds checked system fields and the right map holds custom fields, both
		// from the saved template plus the page cache.
		Pair<Map<String, LinkedHashMap>, Map<String, LinkedHashMap>> pair = getCusField(model, view, mainEntityType, entityType, "tpltreeentryentity") ;
		//获取自定义字段
		Map<String, LinkedHashMap> cusField = pair.getRight();
		//获取系统字段
		Map<String, LinkedHashMap> sysField = pair.getLeft();
		List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(16);
		Set<String> cusFieldSet = Sets.newHashSetWithExpectedSize(16);
		for(Map.Entry<String, LinkedHashMap> fieldEntry : cusField.entrySet()){
			String key = fieldEntry.getKey();
			// Custom keys are "main.group.field", e.g. "demo.billhead.remark1" gives "remark1"; a
			// key with fewer than three parts makes this index throw.
			String fieldName = key.split("\\.")[2];
			cusFieldSet.add(fieldName);
			// Each custom field becomes a text property named and labelled by its field number.
			properties.add(registerCusFieldProps(fieldName,fieldName));
		}
		return properties;
	}
	/**
	 * 缓存自定义字段
	 * @param view
	 * @return
	 */
	public static void cacheCusField(IFormView view) {
		// Builds, per entity key (the part before ":"), the list of fieldnumber values of custom
		// rows in the current grid and stores it as JSON under "cusFieldList".
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = EntityTreeServiceHelper.getnEntityMap(view.getModel().getEntryEntity("tpltreeentryentity"));
		Map<String, List<String>> cusField = Maps.newLinkedHashMapWithExpectedSize(16);
		for(Map.Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : entityMap.entrySet()){
			String key = entry.getKey();

			String[] split = key.split(":");
			List<String> field = Lists.newArrayListWithCapacity(16);
			Map<String, LinkedHashMap<String, Object>> value = entry.getValue();
			for(Map.Entry<String, LinkedHashMap<String, Object>> fieldEntry : value.entrySet()){
				LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
				// iscusfield is unboxed, so every field entry must carry it.
				boolean isCusField = (Boolean)fieldData.get("iscusfield");
				String fieldNumber = (String)fieldData.get(FIELD_ENTITYNUMBER);
				String fieldName = (String) fieldData.get(FIELD_NAME);
				if(isCusField ){
					field.add(fieldNumber);
				}
			}
			// An entity with no custom rows still gets an empty list.
			cusField.put(split[0],field);
		}
		view.getPageCache().put("cusFieldList",SerializationUtils.toJsonString(cusField));
	}
	/**
	 * 获取缓存的自定义字段
	 * @return
	 */
	public Map<String, List<String>> getCusField(IFormView view) {
		// Returns the cached custom field lists, or an empty map when none are cached.
		String cusFieldList = view.getPageCache().get("cusFieldList");
		if(StringUtils.isNotBlank(cusFieldList)){
			return (Map<String, List<String>>)SerializationUtils.fromJsonString(cusFieldList, Map.class);
		}else{
			return Maps.newHashMap();
		}

	}
	/**
	 * 获取缓存的自定义字段
	 * @param model
	 * @param mainEntityType
	 * @param entityType
	 * @param treeEntryEntity
	 * @return
	 */
	private Pair<Map<String, LinkedHashMap>, Map<String, LinkedHashMap>> getCusField(IDataModel model, IFormView view, MainEntityType mainEntityType, EntityType entityType, String treeEntryEntity) {
		// Splits the saved template's fields for one entity into custom fields and checked system
		// fields, then adds custom fields known only from the page cache.
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = getnEntityMap(model, view);
		Map<String, LinkedHashMap> cusField = Maps.newLinkedHashMapWithExpectedSize(16);
		Map<String, LinkedHashMap> sysField = Maps.newLinkedHashMapWithExpectedSize(16);
		//获取自定义字段
		Map<String,List<String>> cacheCusField = getCusField(view);
		// For the main entity, groups whose key mentions both "billhead" and the main entity name
		// are scanned; for an entry, groups mentioning both the entry and main names.
		if(HRStringUtils.equals(mainEntityType.getName(),entityType.getName())){
			for(Map.Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : entityMap.entrySet()){
				String key = entry.getKey();
				Map<String, LinkedHashMap<String, Object>> value = entry.getValue();
				if(key.contains("billhead") && key.contains(mainEntityType.getName()) ){
					String mapKey = mainEntityType.getName() + "billhead";
					for(Map.Entry<String, LinkedHashMap<String, Object>> fieldEntry : value.entrySet()){
						String fieldKey = fieldEntry.getKey();
						LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
						boolean isCusField = (Boolean) fieldData.get("iscusfield");
						boolean isChecked = (Boolean) fieldData.get("ischecked");
						// A custom field goes to cusField even when unchecked; a system field is
						// kept only when ischecked.
						if(isCusField){
							cusField.put(fieldEntry.getKey(), fieldEntry.getValue());
						}else if(isChecked){
							sysField.put(fieldEntry.getKey(),fieldEntry.getValue());
						}
					}
				}
			}
		}else {
			for(Map.Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : entityMap.entrySet()){
				String key = entry.getKey();
				Map<String, LinkedHashMap<String, Object>> value = entry.getValue();
				if(key.contains(entityType.getName()) && key.contains(mainEntityType.getName()) ){
					for(Map.Entry<String, LinkedHashMap<String, Object>> fieldEntry : value.entrySet()){
						String fieldKey = fieldEntry.getKey();
						LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
						boolean isCusField = (Boolean) fieldData.get("iscusfield");
						boolean isChecked = (Boolean) fieldData.get("ischecked");
						if(isCusField){
							cusField.put(fieldEntry.getKey(), fieldEntry.getValue());
						}else if(isChecked){
							sysField.put(fieldEntry.getKey(),fieldEntry.getValue());
						}
					}
				}
			}
		}

		String mapKey = null;
		// Cache key form: "demo.billhead" for the header, "demo.entryentity" for an entry.
		if(HRStringUtils.equals(mainEntityType.getName(),entityType.getName())){
			mapKey = mainEntityType.getName() + ".billhead";
		}else{
			mapKey = mainEntityType.getName()+"."+entityType.getName();
		}

		// Cached names are added under "mapKey.field" with null values, so fields not yet saved
		// still register.
		List<String> pageFieldList = cacheCusField.get(mapKey);
		if(CollectionUtils.isNotEmpty(pageFieldList) && CollectionUtils.isNotEmpty(pageFieldList)){
			for(String fieldNum : pageFieldList){
				cusField.put(mapKey+"."+fieldNum,null);
			}
		}
		// Left is system fields, right is custom fields.
		return Pair.of(sysField, cusField);
	}
	/**
	 * 获取隐藏域字段对应体
	 * @param model
	 * @param view
	 * @return 返回key:实体FID:结构名称
	 */
	public static Map<String, Map<String, LinkedHashMap<String, Object>>> getnEntityMap(IDataModel model,IFormView view) {
		// The template id comes from this model, or from the parent view's model when this one has
		// none.
		Object pkValue = model.getDataEntity().getPkValue();
		HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hies_entry_tpl");
		if(Objects.isNull(pkValue)){
			pkValue  = view.getParentView().getModel().getDataEntity().getPkValue();
		}
		// An id of 0 means no saved id in the model; the id passed when the bill was opened is
		// tried instead, from this view for the template bill itself and from the parent view
		// otherwise.
		if(Objects.nonNull(pkValue) && pkValue.equals(0L)){
			BillShowParameter param;
			if("hies_entry_tpl".equals(view.getEntityId())){
				param = (BillShowParameter) view.getFormShowParameter();
			}else{
				param = (BillShowParameter) view.getParentView().getFormShowParameter();
			}

			if(!Objects.nonNull(param)){
				return Maps.newHashMapWithExpectedSize(16);
			}
			// A missing pkId is treated as 0.
			pkValue  = param.getPkId();
			if(Objects.isNull(pkValue)){
				pkValue = 0L;
			}
		}
		// An unsaved template has no stored tree, so an empty map is returned.
		if(Objects.nonNull(pkValue) && pkValue.equals(0L)){
			return Maps.newHashMapWithExpectedSize(16);
		}
		//数据库已经保存
		DynamicObject dynamicObject = baseServiceHelper.queryOne(pkValue);
		// The stored template's tree entries are converted to the entity map format.
		DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("tpltreeentryentity");
		return EntityTreeServiceHelper.getnEntityMap(dynamicObjectCollection);

	}
	/**
	 * 动态注册字段，将字段加入缓存
	 * @param fieldName
	 * @param displayName
	 * @return
	 */
	private IDataEntityProperty registerCusFieldProps(String fieldName, String displayName) {
		// Custom fields are text properties of 0 to 255 characters, named and labelled by the
		// field number.
		TextProp textProp = new TextProp();
		textProp.setMaxLenth(255);
		textProp.setMinLenth(0);
		textProp.setName(fieldName);
		textProp.setDisplayName(new LocaleString(displayName));
		// Not persisted and marked mandatory.
		textProp.setDbIgnore(true);
		textProp.setMustInput(true);
		return textProp;
	}

	/**
	 * 构造分录字段树结构
	 *
	 * @param entityFieldContext
	 * @param mainType
	 * @param row
	 * @param entryKey
	 * @param entityNodeId
	 * @param entityNodeName
	 * @param properties
	 * @param entityType
	 */
	private boolean buildEntryFieldTreeRow(EntityFieldContext entityFieldContext, MainEntityType mainType, int row, String entryKey, String entityNodeId, String entityNodeName,
			List<IDataEntityProperty> properties, EntityType entityType) {
		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();
		String entityNumber = entityFieldContext.getEntityNumber();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		boolean isAllChildrenCheck = true;
		model.beginInit();
		// One child row per property is inserted under the entity row; rows[i] belongs to
		// properties.get(i).
		int[] rows = model.batchInsertEntryRow(treeEntryEntity, row, properties.size());
		model.endInit();
		// Field tips are only loaded for import templates; export builds use an empty map.
		Map<String, String> fieldTips = entityFieldContext.isImportFlag() ? MethodUtil.getFieldTips(entityNumber, false) : new HashMap<>(0);

		// 获取字段的备注，依次添加到字段树中 <分录key，备注>
		Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(entityNumber);
		// Field control metadata supplies default comments for import descriptions.
		model.beginInit();
		int i = 0;
		for (IDataEntityProperty property : properties) {
			// buildFldTreeNode returns whether the field is mandatory; one optional field makes
			// the entity row not all-checked.
			if (!buildFldTreeNode(entityFieldContext, property, rows[i], mainType, entityType, fieldTips, fieldApMap)) {
				isAllChildrenCheck = false;
			}
			++i;
		}
		// 填充子表基础信息
		fillPartialFieldsInfo(view, entityNumber, model, entityNodeName, entityNodeId, row);
		// The entity row's mandatory, import and download flags are set only when every child is
		// mandatory, e.g. three fields with one optional leave them false.
		TemplateUtil.setIsMustInput(model, isAllChildrenCheck, row);
		TemplateUtil.setIsImport(model, isAllChildrenCheck, row);
		model.setValue(FIELD_ISDOWNLOADCOND, isAllChildrenCheck, row);
		model.setValue(FIELD_ISCONDGETDATA, isAllChildrenCheck, row);

		// The first registration of an entry wins; the value is {entity row, last child row}.
		if (!entityIndexMapping.containsKey(entryKey)) {
			entityIndexMapping.put(entryKey, new Integer[] {row, rows[rows.length - 1]});
		}
		model.endInit();
		return isAllChildrenCheck;
	}

	/**
	 * 注册字段树节点
	 *
	 * @param entityFieldContext
	 * @param fldProperty
	 * @param row
	 * @param mainType
	 * @param entityType
	 * @param fieldTips
	 */
	private boolean buildFldTreeNode(EntityFieldContext entityFieldContext, IDataEntityProperty fldProperty, int row, MainEntityType mainType, EntityType entityType,
			Map<String, String> fieldTips, Map<String, ControlAp<?>> fieldApMap) {
		String entityNumber = entityFieldContext.getEntityNumber();
		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();
		String treeEntryEntity = entityFieldContext.getTreeEntryEntity();
		boolean isImportTpl = entityFieldContext.isImportFlag();
		boolean isOpen = entityFieldContext.isOpenFlag();
		Map<String, LinkedHashMap<String, Object>> dataMap = entityFieldContext.getDataMap();
		// 字段显示名称,字段名称
		DynamicProperty prop = (DynamicProperty) fldProperty;
		// The label falls back to the property name when no display name exists.
		String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
		String fieldNumber = prop.getName();
		// 特殊处理内码、上级内码
		model.setValue("childentity", entityNumber, row);
		// A primary key is labelled with the localized id name, and an entry's key is qualified,
		// e.g. "entryentity.id"; a tree entry's pid becomes "entryentity.pid" with the superior-id
		// label.
		if (prop.getParent() != null && prop == prop.getParent().getPrimaryKey()) {
			fldNodeName = RES_ID_NAME;
			if (prop.getParent() instanceof EntryType && !fieldNumber.contains(".")) {
				fieldNumber = prop.getParent().getName() + "." + prop.getName();
			}
		} else if (prop.getName().equals("pid") && prop.getParent() instanceof TreeEntryType) {
			fldNodeName = RES_SUPERIOR_ID_NAME;
			fieldNumber = prop.getParent().getName() + "." + prop.getName();
		}
		// 必录字段名称特殊处理
		if(isMustInputField(fldProperty)) {
			// Required fields get a "*" suffix, and ismustinput is later derived from that suffix.
			fldNodeName = fldNodeName+ "*";
		}

		// Saved id and pid are restored before the row's values are set.
		if (dataMap != null) {
			DynamicObject rowObj = model.getEntryRowEntity(treeEntryEntity, row);
			restoreExistedRowInfo(mainType, dataMap, prop, entityNumber, rowObj, entityType);
		}

		// The label is written after restoring, so it reflects current metadata.
		model.setValue(FIELD_NAME, fldNodeName, row);
		boolean ismustinput = fldNodeName.endsWith("*");
		// The full name matches the keys getNewPropMap puts in newPropMap, e.g. "demo.name" or
		// "demo.entryentity.id".
		String propFullName = setPropFullName(view, mainType, prop);

		boolean isNewProp = newPropMap.containsKey(propFullName);
		String importType;
		// Inside a child form the model may lack importtype; any exception falls back to the
		// parent view's model.
		try{
			importType = (String) view.getModel().getValue("importtype");
		}catch (Exception ex){
			importType = (String) view.getParentView().getModel().getValue("importtype");
		}

		boolean isNew = !model.getDataEntity().getDataEntityState().getFromDatabase();

		boolean isUpdateType = OprCategory.isUpdate(importType);
		// A required field already in the saved snapshot on an open import template is pre-checked
		// as mandatory on a new template, and for update imports its mandatory and import columns
		// are locked.
		if(ismustinput && !isNewProp && isImportTpl && isOpen) {
			if(isNew){
				TemplateUtil.setIsMustInputTrue(model, row);
				model.setValue("ischecked", Boolean.TRUE, row);
			}
			if(isUpdateType){
				view.setEnable(Boolean.FALSE, row, new String[]{"ismustinput", "isimport"});
			}
			}
		// With the history template, the "bsed" case gets the same forced, locked treatment.
		if (entityFieldContext.isInhRelation()){
			if(FIELD_HIS_BSED.equals(entityNumber)){
				if(isNew){
					TemplateUtil.setIsMustInputTrue(model, row);
					model.setValue("ischecked", Boolean.TRUE, row);
				}
				if(isUpdateType){
					view.setEnable(Boolean.FALSE, row, new String[]{"ismustinput", "isimport"});
				}
			}
		}
		// Unique-key fields are matched exactly against the comma-separated list, e.g.
		// "number,name" matches "name" but not "nam".
		if (isUniqueval(entityFieldContext.getUniqueVal(),fieldNumber)){
			if(isNew){
				TemplateUtil.setIsMustInputTrue(model, row);
				model.setValue("ischecked", Boolean.TRUE, row);
			}
			if(isUpdateType){
				view.setEnable(Boolean.FALSE, row, new String[]{"ismustinput", "isimport"});
			}
		}

		// Sheet options apply only to imported basedata or multi-basedata fields; every other row
		// has them cleared and locked.
		Boolean isImportValue = (Boolean)model.getValue(FIELD_ISIMPORT, row);
		if(Boolean.FALSE.equals(isImportValue) || (!(fldProperty instanceof BasedataProp) && !(fldProperty instanceof MulBasedataProp))){
			model.setValue("issheet","",row);
			model.setValue("sheetbdfields","",row);
			view.setEnable(Boolean.FALSE, row, new String[] {"issheet","sheetbdfieldnames"});
		}
		 // Fields not imported cannot edit display name, default or import description.
		 if(Boolean.FALSE.equals(isImportValue)){
			 view.setEnable(Boolean.FALSE, row, new String[] {"displayname", "defvalname",FIELD_FIELDIMPORTDESC});
		 }
		//设置字段对应分录实体属性
		model.setValue(FIELD_ENTITYNUMBER, fieldNumber, row);
		// 该字段作为基础信息，如子表number等
		model.setValue(FIELD_ISFIELD, Boolean.TRUE, row);
		//设置基础资料筛选信息
		initBdFormatConfig(entityFieldContext, fldProperty, row);
		
		// Export templates skip import descriptions; the return value is still the mandatory flag.
		if (!isImportTpl) {
			return ismustinput;
		}

		// No tips loaded means no description is derived.
		if (MapUtils.isEmpty(fieldTips)) {
			return ismustinput;
		}

		// A description is derived only when the row has none. The default comment and tip are
		// joined with a newline, or either alone is used.
		OrmLocaleValue fieldImportDesc = (OrmLocaleValue)model.getValue(FIELD_FIELDIMPORTDESC, row);
		if (ObjectUtils.isEmpty(fieldImportDesc) || StringUtils.isBlank(fieldImportDesc.toString())) {
			String defaultComment = MethodUtil.getDefaultComment(fldProperty, fieldApMap, true);
			// 如果备注为空就取提示语
			String tips = fieldTips.get(fieldNumber);
			// Prefers the default comment and appends the tip below it when both exist.
			if (StringUtils.isNotBlank(defaultComment)) {
				if (StringUtils.isNotBlank(tips)) {
					TemplateUtil.setImportDesc(model, defaultComment.concat("\n").concat(tips), row);
				} else {
					TemplateUtil.setImportDesc(model, defaultComment, row);
				}
			} else {
				if (StringUtils.isNotBlank(tips)) {
					// 判断是否含有\n 有则替换返回
					String[] split = tips.split("\\\\n");
					// Tips holding a literal backslash-n have it turned into real line breaks,
					// e.g. "a\nb" text gives "a" and "b" on two lines.
					if (split.length > 1) {
						List<String> arrayList = new ArrayList<>(split.length);
						Collections.addAll(arrayList, split);
						tips = String.join("\n", arrayList);
					}
					TemplateUtil.setImportDesc(model, tips, row);
				}
			}
		}
		return ismustinput;
	}
	/**
	 * 判断是否为必录字段
	 * @param fldProperty
	 * @return
	 */
	public static boolean isMustInputField(IDataEntityProperty fldProperty) {
		// True for field, basedata or multi-basedata properties whose metadata flags them
		// required; any other property type returns false.
		return fldProperty instanceof FieldProp && ((FieldProp)fldProperty).isMustInput()
				|| fldProperty instanceof BasedataProp && ((BasedataProp)fldProperty).isMustInput()
				|| fldProperty instanceof MulBasedataProp && ((MulBasedataProp)fldProperty).isMustInput();
	}
	/**
	 * 根据实体的关联关系和配置过滤字段
	 *
	 * @param
	 * @param mainType
	 * @return
	 */
	public static List<EntityItem<?>> filterEntityItems(MainEntityType mainType, boolean isImport) {
		// Reads the runtime entity metadata to get the designer items and their import and export
		// features.
		EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity), MetaCategory.Entity);
		List<EntityItem<?>> entityItems = entityMetadata.getItems();
		boolean isExpt = !isImport;
		// Keeps only Field items: exportable ones when isImport is false, importable ones
		// otherwise.
		return entityItems.stream().filter(item -> item instanceof Field
				&& (isExpt ? ((Field)item).getFeatures().isExportable() : ((Field)item).getFeatures().isImportable()))
				.collect(Collectors.toList());
	}

	/**
	 * 获取表单元数据
	 *
	 * @param formId
	 * @return
	 */
	private List<ControlAp<?>> getFormMetadata(String formId) {
		// Layout controls are read from the entity's form metadata and sorted so that
		// getSortProperties can order fields as the form shows them.
		FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(
				MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
		List<ControlAp<?>> aps = formMetadata.getItems();
		// Controls without a parent come first, then by parent id, then by index within the same
		// parent.
		Collections.sort(aps, new Comparator<ControlAp<?>>() {
			@Override
			public int compare(ControlAp<?> o1, ControlAp<?> o2) {
				int compareValue = 0;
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
			}
		});
		return aps;
	}

	/**
	 * 填充内码、上级内码
	 *
	 * @param model
	 * @param formView
	 * @param treeEntryEntity
	 * @param nodeName
	 * @param dataMap
	 * @param row
	 */
	private void fillExistingRowIdAndPid(IDataModel model, IFormView formView, String treeEntryEntity, String nodeName, Map<String, LinkedHashMap<String, Object>> dataMap, int row) {
		// Copies a saved row's id and pid into the rebuilt row found by nodeName, so the row keeps
		// its identity; with no snapshot or no match it does nothing.
		if (dataMap != null && !dataMap.isEmpty()) {
			DynamicObject rowObj = model.getEntryRowEntity(treeEntryEntity, row);
			Map<String, Object> rootData = dataMap.get(nodeName);
			if (rootData != null) {
				rowObj.set(FIELD_ID, rootData.get(FIELD_ID));
				rowObj.set(FIELD_PID, rootData.get(FIELD_PID));
			}
		}
	}

	/**
	 * 设置实体的基础信息
	 *
	 * @param view
	 * @param number
	 * @param model
	 * @param entityName
	 * @param entityNumber
	 */
	private void fillPartialFieldsInfo(IFormView view, String number, IDataModel model, String entityName, String entityNumber, int row) {
		// Entity rows: owning entity, display name and key are set, isfield is false, and every
		// editable column plus the operation column is locked.
		model.beginInit();
		model.setValue(FIELD_ENTITYFID, number, row);
		model.setValue(FIELD_ENTITYNAME, entityName, row);
		// isfield false is what separates entity rows from field rows in the readers above.
		model.setValue(FIELD_ISFIELD, Boolean.FALSE, row);
		model.setValue(FIELD_ENTITYNUMBER, entityNumber, row);
		model.setValue("issheet","",row);
		view.setEnable(Boolean.FALSE, row, new String[]{"entitydescription", "displayname", "defvalname",
				"defvalprop", FIELD_FIELDIMPORTDESC, "imptattr", "exptattr","issheet","sheetbdfieldnames"});
		view.setEnable(Boolean.FALSE, row, new String[]{"operationcolumnap"});
		model.endInit();
	}
	/**
	 * 收集EntityType
	 * @param entry
	 */
	private void buildEntryCollection(Map.Entry<String, EntityType> entry) {
		// Sub-entries go to their own set; other entry types to entryCollection; everything else
		// is ignored.
		if(entry.getValue() instanceof SubEntryType){
			subEntryCollection.add(entry.getKey());
		}else if(entry.getValue() instanceof EntryType){
			entryCollection.add(entry.getKey());
		}
	}
	/**
	 *
	 * @return 判断本实体是否展开必录
	 */
	private static boolean isUniqueval(String mainentityuniqueval, String entityNumber) {
		// True when the comma-separated list contains the number exactly; blank or null lists
		// return false.
		boolean isEnableEdit = false;
		if (StringUtils.isNotBlank(mainentityuniqueval)){
			String[] split = mainentityuniqueval.split(",");
			List<String> uniquevalList = Arrays.asList(split);
			if(uniquevalList.contains(entityNumber)){
				isEnableEdit = true;
			}
		}
		return isEnableEdit;
	}

	/**
	 * 填充已存在的内码、上级内码
	 *
	 * @param mainType
	 * @param dataMap
	 * @param prop
	 * @param entityNumber
	 * @param rowObj
	 */
	private void restoreExistedRowInfo(MainEntityType mainType, Map<String, LinkedHashMap<String, Object>> dataMap, DynamicProperty prop, String entityNumber, DynamicObject rowObj, EntityType entityType) {
		// Copies id and pid from the snapshot key "main.entityNumber" unless the
		// "parent.entityNumber" key is registered in acrossPropMap for this main entity, in which
		// case nothing is copied.
		String mainEntityName = mainType.getName();
		String fullPropNumber = mainEntityName + "." + entityNumber;
		// 拼接上当前分录key
		String curPropNumber = "";
		if (prop.getParent() == null) {
			curPropNumber = entityType.getName() + "." + entityNumber;
		} else {
			curPropNumber = prop.getParent().getName() + "." + entityNumber;
		}
		//处理跨实体
		boolean isAcross = false;
		// The parent name falls back to the entity type when the property has none.
		if( acrossPropMap.containsKey(mainEntityName) && acrossPropMap.get(mainEntityName).containsKey(curPropNumber)){
			fullPropNumber = curPropNumber;
			isAcross = true;
		}
		Map<String, Object> fieldRow = dataMap.get(fullPropNumber);
		// Cross-entity properties keep fresh ids.
		if (fieldRow != null && !isAcross) {
			rowObj.set("id", fieldRow.get("id"));
			rowObj.set("pid", fieldRow.get("pid"));
		}
	}

	/**
	 * 判断是否允许导入
	 *
	 * @param newItems
	 * @param prop
	 * @return
	 */
	public boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
		// 附件相关字段不展示
		if (prop instanceof AttachmentProp || prop instanceof AttachmentCountProp) {
			return false;
		}
		// Id and seq are never listed as normal fields; primary keys are added later by
		// getSortProperties.
		if ("id".equalsIgnoreCase(prop.getName()) || "seq".equalsIgnoreCase(prop.getName())) {
			return false;
		}

		// Flex and item-class properties depend on a control field, which must also be present in
		// the items for the property to qualify.
		String controlKey = null;
		if (prop instanceof FlexProp) {
			controlKey = ((FlexProp)prop).getBasePropertyKey();
		}

		if (prop instanceof ItemClassProp) {
			controlKey = ((ItemClassProp)prop).getTypePropName();
		}

		// Both flags are found by one scan over the items that filterEntityItems kept.
		boolean existControlField = false;
		boolean existProp = false;
		for (EntityItem<?> item : newItems) {
			//日期范围字段
			if(item instanceof DateRangeField){
				// A start or end property of a date range field counts as present, and its range
				// key is recorded for sorting.
				DateRangeField field  = (DateRangeField)item;
				if(field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())){
					dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(),field.getKey());
					existProp = true;
					break;
				}
			}else if(item instanceof TimeRangeField){
				TimeRangeField field = (TimeRangeField)item;
				if(field.getStartDateFieldKey().equals(prop.getName()) || field.getEndDateFieldKey().equals(prop.getName())) {
					dataRangeMap.put(prop.getParent().getName() + "." + prop.getName(),field.getKey());
					existProp = true;
					break;
				}
			}
			//其他辅助字段
			if (controlKey != null && controlKey.equals(item.getKey())) {
				// Seeing the control field before the property lets the scan stop at the property.
				existControlField = true;
			}
			//字段名称相等
			if (prop.getName().equals(item.getKey())) {
				// A matching item sets existProp.
				existProp = true;
				// 辅助字段不存在就不显示
				if (controlKey != null && !existControlField) {
					// When the control field has not been seen yet, the scan goes on to look for
					// it.
					continue;
				} else {
					break;
				}
			}
		}
		// e.g. a flex property whose base key is missing from the items returns false even though
		// the property itself is present.
		return existProp && (controlKey == null || existControlField);
	}

	/**
	 * 对字段重新排序
	 *
	 * @param properties
	 * @param aps
	 * @param currSort
	 */
	private void getSortProperties(IFormView formView, List<IDataEntityProperty> properties, List<ControlAp<?>> aps, Set<String> currSort, EntityType entityType, boolean isNeedPrimaryKey) {
		// Sorts the list in place in four steps: layout order, required first, key columns in
		// front, then saved snapshot order. j marks the next front slot.
		int j = 0;
		for (ControlAp<?> ap : aps) {
			if (!(ap instanceof FieldAp)) {
				continue;
			}
			for (int i = 0; i < properties.size(); i++) {
				IDataEntityProperty prop = properties.get(i);
				// Each field control moves its matching property to position j, so properties
				// follow the form layout.
				if (ap.getKey().equals(prop.getName())) {
					Collections.swap(properties, i, j++);
					break;
				}
				// For range fields, the root entity name is used to look up dataRangeMap, so start
				// and end fields move to where the range control sits.
				IDataEntityType rootEntityType = prop.getParent();
				if (rootEntityType != null) {
					while (rootEntityType.getParent() != null) {
						rootEntityType = rootEntityType.getParent();
					}
					String propFullName = rootEntityType.getName() + "." + prop.getName();
					if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(ap.getKey())) {
						Collections.swap(properties, i, j++);
					}
				}
			}
		}
		// 按必录和非必录重新排序
		List<IDataEntityProperty> mustInputProps = new ArrayList<>();
		// Stable split: required field properties keep their relative order ahead of optional
		// ones.
		List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
		for(IDataEntityProperty property : properties){
			if(property instanceof FieldProp && ((FieldProp)property).isMustInput()){
				mustInputProps.add(property);
			}else{
				notMustInputProps.add(property);
			}
		}
		mustInputProps.addAll(notMustInputProps);
		properties.clear();
		properties.addAll(mustInputProps);
		// 用于添加树形关系字段pid（在第1个位置）和当前编辑的实体内码id(主实体第一个位置，分录实体第2个位置)
		if (isNeedPrimaryKey) {
			// tmpltype is read from the page cache; export templates get no key columns.
			String templateType = formView.getPageCache().get("tmpltype");
			//非导出模板，都默认加上内码字段
			if(entityType != null && !"EXPT".equalsIgnoreCase(templateType)){
				// For tree entries, pid is inserted first and then pushed to second place by the
				// primary key.
				if (entityType instanceof TreeEntryType) {
					properties.add(0, entityType.getProperty("pid"));
				}

				// The primary key ends up at index 0.
				properties.add(0, entityType.getPrimaryKey());
			}
		}
		// With a saved snapshot, its order is applied last and the properties missing from it are
		// recorded in newPropMap.
		if (currSort != null){
			//排序
			sortPropertiesByDataMap(formView, properties, currSort, entityType);
			//保存变更的字段
			getNewPropMap(formView, properties, currSort, entityType);
		}
	}

	/**
	 * 对字段根据缓存变更排序,剔除删除的字段
	 * @param formView
	 * @param properties
	 * @param currSort
	 * @param entityType
	 */
	private void sortPropertiesByDataMap(IFormView formView, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entityType) {
		// Moves each property named by a saved key to the next front slot, in key order. e.g. keys
		// ["demo.b","demo.a"] and [a,b,c] give [b,a,c].
		String rootEntityNumber = formView.getPageCache().get("rootEntityNumber");
		int j = 0;
		List<String> currSortList = new ArrayList<>(currSort);
		if (currSortList.size() > 0) {
			// For a main entity, properties listed for other root entities in acrossPropMap are
			// removed and this root's are appended.
			if (entityType instanceof MainEntityType) {
				handleAcrossedProperties(properties, rootEntityNumber);
			}
			for (String key : currSortList) {
				for (int i = 0; i < properties.size(); i++) {
					IDataEntityProperty prop = properties.get(i);
					// By default, saved keys are "root.prop".
					String propFullName = rootEntityNumber + "." + prop.getName();
					String newProp = "";
					if (prop.getParent() == null){
						newProp = entityType.getName() + "." + prop.getName();
					}else{
						newProp = prop.getParent().getName() + "." + prop.getName();
					}
					// 处理跨实体字段
					if(acrossPropMap.containsKey(rootEntityNumber) && acrossPropMap.get(rootEntityNumber).containsKey(newProp)){
						// Cross-entity properties use their "parent.prop" key.
						propFullName = newProp;
					}else if("FID".equals(prop.getAlias())){
						// A property whose alias is "FID" is keyed "root.parent.prop", e.g.
						// "demo.entryentity.id".
						propFullName = rootEntityNumber + "." + newProp;
					}
					// The first match for a key is swapped into slot j, ending that key's search.
					if (key.equals(propFullName)) {
						Collections.swap(properties, i, j++);
						break;
					} else {
						// A range start or end field whose range key equals the saved key is also
						// moved, without ending the search.
						if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(key)) {
							Collections.swap(properties, i, j++);
						} else {
							continue;
						}
					}
				}
			}
		}
	}

	/**
	 * 处理跨实体属性
	 * @param properties
	 * @param rootEntityNumber
	 */
	private void handleAcrossedProperties(List<IDataEntityProperty> properties, String rootEntityNumber) {
		//删除其他实体下的跨实体属性
		for(Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossPropMap.entrySet()){
			// Properties of other roots are removed from the list; those of the current root are
			// appended when non-null.
			String entityNumber = entry.getKey();
			if(!StringUtils.equals(rootEntityNumber,entityNumber)){
				for(IDataEntityProperty property : entry.getValue().values()){
					properties.remove(property);
				}
			}else{
				if(acrossPropMap.containsKey(rootEntityNumber)){
					for(IDataEntityProperty property : acrossPropMap.get(rootEntityNumber).values()){
						if(property != null){
							properties.add(property);
						}
					}
				}
			}
		}

	}

	/**
	 * 收集最新用户变更字段
	 * @param formView
	 * @param properties
	 * @param currSort
	 * @param entityType
	 */
	private void getNewPropMap(IFormView formView, List<IDataEntityProperty> properties, Set<String> currSort, EntityType entityType) {
		// On the first key, every property's full name is added; then each saved key is removed.
		// e.g. [a,b,c] with saved keys demo.a and demo.b leave only demo.c, the property missing
		// from the snapshot.
		List<String> currSortList = new ArrayList<>(currSort);
		if (currSortList.size() > 0) {
			boolean isNewPropMap = false;
			for (String key : currSortList) {
				for (int i = 0; i < properties.size(); i++) {
					IDataEntityProperty prop = properties.get(i);
					String propFullName = setPropFullName(formView,entityType,prop);
					// Properties are added just once, during the first key's pass.
					if(!isNewPropMap){
						if(!newPropMap.containsKey(propFullName)){
							newPropMap.put(propFullName,prop);
						}
					}
				}
				isNewPropMap = true;
				// Removes a saved key; keys that name no property are ignored.
				if(newPropMap.containsKey(key)){//key表示用户删除的字段
					newPropMap.remove(key);
				}
			}
		}
	}
	/**
	 * 设置字段fullNumber
	 * @param formView
	 * @param entityType
	 * @param prop
	 * @return
	 */
	private String setPropFullName(IFormView formView, EntityType entityType, IDataEntityProperty prop) {
		// Needs rootEntityNumber in the page cache, put there by the tree builders.
		String rootEntityNumber = formView.getPageCache().get("rootEntityNumber");
		String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
		if(!(entityType instanceof MainEntityType)){
			pkFullName = rootEntityNumber + "." + pkFullName;
		}
		// Primary keys use "entity.pk", prefixed with the root for entries, e.g. "demo.id" and
		// "demo.entryentity.id"; other properties use "root.prop", e.g. "demo.name".
		String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName : rootEntityNumber + "." + prop.getName();
		return  propFullName;
	}

	/**
	 * 构建主数据字段树节点
	 *
	 * @param view
	 * @param parameter
	 * @param isShowId 是否展示内码、上级内码字段
	 * @param val      实体前缀与#后面拼接用来区分树节点的key
	 * @param isImport true:导入，false：导出
	 * @param filter   单据明细特有
	 * @return
	 */
	public static TreeNode buildBillTreeNodes(IFormView view, QueryEntityTreeBuildParameter parameter, boolean isShowId, String val, boolean isImport,
			List<String> filter) {
		// Root node id is the main entity name plus val, so several trees can share one view.
		MainEntityType mainType = parameter.getMainType();
		// TreeNode
		TreeNode billNode = new TreeNode("", mainType.getName() + val, mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		// 本实体的字段树节点缓存
		List<TreeNode> fldNodes = buildFldTreeNodes(view, parameter, isShowId, isImport, filter);
		// Nodes are indexed by id so each node can find its parent by parentid.
		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}
		// 构造分录节点
		List<TreeNode> entryNodes = buildEntryFldRefPropNodes(view, mainType, null, null, billNode, mainType.getName(), parameter.isDynamicText(), isShowId, filter);
		// Entry nodes go straight under the root.
		billNode.addChildren(entryNodes);
		// 分级处理节点路径
		for (TreeNode node : fldNodes) {
			// A field node whose parent is not among the built nodes is re-parented to the root;
			// the others attach to their parent node.
			TreeNode parentNode = nodeMap.get(node.getParentid());
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}

	/**
	 * 递归构建字段树节点
	 *
	 * @param view
	 * @param parameter
	 * @param isShowId 是否展示内码、上级内码字段
	 * @param isImport true:导入，false：导出
	 * @param filter   单据明细特有
	 * @return
	 */
	public static List<TreeNode> buildFldTreeNodes(IFormView view, QueryEntityTreeBuildParameter parameter, boolean isShowId, boolean isImport, List<String> filter) {
		// Flattens the child query entities of the first query entity list element into nodes,
		// then repeats for the next element.
		List<TreeNode> nodes = new ArrayList<>();
		parameter.getMainType();
		List<TreeNode> entityFldNodes = new ArrayList<>();
		if (parameter.getQueryEntityList() != null) {
			// Only the first element's children are built in this pass.
			List<QueryEntityTreeNode> queryChildEntityList = parameter.getQueryEntityList().get(0).getChildList();
			if (queryChildEntityList != null) {
				for (QueryEntityTreeNode queryEntityTreeNode : queryChildEntityList) {
					MainEntityType queryentityType = EntityMetadataCache
							.getDataEntityType(queryEntityTreeNode.getEntityNumber());

					// Each child query entity node uses its alias as id and the first element's
					// alias as parent.
					TreeNode queryentityNode = new TreeNode(parameter.getQueryEntityList().get(0).getEntityAlias(),
							queryEntityTreeNode.getEntityAlias(), queryentityType.getDisplayName().toString());
					entityFldNodes.add(queryentityNode);
					// 单据头信息
					TreeNode entityNode = new TreeNode(queryEntityTreeNode.getEntityAlias(),
							queryEntityTreeNode.getEntityAlias() + "billhead",
							ResManager.loadKDString("单据头", HiesEntryRes.TemplateEntityFieldUtil_0.resId(),
									"hrmp-hies-entry"));
					entityNode.setIsOpened(false);
					// 本实体的字段树节点缓存
					List<TreeNode> entryNodes = buildEntryFldRefPropNodes(view, queryentityType, null, null, queryentityNode, queryEntityTreeNode.getEntityAlias(),
							parameter.isDynamicText(), isShowId, filter);
					List<TreeNode> refNodes = buildBDFldRefPropNodes(view, queryentityType, null, null, queryentityNode, queryEntityTreeNode.getEntityAlias(),
							parameter.isDynamicText(), isShowId, isImport, filter);
					if (isShowId) {
						// id字段要放在第一个位置
						TreeNode idNode = new TreeNode(queryentityType.getName(), queryentityType.getName() + ".id", "id");
						entityFldNodes.add(idNode);
					}
					if (refNodes.size() > 0) {
						entityFldNodes.addAll(refNodes);
					}
					if (entryNodes.size() > 0) {
						entityFldNodes.addAll(entryNodes);
					}
				}
			}
		}
		nodes.addAll(entityFldNodes);

		// Removes the first element from the parameter's own list before recursing, so after the
		// call one element remains.
		if (parameter.getQueryEntityList() != null && parameter.getQueryEntityList().size() > 1) {
			// 需要将第一个移除
			parameter.getQueryEntityList().remove(0);
			List<TreeNode> nextNodes = buildFldTreeNodes(view, parameter, isShowId, isImport, filter);
			nodes.addAll(nextNodes);
		}
		return nodes;
	}

	/**
	 * 构造分录节点下的引用属性树节点列表
	 *
	 * @param view
	 * @param bdType
	 * @param matchedProperty
	 * @param matchedClassType
	 * @param bdFldNode
	 * @param prefix
	 */
	private static List<TreeNode> buildEntryFldRefPropNodes(IFormView view, MainEntityType bdType, IDataEntityProperty matchedProperty, Class<?> matchedClassType,
			TreeNode bdFldNode, String prefix, boolean isDynamicText, boolean isShowId, List<String> filter) {
		// Builds one node per entry of bdType that matches the view's configured entry key, with
		// that entry's valid fields as children.
		List<TreeNode> refNodes = new ArrayList<>();
		IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdType.getName());
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
		// Other entries are skipped.
		String entryEntityKey = TemplateFormCommonUtil.getEntryEntityKey(view);
		for (IDataEntityProperty property : properties) {
			if (property instanceof EntryProp) {
				EntryProp entryProp = (EntryProp)property;
				if(entryProp.getParent().getName() == dataEntityType.getName()){
					//过滤非当前实体的分录、临时二开只展示通用分录属性
					IDataEntityType entryEntitytype = entryProp.getItemType();
					if(!entryEntityKey.equals(entryEntitytype.getName())){
						continue;
					}
					// Import items filter the entry fields whatever the template type.
					List<EntityItem<?>> newItems = TemplateEntityFieldUtil.filterEntityItems(bdType, Boolean.TRUE);
					DataEntityPropertyCollection entryProperties = entryEntitytype.getProperties();
					List<IDataEntityProperty> validProperties = getValidProperties(newItems,entryProperties, filter);
					List<ControlAp<?>> aps = TemplateEntityFieldUtil.newInstance().getFormMetadata(bdType.getName());
					// Entry fields are sorted by form layout only; no key columns or snapshot
					// order.
					TemplateEntityFieldUtil.newInstance().getSortProperties(view, validProperties, aps, null, bdType, false);
					// An entry with no valid fields ends the scan and returns the nodes built so
					// far.
					if(CollectionUtils.isEmpty(validProperties)){
						return refNodes;
					}
					// Entry node id is "prefix.entryProp", e.g. "demo.entryentity", and its
					// children use it as prefix.
					TreeNode entityNode = new TreeNode(bdFldNode.getId(), prefix + "." + property.getName(),  property.getDisplayName().toString());
					entityNode.setIsOpened(false);
					String prefixEntrty = prefix + "." + property.getName();
					for(IDataEntityProperty entryProperty :validProperties){
						String entryPropertyName = entryProperty.getName();
						// Id, seq, "_id" long fields, system fields, audit fields, rejected fields
						// and names in filter are skipped; filter is an exclusion list.
						if("id".equals(entryPropertyName) || "seq".equals(entryPropertyName) || (entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp)){
							continue;
						}
						if(!(entryProperty instanceof IFieldHandle) || ((IFieldHandle)entryProperty).isSysField()){
							continue;
						}
						//只支持除创建字段、创建日期之外的字段
						if(property instanceof CreateDateProp || property instanceof ModifyDateProp || property instanceof CreaterProp || property instanceof ModifierProp){
							continue;
						}
						if(!templateEntityFieldUtil.isPropertyImport(newItems,entryProperty)){
							continue;
						}
						String name = entryProperty.getName();
						if (CollectionUtils.isNotEmpty(filter) && filter.contains(name)) {
							continue;
						}
						//四级字段不支持
						if (entryProperty instanceof EntryProp) {
							continue;
						}

						// Child ids are "prefix.entry.field", wrapped in braces when isDynamicText
						// is set.
						TreeNode fldNode = buildFldTreeNode(entryProperty, matchedProperty, matchedClassType, entityNode, prefixEntrty, isDynamicText);
						// 引用类型
						if (entryProperty instanceof BasedataProp) {
							// Basedata fields that fail the type match are built again without it,
							// so they still appear.
							if (fldNode == null) {
								fldNode = buildFldTreeNode(entryProperty, null, null, entityNode, prefixEntrty, isDynamicText);
							}
							BasedataProp bdProp = (BasedataProp)entryProperty;
							entityNode.addChild(fldNode);
						} else {
							if(fldNode != null){
								entityNode.addChild(fldNode);
							}
						}
					}
					refNodes.add(entityNode);
				}
			}
		}
		return refNodes;
	}

	/**
	 * 获取分录有效字段
	 * @param newItems
	 * @param entryProperties
	 * @param filter
	 * @return
	 */
	private static List<IDataEntityProperty> getValidProperties(List<EntityItem<?>> newItems, List<IDataEntityProperty> entryProperties ,List<String> filter) {
		// Keeps the entry properties that can be edited in a template, in input order.
		TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
		List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(entryProperties.size());
		for(IDataEntityProperty entryProperty : entryProperties){
			String entryPropertyName = entryProperty.getName();
			// Id, seq, generated "_id" long keys, non-field and system properties, rejected
			// fields, audit fields and filtered names are dropped.
			if("id".equals(entryPropertyName) || "seq".equals(entryPropertyName) || (entryPropertyName.endsWith("_id") && entryProperty instanceof LongProp)){
				continue;
			}
			if(!(entryProperty instanceof IFieldHandle) || ((IFieldHandle)entryProperty).isSysField()){
				continue;
			}
			if(!templateEntityFieldUtil.isPropertyImport(newItems,entryProperty)){
				continue;
			}
			//只支持除创建字段、创建日期之外的字段
			if(entryProperty instanceof CreateDateProp || entryProperty instanceof ModifyDateProp || entryProperty instanceof CreaterProp || entryProperty instanceof ModifierProp){
				continue;
			}
			String name = entryProperty.getName();
			if (CollectionUtils.isNotEmpty(filter) && filter.contains(name)) {
				continue;
			}
			properties.add(entryProperty);
		}
		return properties;
	}
	/**
	 * 是否支持编辑字段
	 * @param entryProperty
	 * @return
	 */
	private static Boolean isIncludeField(IDataEntityProperty entryProperty) {
		// Text, basedata and multilingual text properties count as selectable reference fields.
		if (entryProperty instanceof TextProp
				|| entryProperty instanceof BasedataProp
				|| entryProperty instanceof MuliLangTextProp) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 构造引用属性树节点列表
	 *
	 * @param view
	 * @param bdType
	 * @param matchedProperty
	 * @param matchedClassType
	 * @param bdFldNode
	 * @param prefix
	 */
	private static List<TreeNode> buildBDFldRefPropNodes(IFormView view, MainEntityType bdType, IDataEntityProperty matchedProperty, Class<?> matchedClassType,
			TreeNode bdFldNode, String prefix, boolean isDynamicText, boolean isShowId, boolean isImport, List<String> filter) {
		// Builds nodes for bdType's own fields and, when no filter is given, recurses into each
		// basedata reference.
		List<EntityItem<?>> entityItems = filterEntityItems(bdType, isImport);
		List<TreeNode> refNodes = new ArrayList<>();
		// 添加该实体下的所有字段
		List<IDataEntityProperty> properties = Lists.newArrayList(bdType.getFields().values());
		List<ControlAp<?>> aps = TemplateEntityFieldUtil.newInstance().getFormMetadata(bdType.getName());
		TemplateEntityFieldUtil templateEntityFieldUtil = TemplateEntityFieldUtil.newInstance();
		// Layout order only; no key columns or snapshot order.
		templateEntityFieldUtil.getSortProperties(view, properties, aps, null, bdType, false);
		List<EntityItem<?>> newItems = TemplateEntityFieldUtil.filterEntityItems(bdType, isImport);
		for (IDataEntityProperty property : properties) {
			// With no filter, only non-system field handles with an alias and a text, basedata or
			// multilingual type qualify; with a filter, the exclusion rules of getValidProperties
			// apply instead.
			if(CollectionUtils.isEmpty(filter)){
				if (!(property instanceof IFieldHandle ) || ((IFieldHandle)property).isSysField()) {
					continue;
				}
				if(StringUtils.isBlank(property.getAlias())){
					continue;
				}
				if(!isIncludeField(property)){
					continue;
				}
			}else{
				String propertyName = property.getName();
				if("id".equals(propertyName) || "seq".equals(propertyName) || (propertyName.endsWith("_id") && property instanceof LongProp)){
					continue;
				}
				if(!(property instanceof IFieldHandle )|| ((IFieldHandle)property).isSysField()){
					continue;
				}
				//只支持除创建字段、创建日期之外的字段
				if(property instanceof CreateDateProp || property instanceof ModifyDateProp || property instanceof CreaterProp || property instanceof ModifierProp){
					continue;
				}
			}

			if(!templateEntityFieldUtil.isPropertyImport(newItems,property)){
				continue;
			}
			String name = property.getName();
			if (CollectionUtils.isNotEmpty(filter) && filter.contains(name)) {
				continue;
			}
			boolean existProp = false;
			// With no filter, a property must also be an importable or exportable item for the
			// template type.
			if(CollectionUtils.isEmpty(filter)) {
				for (EntityItem<?> entityItem : entityItems) {
					if (property.getName().equals(entityItem.getKey())) {
						existProp = true;
					}
				}
				if (!existProp) {
					continue;
				}
			}
			//暂不支持分录属性
			if (property instanceof EntryProp) {
				continue;
			}
			TreeNode fldNode = buildFldTreeNode(property, matchedProperty, matchedClassType, bdFldNode, prefix, isDynamicText);

			// 引用类型
			if (property instanceof BasedataProp) {
				if (fldNode == null) {
					fldNode = buildFldTreeNode(property, null, null, bdFldNode, prefix, isDynamicText);
				}
				BasedataProp bdProp = (BasedataProp)property;
				// Reference nodes go one level deeper, e.g. prefix "q1" and field "org" give child
				// ids under "q1.org".
				MainEntityType childBdType = (MainEntityType)bdProp.getComplexType();
				String childPrefix = prefix + "." + property.getName();
				if (childBdType != null) {
					// Recursion runs only when no filter is given; filtered trees stay one level
					// deep.
					if(CollectionUtils.isEmpty(filter)){
						List<TreeNode> childRefNodes = buildBDFldRefPropNodes(view, childBdType, matchedProperty, matchedClassType, fldNode, childPrefix, isDynamicText, isShowId,isImport,filter);
						if (childRefNodes.size() > 0) {
							fldNode.addChildren(childRefNodes);
						}
					}
					// A basedata node is added only when its referenced type is known.
					refNodes.add(fldNode);
				}
			} else {
				if(fldNode != null){
					refNodes.add(fldNode);
				}
			}
		}

		return refNodes;
	}

	/**
	 * 注册字段树节点
	 *
	 * @param fldProperty
	 * @param matchedProperty
	 * @param matchedClassType
	 * @param parentNode
	 * @param prefix
	 * @param isDynamicText
	 */
	private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType, TreeNode parentNode,
			String prefix, boolean isDynamicText) {
		// Returns null when the property fails the type match; otherwise a closed node.
		TreeNode fldNode = null;
		boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClassType);
		DynamicProperty prop = (DynamicProperty)fldProperty;
		if (isMatch && prop != null) {
			// Node id is "prefix.name", or just the name when the prefix is blank.
			String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix + "." + prop.getName();
			String fldNodeId = fullPropName;
			// Dynamic-text ids are wrapped in braces, e.g. "{demo.name}".
			if (isDynamicText) {
				fldNodeId = "{" + fullPropName + "}";
			}
			String fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
			fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
			fldNode.setIsOpened(false);
		}
		return fldNode;
	}

	/**
	 * 判断字段是否匹配
	 *
	 * @param fldProperty
	 * @param matchedProperty
	 * @param matchedClassType
	 * @return
	 */
	private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProperty, Class<?> matchedClassType) {
		// With neither a matched property nor a class given, every property matches.
		boolean isMatch = true;
		if (matchedClassType != null && !matchedClassType.isInstance(fldProperty)) {
			isMatch = false;
		}
		if (matchedProperty != null) {
			// Basedata match means same sample master; other properties must be instances of the
			// matched property's class.
			if (matchedProperty instanceof BasedataProp) {
				if (!((BasedataProp)matchedProperty).isFromSampleMaster(fldProperty)) {
					isMatch = false;
				}
			} else if (!matchedProperty.getClass().isInstance(fldProperty)) {
				isMatch = false;
			}
		}
		return isMatch;
	}

	/**
	 * 获取导入引用字段配置（将字段放到map中）
	 *
	 * @param field
	 * @return
	 */
	public static Map<String, Object> getImptInitF7BdFormatConfig(IDataEntityProperty field) {
		// Import-side format config from the common utility, using the import template code.
		return kd.hr.hies.common.util.TemplateEntityFieldUtil.getInitF7BdFormatConfig(field, TemplateTypeEnum.IMPT.getCode());
	}

	/**
	 * 获取导出引用字段配置（将字段放到map中）
	 *
	 * @param field
	 * @return
	 */
	public static Map<String, Object> getExptInitF7BdFormatConfig(IDataEntityProperty field) {
		// Export-side format config, using the export template code.
		return kd.hr.hies.common.util.TemplateEntityFieldUtil.getInitF7BdFormatConfig(field, TemplateTypeEnum.EXPT.getCode());
	}

	/**
	 * 获取对应引用基础字段匹配类型，和现实字段名称中的【带出过滤】
	 *
	 * @param entityFieldContext
	 * @param fldProperty
	 * @param row
	 */
	private static void initBdFormatConfig(EntityFieldContext entityFieldContext, IDataEntityProperty fldProperty, int row) {
		// Only basedata-like fields have import or export attributes.
		if (!(fldProperty instanceof IBasedataField)) {
			return;
		}
		IDataModel model = entityFieldContext.getModel();
		IFormView view = entityFieldContext.getView();

		// The template bill (hies_entry_tpl) caches reference properties and stores exptattr as raw keys.
		// Other forms show display names and keep the keys in exptattrtemp.
		boolean isParentModel = entityFieldContext.getView().getEntityId().equalsIgnoreCase("hies_entry_tpl");
		if (isParentModel) {
			TemplateExportAttrUtil.cacheRefProps(entityFieldContext.getModel(),entityFieldContext.getEntityNumber(), fldProperty,entityFieldContext.getView());
		}
		// Attribute columns start locked; resetCustomStyles can enable them.
		view.setEnable(Boolean.FALSE, row, new String[] {"imptattr", "exptattr"});
		// 设置导入匹配属性
		if (entityFieldContext.isImportFlag()) {
			// An existing import attribute is kept; otherwise the config's "val" default is set.
			if (StringUtils.isNotBlank(model.getValue("imptattr", row))) {
				return;
			}

			Map<String, Object> imptFormatConfig = getImptInitF7BdFormatConfig(fldProperty);
			if (imptFormatConfig != null) {
				// 没有导入属性，设置对应的导入属性为id
				model.setValue("imptattr", imptFormatConfig.get("val"), row);
			}
		} else {
			// An existing export attribute is kept.
			if (StringUtils.isNotBlank(model.getValue("exptattr", row))) {
				return;
			}
			// 设置导出数据
			Map<String, Object> exptFormatConfig = getExptInitF7BdFormatConfig(fldProperty);
			if (exptFormatConfig != null) {
				String val = (String) exptFormatConfig.get("val");
				// On the template bill, raw keys are stored; elsewhere display names are shown and
				// keys go to exptattrtemp.
				if(isParentModel){
					model.setValue("exptattr", val, row);
				}else{
					List<String> lists = Arrays.asList(StringUtils.split(val, ","));
					String displayName = TemplateExportAttrUtil.getExportPropsDisplayName(entityFieldContext.getEntityNumber(),view,lists,row);
					model.setValue("exptattrtemp", val, row);
					model.setValue("exptattr", displayName, row);
				}

			}
		}
	}
}
