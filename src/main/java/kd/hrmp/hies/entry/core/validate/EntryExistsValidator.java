/*
 * Checks that every base-data, multi-base-data, referenced-bill and administrative-division value
 * in a batch of imported entry rows matches an existing record, and writes the matched ids back
 * into the row JSON. validate works in three passes. It first walks every row, grouping base-data
 * match keys into one BaseDataWrapping per main entity, base-data entity and field, and collecting
 * referenced bill numbers. It then queries each group once, filling the shared BaseDataContainer,
 * and finally walks the rows again, looks each value up in the container and either stamps ids or
 * writes a row error to the ImportLog. Plugins fired through HREntryImpPluginEngine can change
 * query filters, replace query results and resolve missing or ambiguous matches, while the fields
 * curBillData and mainOrgValue carry state from validate into the check methods.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.common.plugin.impt.AfterF7MatchedEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 存在性校验器
 */
public final class EntryExistsValidator extends InnerEntryValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(EntryExistsValidator.class);
    /**
     * IInteService-获取所有语种
     */
    private final List<EnabledLang> enabledLang = ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang();
    /**
     * Evaluates template default-value formulas in handleDynamicDefValue, with
     * ReportFunctionExecuteService named as the executor class.
     */
    private FunctionSubPageService functionSubPageService = new FunctionSubPageService();
    /**
     * Bill being checked in the final pass of validate; the error writers read its sheet name and
     * index range, so it must be assigned before any check method runs.
     */
    private ImportBillData curBillData;
    /**
     * Main organization id read from the org map at the start of validate; used as the fallback
     * use organization whenever a field's own use-org value is missing or 0.
     */
    private Long mainOrgValue;
    /**
     * 缓存f7的查询字段
     */
    private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>();

    /**
     * validate( 校验基础资料、关联单据是否存在 )
     *
     * @param billDataList
     * @param importLog    void
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // Null or empty input returns before any metadata or query work; past this point the first
        // bill supplies the main entity type, so the list cannot be empty.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // Groups base-data lookups by the key main entity & base-data entity & field, so each
        // distinct field and target entity is queried once per call.
        Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);
        // Collects the distinct bill numbers per referenced-bill field; the key combines main
        // entity, referenced bill entity and field name.
        Map<DistinctionWrapping, Set<String>> refBillNoMap = Maps.newHashMapWithExpectedSize(16);

        // The container is shared with the rest of the import; query results stored here are read
        // back in the check pass below.
        BaseDataContainer baseDataContainer = this.getDataValidateParams().getBaseDataContainer();
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
        JSONObject tplFieldDefValue = this.getDataValidateParams().getTplFieldDefValue();
        LOGGER.info("EntryExistsValidator.validate_tplFieldDefValue:{}", tplFieldDefValue);

        // Org map holds organization ids by field key; values go through String.valueOf and
        // Long.parseLong, so they must be numbers or numeric strings.
        Map<String, Object> orgMap = this.getDataValidateParams().getOrgMap();

        // Every bill in the batch is taken to share the first bill's main entity, which supplies
        // the main-org key and the field metadata.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0).getMainEntityId());
        Object org = orgMap.get(entityType.getMainOrg());
        if (Objects.nonNull(org)) {
            // String.valueOf accepts a Long, an Integer or a numeric string alike, e.g. 100001 and
            // "100001" both give 100001L.
            this.mainOrgValue = Long.parseLong(String.valueOf(org));
        }
        // First pass only collects lookup keys; the one write to row data here is the
        // $basedataentity marker set by addBaseDataWrap.
        billDataList.forEach(billData -> {
            billData.getData().forEach((key, dataJson) -> {
                // Every entry field is tested against every entry key's JSON; fields absent from
                // that JSON are skipped by the null check below.
                Collection<IDataEntityProperty> properties = importContext.getEntryAllFields().values();
                for (IDataEntityProperty property : properties) {
                    if (((JSONObject) dataJson).get(property.getName()) == null) {
                        continue;
                    }

                    // A single base-data value is one JSON object of match properties, such as
                    // number or name.
                    if (property instanceof BasedataProp) {
                        addBaseDataWrap(baseDataWrappingMap, ((JSONObject) dataJson), ((JSONObject) dataJson).getJSONObject(property.getName()), entityType, property);
                    } else if (property instanceof MulBasedataProp) {
                        ((JSONObject) dataJson).getJSONArray(property.getName()).forEach(dataTemp -> {
                            // Each element of a multi-base-data array becomes its own match key in
                            // the same wrapping.
                            addBaseDataWrap(baseDataWrappingMap, ((JSONObject) dataJson), ((JSONObject) dataTemp), entityType, property);
                        });
                    } else if (property instanceof RefBillProp) {
                        // Only the billno is collected here; ids come from one query per
                        // referenced-bill field further down.
                        iterateRefBillProp(entityType.getName(), (RefBillProp) property, ((JSONObject) dataJson), refBillNoMap, getDataValidateParams().getBaseDataContainer());
                    }
                }
            });
        });

        Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();
        // The comparator returns 1 only when o1 is not an OrgProp and o2 is, which places
        // organization-field wrappings ahead of the others in the processing order.
        baseDataWrappingCollection.stream().sorted((o1, o2) -> {
            return (o1.getProp() instanceof OrgProp) || !(o2.getProp() instanceof OrgProp) ? -1 : 1;
        }).forEachOrdered((baseDataWrapping) -> {
            // The permission table for controlled base data is built before the query;
            // checkBaseDataExists consults it later when several records share one key.
            this.setControlledBDPermTable(baseDataContainer, baseDataWrapping);
            // Runs the query for this wrapping and stores the results in the container grouped by
            // match key.
            this.queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
        });

        // Referenced bills are resolved by bill number with one query per field, filtered by the
        // default ref-bill filter built from the collected numbers.
        refBillNoMap.entrySet().stream().forEach(entry -> {
            DistinctionWrapping distinctionWrapping = entry.getKey();
            QFilter[] qFilters = ImportServiceHelper.getRefBillDefaultQFilter(distinctionWrapping, entry.getValue());
            BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(importContext);
            args.setEntityId(distinctionWrapping.getEntityId());
            args.setBaseDataName(distinctionWrapping.getBdType());
            args.setFieldId(distinctionWrapping.getFieldKey());
            args.setFilters(qFilters);
            // Only billno is requested by default; the query below uses whatever filters the
            // plugin leaves in the args.
            args.setSelectFields(Sets.newHashSet("billno"));
            args.setBillDataList(billDataList);
            args.setImportInvoke(true);
            /**触发插件*/
            HREntryImpPluginEngine.fireImptPluginEvent(this.getDataValidateParams().getImportStarter(), "beforeQueryRefBd", args);

            // Columns are id then billno, so row.get(0) is the id and row.get(1) the bill number.
            DataSet dataSet = new HRBaseServiceHelper(distinctionWrapping.getBdType()).queryDataSet("EntryExistsValidator_query_refbill", "id,billno", args.getFilters());
            // An existing map for this bill entity is reused and merged into, so fields pointing
            // at the same bill entity share one billno-to-id map; a repeated billno overwrites the
            // earlier id.
            ConcurrentHashMap<Object, Object> map = (ConcurrentHashMap) baseDataContainer.getBasedataIdMap().getOrDefault(distinctionWrapping.getBdType(), new ConcurrentHashMap<>());
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                map.put(row.get(1), row.get(0));
            }
            // The map is put back after closing the DataSet because getOrDefault hands out a new,
            // unstored map when none exists yet.
            dataSet.close();
            baseDataContainer.getBasedataIdMap().put(distinctionWrapping.getBdType(), map);
        });

        /**校验数据是否存在并回填*/
        billDataList.forEach(billData -> {
            // The check methods read this field for the sheet name and index range of their error
            // messages.
            curBillData = billData;
            billData.getData().forEach((key, value) -> {
                JSONObject data = (JSONObject) value;
                Collection<IDataEntityProperty> properties = importContext.getEntryAllFields().values();
                for (IDataEntityProperty property :properties) {
                    Object propValue = data.get(property.getName());
                    // Second pass: base data, multi base data, referenced bill and admin division
                    // values are resolved in place, each branch only for a non-null value.
                    if (property instanceof BasedataProp && propValue != null) {
                        JSONObject baseDataJson = data.getJSONObject(property.getName());
                        checkBaseDataExists(importLog, baseDataContainer, (BasedataProp) property, data, baseDataJson);
                    } else if (property instanceof MulBasedataProp && propValue != null) {
                        // Each array element is checked and written back on its own; an unmatched
                        // element writes an error without stopping the others.
                        data.getJSONArray(property.getName()).forEach(dataTemp -> {
                            checkBaseDataExists(importLog, baseDataContainer, (MulBasedataProp) property, data, (JSONObject) dataTemp);
                        });
                    } else if (property instanceof RefBillProp && propValue != null) {
                        checkRefBillExists(importLog, baseDataContainer, data, property);
                    } else if (property instanceof AdminDivisionProp && propValue != null) {
                        handleAdminDivision(importLog, data, property, propValue);
                    }
                    // For config templates the template's default values for this entry key are
                    // applied to the row, including formula values that read other fields of the
                    // same row.
                    if ("config".equals(importContext.getTplType())) {
                        handleDefValue(tplFieldDefValue, key, data, entityType.getAllFields());
                    }

                }
            });
        });
    }

    /**
     * Looks up the row's billno in the map filled by the ref-bill query in validate, keyed by the
     * referenced bill entity id. A missing map or number writes a row error with code 5 naming the
     * field's cell and the bill number; a hit stamps $refbillentity and the found id onto the
     * value JSON, e.g. billno B001 mapped to 42 gets id 42.
     */
    private void checkRefBillExists(ImportLog importLog, BaseDataContainer baseDataContainer, JSONObject data, IDataEntityProperty property) {
        JSONObject baseDataJson = data.getJSONObject(property.getName());
        String billno = baseDataJson.getString("billno");
        ConcurrentHashMap<Object, Object> map = (ConcurrentHashMap) baseDataContainer.getBasedataIdMap().get(((RefBillProp) property).getBillEntityId());

        if (map == null || map.get(billno) == null) {
            // $excelIndex is the row's position in the sheet; fastjson's getIntValue yields 0 when
            // it is missing.
            int rowIndex = data.getIntValue("$excelIndex");
            String cellIndex = this.getCellIndex(property.getName());
            DataValidateServiceHelper.writeRowErrorLog(5, importLog, this.curBillData.getSheetName(), this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, this.getCellName(cellIndex), billno});
        } else {
            baseDataJson.put("$refbillentity", ((RefBillProp) property).getBillEntityId());
            baseDataJson.put("id", map.get(billno));
        }
    }


    /**
     * Adds the row's bill number to the set for this field's key, creating the set on first use.
     * Repeated numbers collapse in the set, so the later query filters on each number once.
     */
    private void iterateRefBillProp(String entityTypeName, RefBillProp property, JSONObject dataJson, Map<DistinctionWrapping, Set<String>> refBillNoMap, BaseDataContainer baseDataContainer) {
        String billEntityId = property.getBillEntityId();
        String propName = property.getName();
        JSONObject valueJson = dataJson.getJSONObject(propName);
        String billNo = valueJson.getString("billno");
        DistinctionWrapping key = new DistinctionWrapping(entityTypeName, billEntityId, propName);
        key.setProperty(property);
        Set<String> set = refBillNoMap.get(key);
        if (set == null) {
            refBillNoMap.put(key, Sets.newHashSet(billNo));
        } else if (set.add(billNo)) {
            refBillNoMap.put(key, set);
        } else if (baseDataContainer.getRefBillIdMap().get(entityTypeName) != null && !((ConcurrentHashMap) baseDataContainer.getRefBillIdMap().get(entityTypeName)).containsKey(billNo)) {
            set.add(billNo);
            refBillNoMap.put(key, set);
        }

    }

    /**
     * Resolves an admin-division text into a value of the form text##id. When the container's map
     * is empty, a lookup is built from bd_admindivision whose key is the country name, a slash,
     * then the full name with underscores turned into slashes; duplicate keys keep the first id.
     * Example: country China and fullname Guangdong_Shenzhen give key China/Guangdong/Shenzhen,
     * and a cell with that text and id 77 becomes China/Guangdong/Shenzhen##77.
     */
    private void handleAdminDivision(ImportLog importLog, JSONObject data, IDataEntityProperty property, Object propValue) {
        Map<String, Long> adminDivisionMap = this.getDataValidateParams().getBaseDataContainer().getAdminDivisionMap();
        if (adminDivisionMap.size() == 0) {
            String entityName = this.getDataValidateParams().getImportStarter().getImportContext().getEntityType().getName();
            List<QFilter> qFilters = ImportServiceHelper.getDefaultQFilter(entityName, property, "bd_admindivision", false);
            // Only id, fullname and the country name are read, at positions 0, 1 and 2, which feed
            // the key and value below.
            DynamicObjectCollection collection = new HRBaseServiceHelper("bd_admindivision").queryOriginalCollection("id,fullname,country.name", qFilters.toArray(new QFilter[0]));
            adminDivisionMap = collection.stream().collect(Collectors.toMap((dy) -> {
                return dy.getString(2) + "/" + dy.getString(1).replace("_", "/");
            }, (dy) -> {
                return dy.getLong(0);
            }, (x1, x2) -> {
                return x1;
            }));
        }
        if (adminDivisionMap.get(propValue) != null) {
            data.put(property.getName(), propValue + "##" + adminDivisionMap.get(propValue));
        } else {
            // A value that is already a positive integer equal to a known division id is accepted
            // unchanged, e.g. "77" when 77 is in the map; "077" or "0" fail the pattern and are
            // reported.
            if (Pattern.compile("^[1-9]\\d*$").matcher(String.valueOf(propValue)).matches() && adminDivisionMap.containsValue(Long.valueOf(String.valueOf(propValue)))) {
                return;
            }

            // Any other value writes a row error with code 5, giving the cell and the original
            // text.
            String cellIndex = this.getCellIndex(property.getName());
            DataValidateServiceHelper.writeRowErrorLog(5, importLog, this.curBillData.getSheetName(), this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), data.getIntValue("$excelIndex"), new Object[]{cellIndex, this.getCellName(cellIndex), propValue});
        }

    }

    /**
     * Runs one F7 query for a wrapping and stores its records in the container grouped by match
     * key. Filters come from the wrapping and may be changed by the beforeQueryRefBd plugin; a
     * data-rule permission filter records permitted ids once per main entity, base-data entity and
     * field; full objects are loaded for the found ids, the AfterQueryRefBd plugin may replace
     * them, and each record is filed under the key that checkBaseDataExists later recomputes from
     * the row.
     */
    private void queryBaseDataByWrap(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer, EntryImportContext importContext, BaseDataWrapping baseDataWrapping) {
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String fieldNum = baseDataWrapping.getProp().getName();
        // Maps an extra unique field to the row column it is read from; stays empty when no such
        // configuration exists.
        Map<String, String> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, String>> f7ExtUniqueValFieldMaps = this.getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMaps)) {
            // computeIfAbsent stores an empty map for this field in the shared configuration, so
            // later calls for the same field get the same instance.
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMaps.computeIfAbsent(fieldNum, (val) -> {
                return Maps.newHashMapWithExpectedSize(0);
            });
        }

        // Timestamped prefix ties the log lines of one query together.
        String logKey = "queryBaseDataByWrap_" + baseDataEntityNum + "&" + baseDataWrapping.getProp().getName() + "_" + System.currentTimeMillis();
        QFilter[] qFilters = baseDataWrapping.getQFiltrs(baseDataContainer);
        // A null filter array ends the method without querying or storing anything for this
        // wrapping.
        if (qFilters == null) {
            return;
        }

        BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(importContext);
        args.setBaseDataName(baseDataEntityNum);
        args.setEntityId(mainEntityNum);
        args.setFieldId(fieldNum);
        args.setFilters(qFilters);
        args.setSelectFields(baseDataWrapping.getSelectFields());
        args.setBillDataList(billDataList);
        args.setSourceCondition(baseDataWrapping.getSourceCondition());
        args.setImportInvoke(true);
        /**触发插件*/
        HREntryImpPluginEngine.fireImptPluginEvent(this.getDataValidateParams().getImportStarter(), "beforeQueryRefBd", args);
        // From here on the plugin's filters and select fields replace the wrapping's own.
        qFilters = args.getFilters();
        QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();
        Set<String> selectFields = args.getSelectFields();
        LOGGER.info(logKey + "_BeforeQueryRefBdEvent_selectFields:{}", selectFields);
        MethodUtil.printQfilters(qFilters, logKey + "_BeforeQueryRefBdEvent_qFilters");

        // IQueryProp fields are passed as such to HIESUtil.smartQueryF7 and also get a custom key
        // part when results are grouped.
        boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp;
        DataSet resultDataSet = HIESUtil.smartQueryF7(baseDataEntityNum, selectFields, qFilters, isQueryProp, logKey);

        /**解析数据数限权限过滤器*/
        if (bdRefPermQFilters != null && baseDataContainer.getDataRulePermBasedata(mainEntityNum, baseDataEntityNum, fieldNum) == null) {

            // Reached only when a data-rule filter exists and no permitted-id set is recorded yet
            // for this main entity, base-data entity and field. The filter runs on a copy of the
            // result set so the original can still be read in full below.
            MethodUtil.printQfilters(new QFilter[]{bdRefPermQFilters}, logKey + "_bdRefPermQFilters_");
            DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.toString());
            Set<Long> hasPermId = Sets.newHashSetWithExpectedSize(16);
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                hasPermId.add(next.getLong("id"));
            }
            dataSet.close();

            // Permitted ids are stored in the container so later wrappings for the same
            // combination skip this step.
            baseDataContainer.addDataRulePermBasedata(mainEntityNum, baseDataEntityNum, fieldNum, hasPermId);
            LOGGER.info("EntryExistsValidator.queryBaseDataByWrap.addDataRulePermBasedata,fieldNum:{},hasPermId:{}", fieldNum, hasPermId);
        }

        // Ids are collected into a set, so a record returned more than once is loaded once.
        Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
        while (resultDataSet.hasNext()) {
            Row next = resultDataSet.next();
            ids.add(next.get("id"));
        }
        LOGGER.info(logKey + "_resultDataSet_idsSize:{}", ids.size());
        if (ids.size() > 0) {
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(baseDataEntityNum, baseDataWrapping.getSelectFields());
            // Full objects for all collected ids are loaded in one call, using a sub-type limited
            // to the wrapping's select fields.
            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, true);
            LOGGER.info(logKey + "_BusinessDataReader_load_dynamicObjects_size:{}", dynamicObjects == null ? 0 : dynamicObjects.length);
            AfterQueryRefBdEventArgs afterArgs = new AfterQueryRefBdEventArgs(importContext);
            afterArgs.setBaseDataName(baseDataEntityNum);
            afterArgs.setDatas(dynamicObjects);
            afterArgs.setImportInvoke(true);
            /**触发插件*/
            HREntryImpPluginEngine.fireImptPluginEvent(this.getDataValidateParams().getImportStarter(), "AfterQueryRefBd", afterArgs);
            // The plugin may filter or replace the loaded records; a null array skips grouping, so
            // nothing is stored for this wrapping.
            dynamicObjects = afterArgs.getDatas();
            LOGGER.info(logKey + "_AfterQueryRefBdEventArgs_dynamicObjects_size:{}", dynamicObjects == null ? 0 : dynamicObjects.length);
            if (dynamicObjects != null) {
                Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName();
                Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldNum);
                String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext,fieldNum);
                // Only IQueryProp fields get a custom key part from the wrapping; others pass an
                // empty string.
                String customKey = isQueryProp ? baseDataWrapping.getHRControlQueryKey("") : "";
                /**
                 * arrays.group(f7key)
                 * */
                Map<String, String> finalF7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
                // Records are grouped by the match key computed from each record, so records
                // sharing a key, for example two entries with the same name, end up in one list
                // that checkBaseDataExists treats as ambiguous.
                Arrays.stream(dynamicObjects).collect(Collectors.groupingBy((dy) -> {
                    return this.getPutWhereKey(dy, customKey, baseDataFormat, fieldMainPropName, this.getExtF7UniqueVal(fieldNum), finalF7ExtUniqueValFieldMap);
                })).forEach((key, value) -> {
                    // Each key's list is stored under main entity, base-data entity and field in
                    // the shared container.
                    baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value);
                    LOGGER.info(logKey + "_mainEntityNum:{},key:{},valueSize:{}", mainEntityNum, key, value.size());
                });
            }
        }

        // The result set is closed only after both the permission copy and the id scan have
        // finished.
        resultDataSet.close();
    }

    /**
     * For controlled base data, builds lists of permitted record ids in the container before the
     * query; other base data is skipped entirely. Each use-org value of the wrapping is handled on
     * its own: a blank value with a use-org field key builds one list for the current user from
     * the data rule on that field, and a numeric value builds one list for that organization
     * unless one is already stored.
     */
    private void setControlledBDPermTable(BaseDataContainer baseDataContainer, BaseDataWrapping baseDataWrapping) {
        if (baseDataWrapping.isBaseDataCtrl()) {
            Set<Object> useOrgValueSet = baseDataWrapping.getUseOrgValue();
            LOGGER.info("EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrgValueSet:{}", baseDataWrapping.getBaseDataEntityNum(), useOrgValueSet);
            if (useOrgValueSet == null || useOrgValueSet.size() == 0) {
                return;
            }

            useOrgValueSet.forEach(useOrgValue -> {
                // addBaseDataWrap stores an empty string when no org is found, which takes the
                // data-rule branch below.
                String useOrgValueTemp = useOrgValue == null ? null : String.valueOf(useOrgValue);
                if (StringUtils.isBlank(useOrgValueTemp) && StringUtils.isNotBlank(baseDataWrapping.getUseOrgFieldKey())) {
                    // A null data rule means the user is not restricted on that field, so this org
                    // value is skipped and no table is stored; return here only ends this element
                    // of forEach.
                    QFilter dataRuleForBdProp = DataValidateServiceHelper.getDataRuleForBdProp(baseDataWrapping.getEntityType().getName(), baseDataWrapping.getEntityType().getAppId(), baseDataWrapping.getUseOrgFieldKey(), "47150e89000000ac");
                    if (dataRuleForBdProp == null) {
                        LOGGER.info("EntryExistsValidator_getControlledBDPerm()_has all perm");
                        return;
                    }
                    // Collects every organization id the rule permits, then queries the base-data
                    // records usable by those organizations.
                    DataSet dataSet = new HRBaseServiceHelper("bos_org").queryDataSet("EntryExistsValidator.setControlledBDPermTable", "id", new QFilter[]{dataRuleForBdProp});
                    List<Long> orgID = Lists.newArrayListWithExpectedSize(16);
                    while (dataSet.hasNext()) {
                        orgID.add(dataSet.next().getLong(0));
                    }
                    dataSet.close();
                    QFilter baseDataQFilter = DataValidateServiceHelper.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), orgID, true);
                    DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                    List<Long> collect = Arrays.stream(results).map((dy) -> {
                        return dy.getLong("id");
                    }).collect(Collectors.toList());
                    long currUserId = RequestContext.get().getCurrUserId();
                    // This list is keyed by the current user id in place of an org id.
                    baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), currUserId, collect);
                    LOGGER.info("EntryExistsValidator_setControlledBDPermTable(),BaseDataEntityNum:{},currUserId:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), currUserId, collect);
                } else {
                    if (StringUtils.isBlank(useOrgValueTemp)) {
                        return;
                    }
                    // A non-blank value must parse as a long; 0 is skipped, and an org already
                    // present in the table is not queried again.
                    Long id = Long.valueOf(useOrgValueTemp);
                    if (id != 0L && baseDataContainer.getControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), id) == null) {
                        // The BOS base-data service supplies the filter of records the given
                        // organization may use.
                        QFilter baseDataQFilter = (QFilter) DispatchServiceHelper.invokeBOSService("bos", "IBaseDataService", "getBaseDataFilter", new Object[]{baseDataWrapping.getBaseDataEntityNum(), id});
                        LOGGER.info("EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},baseDataQFilter:{}", baseDataWrapping.getBaseDataEntityNum(), baseDataQFilter);
                        DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id", new QFilter[]{baseDataQFilter});
                        List<Long> collect = Arrays.stream(results).map((dy) -> {
                            return dy.getLong("id");
                        }).collect(Collectors.toList());
                        if (collect.size() == 0) {
                            // An empty result is stored as the single id -2, which keeps the entry
                            // non-null so the check above skips this org on later calls.
                            collect.add(-2L);
                        }

                        baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), id, collect);
                        LOGGER.info("EntryExistsValidator_getControlledBDPerm(),BaseDataEntityNum:{},useOrg:{},results:{}", baseDataWrapping.getBaseDataEntityNum(), id, collect);
                    }
                }

            });
        }
    }

    /**
     * @param importLog          日志对象
     * @param baseDataContainer  基础数据容器
     * @param property           字段属性
     * @param baseDataParentJson 父基础数据
     * @param baseDataJson       基础数据
     * @Description 校验基础数据是否存在
     */
    private void checkBaseDataExists(ImportLog importLog, BaseDataContainer baseDataContainer, IBasedataField property, JSONObject baseDataParentJson, JSONObject baseDataJson) {
        // Recomputes the match key from the row the same way addBaseDataWrap did, then reads the
        // records queryBaseDataByWrap stored under it. One record is written back; none or several
        // first go to the AfterF7Matched plugin, which may supply a different list. After that, no
        // record writes a missing-data error, and several records are narrowed by the organization
        // permission table and reported as ambiguous unless exactly one remains.
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
        Map<String, Map<String, Object>> bdFieldMainPropName = importContext.getBdFieldMainPropName();
        Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
        String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext,property.getName());
        Map<String, String> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, String>> f7ExtUniqueValFieldMaps = this.getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMaps)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMaps.computeIfAbsent(property.getName(), (val) -> {
                return Maps.newHashMapWithExpectedSize(0);
            });
        }

        // A null key means the value has nothing to match on, so the row is left unchanged with no
        // error; extra unique fields are looked up by the level-one key of the property name.
        Object putWhereKey = this.getPutWhereKey(baseDataJson, baseDataFormat, fieldMainPropName, baseDataParentJson, this.getExtF7UniqueVal(MethodUtil.getLevelOneKey(property.getName())), f7ExtUniqueValFieldMap);
        if (putWhereKey == null) {
            return;
        }

        // addBaseDataWrap stamped $basedataentity on this JSON; for an item-class field it is the
        // entity chosen from the row's type column, or empty when that column was blank.
        String baseDataEntityId = baseDataJson.getString("$basedataentity");
        List<DynamicObject> baseDataDys = baseDataContainer.getBaseDataDy(importContext.getEntityType().getName(), baseDataEntityId, property.getName(), putWhereKey);
        if (ObjectUtils.isEmpty(baseDataDys) || baseDataDys.size() > 1) {
            AfterF7MatchedEventArgs args = new AfterF7MatchedEventArgs(importContext);
            args.setFieldId(property.getName());
            args.setCurrentF7Key(putWhereKey);
            args.setBaseDataDys(baseDataDys);
            args.setF7QueryDataMap(baseDataContainer.getBaseDataDyMap(importContext.getEntityType().getName(), baseDataEntityId, property.getName()));
            HREntryImpPluginEngine.fireImptPluginEvent(this.getDataValidateParams().getImportStarter(), "AfterF7Matched", args);
            baseDataDys = args.getBaseDataDys();
        }

        // Errors here are reported at the bill's start index, not at the row's $excelIndex.
        int rowIndex = this.curBillData.getStartIndex();
        String fieldKey = this.getFieldKey(property.getName(), baseDataFormat, fieldMainPropName);
        String cellIndex;
        if (ObjectUtils.isEmpty(baseDataDys)) {
            /**获取不到数据*/
            if (property instanceof ItemClassProp && StringUtils.isBlank(baseDataEntityId)) {
                // An item-class field with no resolved entity means the type column was blank, so
                // code 30 points at the type column in place of the value column.
                cellIndex = this.getCellIndex(((ItemClassProp) property).getTypePropName());
                DataValidateServiceHelper.writeRowErrorLog(30, importLog, this.curBillData.getSheetName(), this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, this.getCellName(cellIndex)});
            } else {
                // Otherwise a code 5 error names the field's cell and the match key.
                cellIndex = this.getCellIndex(fieldKey);
                DataValidateServiceHelper.writeRowErrorLog(5, importLog, this.curBillData.getSheetName(), this.curBillData.getStartIndex(), this.curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, this.getCellName(cellIndex), putWhereKey});
            }
        } else if (baseDataDys.size() > 1) {

            // Only controlled base data can be narrowed by organization; other entities go
            // straight to the code 6 error.
            if (BaseDataServiceHelper.checkBaseDataCtrl(baseDataEntityId)) {
                Map<String, Object> orgMap = this.getDataValidateParams().getOrgMap();
                String useOrgKey = ((IBasedataField) property).getOrgProp();
                Object useOrgId = orgMap.get(useOrgKey);
                // The field's own use org wins when it is set and non-zero; otherwise the main org
                // is used, and either one is stamped as $useOrgId.
                if (useOrgId != null && Long.parseLong(String.valueOf(useOrgId)) != 0L) {
                    baseDataJson.put("$useOrgId", Long.parseLong(String.valueOf(useOrgId)));
                } else {
                    baseDataJson.put("$useOrgId", mainOrgValue);
                    useOrgId = mainOrgValue;
                }

                List<Long> controlledBDPermTable;
                if (useOrgId == null) {
                    controlledBDPermTable = null;
                } else {
                    controlledBDPermTable = baseDataContainer.getControlledBDPermTable(baseDataEntityId, Long.parseLong(String.valueOf(useOrgId)));
                }

                // Example: key Sales matches records 10 and 11 and the table for org 100 is [11];
                // the filter leaves only 11, which is written back. If zero or two records remain,
                // the ambiguity error below follows.
                if (controlledBDPermTable != null && controlledBDPermTable.size() > 0) {
                    List<DynamicObject> collect = baseDataDys.stream().filter((dy) -> {
                        return controlledBDPermTable.contains(dy.getLong("id"));
                    }).collect(Collectors.toList());
                    if (collect.size() == 1) {
                        this.setBaseDataF7Json(property, baseDataJson, baseDataEntityId, collect, fieldKey);
                        return;
                    }
                }
            }

            cellIndex = this.getCellIndex(fieldKey);
            // Reached when several records remain after any narrowing; the match key is included
            // in the message arguments.
            DataValidateServiceHelper.writeRowErrorLog(6, importLog, this.curBillData.getSheetName(), rowIndex, this.curBillData.getEndIndex(), rowIndex, new Object[]{cellIndex, this.getCellName(cellIndex), putWhereKey});
        } else {
            // Exactly one record: it is written back directly.
            this.setBaseDataF7Json(property, baseDataJson, baseDataEntityId, baseDataDys, fieldKey);
        }

    }

    /**
     * @param property     字段属性
     * @param baseDataJson 基础数据
     * @param baseEntityId 基础数据实体id
     * @param baseDataDys  查询到的基础数据
     * @param fieldKey     字段属性
     * @Description 赋值基础数据
     */
    private void setBaseDataF7Json(IBasedataField property, JSONObject baseDataJson, String baseEntityId, List<DynamicObject> baseDataDys, String fieldKey) {
        // Writes the first record's id, its boid for entities with history, the base-data entity
        // and the field key into the value JSON, then stamps $useOrgId with the field's org when
        // set and non-zero, else mainOrgValue. Callers pass a list whose first element is the
        // chosen record.
        baseDataJson.put("$basedataentity", baseEntityId);
        DynamicObject dynamicObject = baseDataDys.get(0);
        baseDataJson.put("id", dynamicObject.get("id"));
        if (ImportServiceHelper.hasHis(baseEntityId)) {
            baseDataJson.put("boid", dynamicObject.get("boid"));
        }

        baseDataJson.put("$basedataFieldKey", fieldKey);

        /**
         * 使用组织为空或为0时取主组织
         */
        Map<String, Object> orgMap = this.getDataValidateParams().getOrgMap();
        String useOrgKey = ((IBasedataField) property).getOrgProp();
        Object useOrgId = orgMap.get(useOrgKey);
        if (useOrgId != null && Long.parseLong(String.valueOf(useOrgId)) != 0L) {
            baseDataJson.put("$useOrgId", useOrgId);
        } else {
            baseDataJson.put("$useOrgId", mainOrgValue);
        }
    }

    /**
     * 获取基础资料唯一字段集合
     *
     * @param baseDataWrappingMap
     * @param property
     */
    private void addBaseDataWrap(Map<String, BaseDataWrapping> baseDataWrappingMap, JSONObject rowJson, JSONObject svalueJson, MainEntityType entityType, IDataEntityProperty property) {
        // Registers one base-data value for querying. It works on a copy so that removing the name
        // property below leaves the row's own value JSON untouched, resolves the target entity,
        // and then adds the value's match key to an existing wrapping or creates the wrapping for
        // this main entity, target entity and field.
        JSONObject valueJson = svalueJson.clone();
        Map<String, Map<String, Object>> bdFieldMainPropName = this.getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
        Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
        Map<String, String> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, String>> f7ExtUniqueValFieldMaps = this.getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMaps)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMaps.computeIfAbsent(property.getName(), (val) -> {
                return Maps.newHashMapWithExpectedSize(0);
            });
        }
        EntryImportContext importContext = this.getDataValidateParams().getImportStarter().getImportContext();
        String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext,property.getName());
        /**按编号匹配且编号与名称属性不同时，去掉名称字段*/
        if (BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat)
                && !fieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode()).equals(fieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()))) {
            // With number matching and different number and name properties, the name is dropped
            // so the lookup filters on number alone, e.g. {number: D01, name: Sales} becomes
            // {number: D01}; the field needs an entry in the main-property map for this check.
            valueJson.remove(fieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
        }

        // A value with no properties left has nothing to match, so it is not registered.
        if (valueJson.isEmpty()) {
            return;
        }

        Map<String, Object> orgMap = this.getDataValidateParams().getOrgMap();
        String baseEntityId = this.handleMulClassBD(rowJson, entityType, property);

        // The entity id is stamped on the original value JSON, where checkBaseDataExists reads it
        // back; a blank id stops registration here.
        svalueJson.put("$basedataentity", baseEntityId);
        if (StringUtils.isBlank(baseEntityId)) {
            return;
        }

        // One wrapping per main entity, target entity and field; e.g. entity A, target bd_x and
        // field f give the key A&bd_x&f.
        String bdkey = entityType.getName() + '&' + baseEntityId + '&' + property.getName();
        BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);
        String[] extF7UniqueVal = this.getExtF7UniqueVal(property.getName());
        // The query values include the extra unique fields read from the row, so matching also
        // compares them.
        JSONObject valueJsonClone = this.addExtF7UniqueVal(valueJson, rowJson, extF7UniqueVal, f7ExtUniqueValFieldMap);
        if (baseDataWrapping != null) {
            // The match key goes into the where map with its value JSON; a repeated key replaces
            // the earlier entry for that key.
            baseDataWrapping.getWhereMap().put(getPutWhereKey(valueJson, baseDataFormat, fieldMainPropName, rowJson, extF7UniqueVal, f7ExtUniqueValFieldMap), valueJsonClone);
            this.addSourceCondition(rowJson, valueJsonClone, baseDataWrapping);

            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            Object useOrg = "";
            // Use-org rule: a blank use-org field key or a stored value of 0 falls back to the
            // main org, otherwise the field's own org value is used; if neither yields a value the
            // org stays an empty string, which setControlledBDPermTable treats as blank.
            if (StringUtils.isBlank(useOrgFieldKey) || (orgMap.get(useOrgFieldKey)) != null && (Long.parseLong(String.valueOf(orgMap.get(useOrgFieldKey))) == 0L)) {
                Object orgValue = orgMap.get(entityType.getMainOrg());
                if (Objects.nonNull(orgValue)) {
                    useOrg = orgValue;
                }
            } else {
                /**根据本单据上的使用组织(useOrgFieldKey)去获取当前基础数据权限内使用该组织的基础数据*/
                Object orgValue = orgMap.get(useOrgFieldKey);
                if (Objects.nonNull(orgValue)) {
                    useOrg = orgValue;
                }
            }
            LOGGER.info("EntryExistsValidator_add_BaseDataWrapping,baseEntityId:{},Org:{}", baseEntityId, useOrgFieldKey);
            baseDataWrapping.setUseOrgValue(useOrg);
        } else {
            /**
             * 获取基础资料的匹配键
             * */
            Object putWhereKey = getPutWhereKey(valueJson, baseDataFormat, fieldMainPropName, rowJson, extF7UniqueVal, f7ExtUniqueValFieldMap);
            // A null key means there is nothing to match, so no wrapping is created.
            if (putWhereKey == null) {
                return;
            }

            /**
             * 获取F7查询字段
             * */
            Set<String> defaultF7SelectFields = this.getF7SelectFields(entityType, property);
            // Extra unique fields must be selected too, since grouping keys are computed from the
            // loaded records.
            addF7ExtUniqueField(defaultF7SelectFields, property.getName());
            baseDataWrapping = new BaseDataWrapping((IBasedataField) property, defaultF7SelectFields, baseDataFormat);
            baseDataWrapping.setAppId(importContext.getAppId());
            baseDataWrapping.setMainFormId(importContext.getMainFormId());
            baseDataWrapping.setEntityType(entityType);
            baseDataWrapping.setBaseDataEntityNum(baseEntityId);
            baseDataWrapping.putWhere(putWhereKey, valueJsonClone);
            addSourceCondition(rowJson, valueJsonClone, baseDataWrapping);
            // Controlled base data later gets a permission table built before its query.
            baseDataWrapping.setBaseDataCtrl(BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId));
            // Fields that do not show used data allow disabled records in the query.
            if (!((IBasedataField) property).isShowUsed()) {
                baseDataWrapping.setAllowDisableData(true);
            }
            baseDataWrapping.setExtF7UniqueVal(extF7UniqueVal);

            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            LOGGER.info("EntryExistsValidator_new_BaseDataWrapping,bdkey:{},Org:{}", bdkey, useOrgFieldKey);
            Object useOrg = "";
            // Same use-org rule as for an existing wrapping; here the stored field key is also
            // replaced by the main org key when falling back.
            if (StringUtils.isBlank(useOrgFieldKey) || (orgMap.get(useOrgFieldKey)) != null && Long.parseLong(String.valueOf(orgMap.get(useOrgFieldKey))) == 0L) {
                useOrgFieldKey = entityType.getMainOrg();
                Object orgValue = orgMap.get(entityType.getMainOrg());
                if (Objects.nonNull(orgValue)) {
                    useOrg = orgValue;
                }
                LOGGER.info("EntryExistsValidator_new_BaseDataWrapping,bdkey:{},MainOrg:{}", bdkey, useOrgFieldKey);
            } else {
                /**根据本单据上的使用组织(useOrgFieldKey)去获取当前基础数据权限内使用该组织的基础数据*/
                Object orgValue = orgMap.get(useOrgFieldKey);
                if (Objects.nonNull(orgValue)) {
                    useOrg = orgValue;
                }
            }
            baseDataWrapping.setUseOrgFieldKey(useOrgFieldKey);
            baseDataWrapping.setUseOrgValue(useOrg);
            // Stored so later values with the same key join this wrapping.
            baseDataWrappingMap.put(bdkey, baseDataWrapping);
        }
    }

    private Set<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty property) {
        // Chooses the fields to query: IQueryProp fields start with id plus the HR person number
        // and name properties, others with id, status and enable plus the mapped name and number
        // properties. Both then add the fields configured for this entity and property, and boid
        // for entities with history. Example: a plain field mapped to name and number gives {id,
        // status, enable, name, number}.
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        Set<String> defaultF7SelectFields;
        if (property instanceof IQueryProp) {
            defaultF7SelectFields = Sets.newHashSet("id");
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            defaultF7SelectFields.add((String) hrPersonMainProp.get("number"));
            defaultF7SelectFields.add((String) hrPersonMainProp.get("name"));
            this.addF7SelectFields(defaultF7SelectFields, this.allRefBdSelectedAtrr, entityType.getName(), property.getName());
        } else {
            defaultF7SelectFields = Sets.newHashSet("id,status,enable".split(","));
            Map<String, Map<String, Object>> bdFieldMainPropName = this.getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(property.getName());
            String realName = (String) fieldMainPropName.get("name");
            String realNumber = (String) fieldMainPropName.get("number");
            if (StringUtils.isNotEmpty(realName)) {
                defaultF7SelectFields.add(realName);
            }

            if (StringUtils.isNotEmpty(realNumber)) {
                defaultF7SelectFields.add(realNumber);
            }

            this.addF7SelectFields(defaultF7SelectFields, this.allRefBdSelectedAtrr, entityType.getName(), property.getName());
        }

        if (ImportServiceHelper.hasHis(baseEntityId)) {
            defaultF7SelectFields.add("boid");
        }

        return defaultF7SelectFields;
    }

    private String handleMulClassBD(JSONObject rowJson, MainEntityType entityType, Object property) {
        // Returns the base-data entity for a field. For item-class fields the row's type column
        // text is compared with each combo item's localized name and the first match's value
        // becomes the entity id; a blank type returns an empty string, and text matching no item
        // keeps the field's declared entity.
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        if (property instanceof ItemClassProp) {
            String typePropName = ((ItemClassProp) property).getTypePropName();
            String typeValue = rowJson.getString(typePropName);
            if (com.kingdee.bos.qing.util.StringUtils.isBlank(typeValue)) {
                return "";
            }

            List<ValueMapItem> comboItems = ((ItemClassTypeProp) entityType.getAllFields().get(typePropName)).getComboItems();
            Optional<ValueMapItem> optional = comboItems.stream().filter((comboItem) -> {
                return comboItem.getName().getLocaleValue().equals(typeValue);
            }).findFirst();
            if (optional.isPresent()) {
                baseEntityId = optional.get().getValue();
            }
        }

        return baseEntityId;
    }

    private void addF7SelectFields(Set<String> defaultF7SelectFields, Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr, String entityName, String propName) {
        // Configured select attributes are loaded once per main entity name and cached in
        // allRefBdSelectedAtrr; the property's set is then added to the field set, and a property
        // with no set adds nothing.
        Map<String, Set<String>> keysRefBdSelectedAtrr = allRefBdSelectedAtrr.get(entityName);
        if (keysRefBdSelectedAtrr == null) {
            keysRefBdSelectedAtrr = MethodUtil.getAllRefBdSelectedAtrr(entityName);
            Set<String> strings = keysRefBdSelectedAtrr.get(propName);
            if (Objects.nonNull(strings)) {
                defaultF7SelectFields.addAll(strings);
            }
            this.allRefBdSelectedAtrr.put(entityName, keysRefBdSelectedAtrr);
        }

        Set<String> sets = keysRefBdSelectedAtrr.get(propName);
        if (sets != null) {
            defaultF7SelectFields.addAll(sets);
        }
    }

    private void addSourceCondition(JSONObject rowJson, JSONObject valueJson, BaseDataWrapping baseDataWrapping) {
        // Appends one entry to the wrapping's source condition, which the beforeQueryRefBd plugin
        // receives: the whole row under data and the match values under val, leaving out the
        // $bdSplit marker.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("data", rowJson);
        Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(3);
        for (Map.Entry<String, Object> entryTemp : valueJson.entrySet()) {
            String key = entryTemp.getKey();
            if (!"$bdSplit".equals(key)) {
                // For HR person fields each key, such as number, is renamed to the entity's actual
                // property name from the main-prop map.
                if (baseDataWrapping.isHRPersonProp()) {
                    Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseDataWrapping.getBaseDataEntityNum());
                    key = (String) hrPersonMainProp.get(key);
                }
                valueMap.put(key, entryTemp.getValue());
            }
        }

        map.put("val", valueMap);
        baseDataWrapping.getSourceCondition().add(map);
    }

    private DataSet queryHrPersonF7(String baseDataEntityNum, Set<String> selectFields, QFilter[] qFilters) {
        if ("hrpi_depempf7query".equalsIgnoreCase(baseDataEntityNum)) {
            selectFields.add("adminorg.id");
            selectFields.add("adminorg");
        }

        return new HRBaseServiceHelper(baseDataEntityNum).queryMultiEntityDataSet(String.join(",", selectFields), qFilters, "", false, 0, 0);
    }

    /**
     * 处理公式默认值
     */
    private void handleDefValue(JSONObject tplFieldDefValue, String key, JSONObject dataJson, Map<String, IDataEntityProperty> allFieldMap) {
        // Applies the template defaults stored under this entry key: values marked with
        // $dynamicFlag_ are evaluated as formulas against the row, and all other values overwrite
        // the row field as given. A missing default set or a null row leaves the row unchanged.
        JSONObject fieldDef = tplFieldDefValue.getJSONObject(key);
        if (fieldDef == null || dataJson == null) {
            return;
        }
        // Both buffers are shared by all fields of this call and reset per field in
        // handleDynamicDefValue.
        Map<String, Object> defaultValMap = Maps.newHashMap();
        StringBuilder errorMsg = new StringBuilder();
        if (fieldDef != null) {
            fieldDef.forEach((fieldNumber, defValue) -> {
                if (defValue.toString().contains("$dynamicFlag_")) {
                    handleDynamicDefValue(dataJson, allFieldMap, defaultValMap, errorMsg, fieldNumber, defValue);
                } else {
                    dataJson.put(fieldNumber, defValue);
                }
            });
        }

    }

    /**
     * 通过执行返回公式取值
     *
     * @param entryDataJson 分录字段默认值
     * @param allFieldMap   字段集合
     * @param defaultValMap 值集合
     * @param errorMsg      错误信息
     * @param fieldNumber   字段标识
     * @param function      需要执行的公式
     */
    private void handleDynamicDefValue(JSONObject entryDataJson, Map<String, IDataEntityProperty> allFieldMap, Map<String, Object> defaultValMap, StringBuilder errorMsg, String fieldNumber, Object function) {
        // The shared buffers are emptied for each field.
        defaultValMap.clear();
        errorMsg.setLength(0);
        // Stripping the flag prefix leaves the bare formula text.
        String valueTemp = function.toString().replace("$dynamicFlag_", "");
        IDataEntityProperty prop = allFieldMap.get(fieldNumber);
        // Multi-language text is evaluated once per enabled language: a field referenced as $key$
        // contributes its value in that language or its plain string, and any referenced field
        // with neither makes that language be skipped. Example: with languages zh_CN and en_US and
        // a name of {zh_CN: X}, only zh_CN gets a result.
        if (prop instanceof MuliLangTextProp) {
            JSONObject valueJson = new JSONObject();
            for (EnabledLang lang : enabledLang) {
                String langNumber = lang.getNumber();
                boolean missingValue = false;
                for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                    if (valueTemp.contains("$" + entryTemp.getKey() + "$")) {
                        if (entryTemp.getValue() instanceof JSONObject && ((JSONObject) entryTemp.getValue()).get(langNumber) != null) {
                            defaultValMap.put(entryTemp.getKey(), ((JSONObject) entryTemp.getValue()).get(langNumber));
                        } else if (entryTemp.getValue() instanceof String) {
                            defaultValMap.put(entryTemp.getKey(), entryTemp.getValue());
                        } else {
                            missingValue = true;
                            break;
                        }
                    }
                }
                if (!missingValue) {
                    // A null result with an error message is only logged, and that language is
                    // then left out of the value.
                    Object executeResult = functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
                    if (executeResult == null && errorMsg.length() > 0) {
                        LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
                    } else {
                        valueJson.put(langNumber, String.valueOf(executeResult));
                    }
                }
            }
            // The row field is replaced by the per-language object even when no language produced
            // a value.
            entryDataJson.put(fieldNumber, valueJson);
        } else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            // Base-data defaults copy the value of the first row field referenced as .key. in the
            // formula; no match leaves the field unchanged.
            for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                if (valueTemp.contains("." + entryTemp.getKey() + ".")) {
                    entryDataJson.put(fieldNumber, entryTemp.getValue());
                    break;
                }
            }
        } else {
            if (entryDataJson != null) {
                for (Map.Entry<String, Object> entryTemp : entryDataJson.entrySet()) {
                    // Matching is a substring test on the formula text, e.g. keys a and ab both
                    // match a formula containing ab.
                    if (valueTemp.contains(entryTemp.getKey())) {
                        // Each field named in the formula is passed as a variable under its key.
                        defaultValMap.put(entryTemp.getKey(), entryTemp.getValue());
                    }
                }
            }
            // A null result with an error message only logs and keeps the existing value; any
            // other result, including null without an error, is written to the field.
            Object executeResult = functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg, ReportFunctionExecuteService.class.getName());
            if (executeResult == null && errorMsg.length() > 0) {
                LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}", fieldNumber, errorMsg);
            } else {
                entryDataJson.put(fieldNumber, executeResult);
            }
        }

    }

    /**
     * 添加f7补充的唯一字段
     *
     * @param defaultF7SelectFields
     * @param fieldNum
     */
    private void addF7ExtUniqueField(Set<String> defaultF7SelectFields, String fieldNum) {
        // Adds each configured extra unique field to the select set; nothing is added when none
        // are configured.
        String[] extF7UniqueVal = this.getExtF7UniqueVal(fieldNum);
        if (!ObjectUtils.isEmpty(extF7UniqueVal)) {
            Collections.addAll(defaultF7SelectFields, extF7UniqueVal);
        }

    }

    /**
     * 获取f7补充的唯一字段
     *
     * @param fieldNum
     */
    private String[] getExtF7UniqueVal(String fieldNum) {
        // Reads the comma-separated extra unique fields for the field, e.g. "org,type" gives [org,
        // type]; returns null when the configuration map is empty or has no entry for the field.
        Map<String, String> f7UniqueValMap = this.getDataValidateParams().getF7ExtUniqueValMap();
        if (!ObjectUtils.isEmpty(f7UniqueValMap)) {
            return StringUtils.split(f7UniqueValMap.get(fieldNum), ",");
        }

        return null;
    }

    /**
     * 需要把补充唯一字段的值塞入valueJson，json内的key是bd的属性,value是补充唯一字段对应行的值
     *
     * @param valueJson
     * @param billJson
     * @return
     */
    private JSONObject addExtF7UniqueVal(JSONObject valueJson, JSONObject billJson, String[] extF7UniqueVal, Map<String, String> f7ExtUniqueValFieldMap) {
        // Returns a copy of the value JSON with each extra unique field filled from the row, read
        // from the mapped row column when one is configured, else from the column of the same
        // name. Example: extra field org mapped to deptorg puts the row's deptorg value under org,
        // and the original JSON keeps its old content.
        JSONObject clone = valueJson.clone();
        if (!ObjectUtils.isEmpty(extF7UniqueVal) && !ObjectUtils.isEmpty(billJson)) {
            for (String ext : extF7UniqueVal) {
                if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMap) && f7ExtUniqueValFieldMap.containsKey(ext)) {
                    String rowField = f7ExtUniqueValFieldMap.get(ext);
                    clone.put(ext, billJson.get(rowField));
                } else {
                    clone.put(ext, billJson.get(ext));
                }
            }
        }

        return clone;
    }
}
