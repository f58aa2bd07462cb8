/*
 * Runs as a background task that takes parsed bill batches from the import starter's parse queue,
 * validates them, and hands the survivors to the starter's success list. For each batch,
 * doBusiness calls handleAndStore. That method fires plugin events and calls beforeValidate, which
 * rebuilds the shared validation parameters and the custom handler map. It then runs
 * handleBatchData, which invokes built-in and plugin validators stage by stage in enum order. When
 * the template type is config, getTplFieldDefValue turns the template's default-value rows into
 * typed JSON. It also records the base data it loads into the parameters' container, so it must
 * run after that container exists.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.util.ValidatorUtils;
import kd.hrmp.hies.entry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.entry.common.plugin.impt.AfterValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * @description 校验数据
 */
public class EntryDataValidateManager implements Callable<String> {

    /**
     * Shared by every instance; it logs batch sizes, validator timings and the error that ends the
     * import.
     */
    private static final Log LOGGER = LogFactory.getLog(EntryDataValidateManager.class);

    /**
     * 入职导入启动参数
     */
    private EntryImportStarter importStarter;
    /**
     * 管理器名字
     **/
    private String name = "EntryDataValidateManager_";
    /**
     * 调用校验器入参
     */
    private EntryDataValidateParams dataValidateParams;

    /**
     * 自定义校验器
     */
    private MultiValueMap<EntryValidatorEnum, AbstractEntryValidateHandler> customValidateHandlers = null;
    /**
     * 是否校验数据规则
     */
    private boolean isEnableDataRuleValidator = false;

    /**
     * The given name is appended to the fixed prefix, so each instance logs under its own name
     * when it signals the end of its work.
     */
    public EntryDataValidateManager(EntryImportStarter importStarter, String name) {
        this.importStarter = importStarter;
        this.name += name;
    }

    /**
     * Always returns null, because doBusiness returns null on every exit and the failure path
     * never sets the result.
     */
    @Override
    public String call() throws Exception {
        // Stays null if doBusiness throws, because the catch block does not assign a value.
        String result = null;
        try {
            // Copies the import's trace id onto this worker thread so its log lines can be matched
            // to the import request.
            MethodUtil.syncRequestTraceId(importStarter.getImportContext().getRc());
            // 循环处理前置队列
            result = doBusiness();
        } catch (Throwable t) {
            // Catches Throwable, not only Exception, so an Error raised inside a validator also
            // ends the import instead of killing the thread silently.
            LOGGER.error("EntryDataValidateManager-call() error:", t);
            // Ends the whole import with both flags set and passes the cause, so other workers can
            // see that the run failed.
            importStarter.end(true, true, t);
        } finally {
            // Runs on success and on failure alike, so the starter is notified even when
            // validation threw.
            LOGGER.info("{},notifyWhenEnd", name);
            // Called from finally so that code waiting on this worker is released on every exit
            // path.
            importStarter.notifyWhenEnd();
        }
        return result;
    }

    /**
     * 循环处理解析数据队列
     */
    private String doBusiness() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Polls until the starter reports it has stopped; the isEnd check below provides the
        // normal way out.
        while (!importStarter.isStoped()) {
            // 循环至结束
            List<ImportBillData> billDataList = new LinkedList<>();
            // Fills the empty list with the next parsed batch and returns that batch's index; the
            // loop treats -1 as no batch being available yet.
            int currBatchIndex = importStarter.drainDataFromParseQueue(billDataList);
            if (currBatchIndex == -1) {
                try {
                    // Waits half a second before polling again, so an empty queue does not make
                    // the loop spin.
                    TimeUnit.MILLISECONDS.sleep(500L);
                } catch (InterruptedException interruptedException) {
                    // The interrupt is only logged and the loop goes on; the caught exception has
                    // already cleared the thread's interrupt flag.
                    LOGGER.error("EntryDataValidateManager has been interrupted.", interruptedException);
                }
            } else {
                handleAndStore(billDataList, currBatchIndex);
            }

            // Once parsing has ended, the inner loop drains every batch still queued, so none is
            // lost between the last poll and the end signal.
            if (importStarter.isEnd()) {
                while (true) {
                    billDataList = new LinkedList<>();
                    currBatchIndex = importStarter.drainDataFromParseQueue(billDataList);
                    if (currBatchIndex == -1) {
                        // The first -1 after the end signal means the queue is empty, and the
                        // worker exits normally.
                        return null;
                    } else {
                        handleAndStore(billDataList, currBatchIndex);
                    }
                }
            }
        }
        // Reached only when the starter is stopped before the end signal is seen; any batches
        // still queued are left unprocessed.
        return null;
    }

    /**
     * 处理和保存数据
     */
    private void handleAndStore(List<ImportBillData> billDataList, int currBatchIndex) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // An empty batch is skipped entirely: no plugin events fire and nothing is added to the
        // success list for its index.
        if (billDataList.isEmpty()) {
            return;
        }

        // Logs the size before validation; the later log shows the size after validators and
        // plugins may have changed the list.
        LOGGER.info("EntryDataValidateManager.handleAndStore,billDataList size;{}", billDataList.size());

        //校验前事件
        BeforeValidateEventArgs beforeArgs = new BeforeValidateEventArgs(importStarter.getImportContext());
        // Plugins receive the same list object that is validated, so any changes they make before
        // validation are carried through.
        beforeArgs.setBillDatas(billDataList);
        // Fires before beforeValidate so plugins can fill the F7 unique-value maps that are copied
        // into the parameters just after.
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeValidate", beforeArgs);

        // Rebuilds dataValidateParams for every batch; the F7 maps below must be set after this
        // call, because a value set earlier would be lost with the replaced object.
        beforeValidate();

        // Passes on the extra unique-value maps that plugins gave for F7 fields during the
        // beforeValidate event.
        dataValidateParams.setF7ExtUniqueValMap(beforeArgs.getF7ExtUniqueValMap());
        dataValidateParams.setF7ExtUniqueValFieldMap(beforeArgs.getF7ExtUniqueValFieldMap());
        //校验数据
        handleBatchData(billDataList);


        // Fires after all validators have run, on the same list, so plugins see the final contents
        // of the batch.
        AfterValidateEventArgs args = new AfterValidateEventArgs(importStarter.getImportContext());
        args.setBillDatas(billDataList);
        // The event runs before the batch is stored, so any change a plugin makes to the list is
        // what goes into the success list.
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "afterValidate", args);

        // 放入成功队列
        importStarter.putToSuccessDataList(currBatchIndex, billDataList);

        // Logs the count that was actually handed on, which may differ from the incoming count
        // logged above.
        LOGGER.info("EntryDataValidateManager.handleAndStore,succeed billDataList size;{}", billDataList.size());
    }


    /**
     * Builds a new parameter object for the current batch and refreshes the custom handlers. The
     * data-rule flag is read back from plugins each time, so a plugin's choice carries into the
     * next batch.
     */
    private void beforeValidate() {
        EntryImportContext importContext = importStarter.getImportContext();
        dataValidateParams = new EntryDataValidateParams();
        dataValidateParams.setIgnoreValidateField(importContext.getIgnoreValidateField());
        // A new, empty base data container for each batch; getTplFieldDefValue below registers its
        // loaded base data here.
        dataValidateParams.setBaseDataContainer(new BaseDataContainer());
        dataValidateParams.setOrgMap(importContext.getOrgMap());
        dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
        dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());
        dataValidateParams.setImportStarter(importStarter);
        Map<String, List<IDataEntityProperty>> entity2MustFillInFields = new HashMap<>();
        Map<String, IDataEntityProperty> fields = importStarter.getImportContext().getEntryAllFields();
        List<IDataEntityProperty> mustFillFields;
        // Throws if the template type is null, since equals is called on it; any type other than
        // config takes the required-field list from entity metadata.
        if (!importContext.getTplType().equals("config")) {
            mustFillFields = fields.values().stream().filter(item -> {
                // Each property kind reports its own required flag. Any property that is not one
                // of the three listed kinds is cast to FieldProp, which would fail for a property
                // of another kind.
                if (item instanceof MulBasedataProp) {
                    return ((MulBasedataProp) item).isMustInput();
                } else if (item instanceof BasedataProp) {
                    return ((BasedataProp) item).isMustInput();
                } else if (item instanceof RefBillProp) {
                    return ((RefBillProp) item).isMustInput();
                } else {
                    return ((FieldProp) item).isMustInput();
                }

            }).collect(Collectors.toList());
        } else {
            // For config templates, the required fields come from the template rows instead of the
            // entity's own required flags.
            DynamicObject tplDy = importContext.getTpl();
            DynamicObjectCollection fieldEntryCollection = tplDy.getDynamicObjectCollection("tpltreeentryentity");
            String mainEntity = tplDy.getString("entity.number");
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
            Map<String, IDataEntityProperty> allFieldsOfEntities = mainType.getAllFields();
            Map<String, EntityType> allEntities = mainType.getAllEntities();
            // Keeps only rows that are fields, marked must-input and marked for import.
            mustFillFields = fieldEntryCollection.stream()
                    .filter(field -> field.getBoolean("isfield") && field.getBoolean("ismustinput") && field.getBoolean("isimport"))
                    .map(field -> {
                        // A custom field has no metadata property, so a bare TextProp carrying
                        // only the field number stands in for it in the required-field check.
                        if (field.getBoolean("iscusfield")) {
                            TextProp textProp = new TextProp();
                            textProp.setName(field.getString("fieldnumber"));
                            return textProp;
                        }
                        IDataEntityProperty iDataEntityProperty = allFieldsOfEntities.get(field.getString("fieldnumber"));
                        // The entry's id is not found in the main entity's field map. For example,
                        // with entry key entryentity, the row number entryentity.id is resolved to
                        // the id property of the entryentity entity.
                        if (iDataEntityProperty == null && field.getString("fieldnumber").equals(importContext.getEntryKey().concat(".id"))) {
                            iDataEntityProperty = allEntities.get(importContext.getEntryKey()).getProperty("id");

                        }
                        return iDataEntityProperty;
                    })
                    .collect(Collectors.toList());
        }

        // Required fields are registered only under the entry key, so the validators check them
        // for that one entity.
        entity2MustFillInFields.put(importStarter.getImportContext().getEntryKey(), mustFillFields);
        dataValidateParams.setEntity2MustFillInFields(entity2MustFillInFields);
        // Default values are built only for config templates, and after the base data container is
        // set, because getTplFieldDefValue writes loaded base data into it.
        if ("config".equals(importContext.getTplType())){
            dataValidateParams.setTplFieldDefValue(getTplFieldDefValue(importContext.getTpl()));
        }
        dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());
        IFormView mainEntityFormView = importContext.getFormView();
        // Assumes the view's root control is a FormRoot; its direct items are scanned for field
        // controls that need special formatting.
        List<Control> contains = ((FormRoot) mainEntityFormView.getRootControl()).getItems();

        List<String> allTelephoneControls = new ArrayList<>();
        List<String> allEmailControls = new ArrayList<>();
        Map<String, String> allTimeRangeControls = new HashMap<>();
        Map<String, String> allDateRangeControls = new HashMap<>();
        Map<String, String> marks = new HashMap<>();
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(mainEntityFormView.getEntityId());
        // Fills the five empty collections above with the telephone, email, date-range and
        // time-range fields and the marks found among the controls.
        ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls, allDateRangeControls,
                allTimeRangeControls, fieldApMap, marks);
        dataValidateParams.addNeedFormatTelFields(allTelephoneControls);
        dataValidateParams.addNeedFormatEmailFields(allEmailControls);
        dataValidateParams.setDateRangeFields(allDateRangeControls);
        dataValidateParams.setTimeRangeFields(allTimeRangeControls);
        dataValidateParams.setMarksMap(marks);

        // 自定义校验器的查找
        BeforeInitValidatorEventArgs beforeInitValidatorEventArgs = new BeforeInitValidatorEventArgs(importStarter.getImportContext());
        // Gives plugins the current flag so they can keep it or change it.
        beforeInitValidatorEventArgs.setEnableDataRuleValidator(isEnableDataRuleValidator);
        HREntryImpPluginEngine.fireImptPluginEvent(importStarter, "beforeInitValidator", beforeInitValidatorEventArgs);
        // May be null when no plugin supplies handlers; handleBatchData checks for that.
        customValidateHandlers = beforeInitValidatorEventArgs.getAbstractValidateHandler();
        // Read back here and used by handleBatchData to decide whether the order-4 validator runs.
        isEnableDataRuleValidator = beforeInitValidatorEventArgs.isEnableDataRuleValidator();
    }

    /**
     * Runs each validator stage in ascending order. For each stage it builds the list of handlers
     * to run from the built-in class named in the enum and any plugin handlers registered for that
     * stage.
     */
    protected void handleBatchData(List<ImportBillData> billDataList) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        List<EntryValidatorEnum> toSort = Lists.newArrayList(EntryValidatorEnum.values());
        // Sorts a copy of the enum values by their order number, so stages run by that number and
        // not by declaration order.
        toSort.sort(Comparator.comparing(EntryValidatorEnum::getOrder));
        for (EntryValidatorEnum validator : toSort) {
            AbstractEntryValidateHandler validateHandler = null;
            List<AbstractEntryValidateHandler> list = new LinkedList<>();
            // 找到kd包的校验器并选择性执行
            if (!StringUtils.isBlank(validator.getClassName())) {
                // The stage with order 4 is created only when data-rule validation is enabled;
                // otherwise no built-in handler is made for it, though plugin handlers for that
                // stage still run.
                if (validator.getOrder() == 4 && !isEnableDataRuleValidator) {
                    // 未启用数据规则校验时跳过
                } else {
                    // Loads the class by name and creates it reflectively, so a missing class or
                    // one without a no-argument constructor makes the whole batch fail.
                    Class<?> validatorClass = Class.forName(validator.getClassName());
                    validateHandler = (AbstractEntryValidateHandler) validatorClass.newInstance();
                }
            }
            // 找自定义的校验器，有则执行
            if (customValidateHandlers != null && customValidateHandlers.get(validator) != null) {
                List<AbstractEntryValidateHandler> stageHandlers = customValidateHandlers.get(validator);
                // Any plugin handler marked REPLACE or IGNORE removes the built-in one. For
                // example, with built-in X and plugin handlers A (REPLACE) and B, only A and B
                // run; if A were IGNORE and not an inner handler, A would be skipped too and only
                // B would run.
                boolean replacesBuiltIn = stageHandlers.stream().anyMatch(x -> x.getValidatorOrderEnum() == ValidatorOrderEnum.REPLACE || x.getValidatorOrderEnum() == ValidatorOrderEnum.IGNORE);
                if (!replacesBuiltIn && validateHandler != null) {
                    list.add(validateHandler);
                }
                list.addAll(stageHandlers);
                // Sorts by the natural order of ValidatorOrderEnum, which decides whether the
                // built-in handler runs before or after the plugin handlers.
                list.sort(Comparator.comparing(AbstractEntryValidateHandler::getValidatorOrderEnum));
            } else if (validateHandler != null) {
                list.add(validateHandler);
            }
            // Handlers run in sequence on the same batch and share the same import log.
            list.forEach(v -> {
                if (importStarter.isStoped()) {
                    // Skips only this handler; each remaining handler in the stage checks the stop
                    // flag again, and later stages are still entered.
                    return;
                }
                long start = System.currentTimeMillis();
                // Inner handlers receive the shared parameters and run even if marked IGNORE;
                // other handlers marked IGNORE are skipped.
                if (v instanceof InnerEntryValidateHandler) {
                    InnerEntryValidateHandler handler = (InnerEntryValidateHandler) v;
                    handler.setCustomParams(dataValidateParams);
                    v.validate(billDataList, importStarter.getImportContext().getImportLog());
                } else {
                    if (!ValidatorOrderEnum.IGNORE.equals(v.getValidatorOrderEnum())) {
                        v.validate(billDataList, importStarter.getImportContext().getImportLog());
                    }
                }
                // Measures only the time the handler spent validating; a handler skipped as IGNORE
                // still logs a near-zero cost.
                long cost = System.currentTimeMillis() - start;
                LOGGER.info(v.getClass().getSimpleName() + "_validator_end.cost=" + cost);
            });
        }
    }


    /**
     * Returns JSON keyed by entity number, each value mapping field numbers to typed defaults.
     * Only template rows that are not imported and not custom, and that have a default value,
     * contribute.
     */
    @ExcludeFromJacocoGeneratedReport
    private JSONObject getTplFieldDefValue(DynamicObject tpl) {
        JSONObject result = new JSONObject();
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // Maps the id of each entity row (isfield false) to its number, so a field row's pid can
        // be resolved to its entity; if ids repeat, the first row is kept.
        Map<Long, String> idToEntity = templateEntry.stream()
                .filter(dy -> !dy.getBoolean("isfield"))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("fieldnumber"), (x1, x2) -> x1));
        // Grouping by childentity only batches the rows; the entity key actually written comes
        // from the row's pid.
        Map<String, List<DynamicObject>> entityToFields = templateEntry.stream()
                .filter(dy -> !dy.getBoolean("isimport")
                        && !dy.getBoolean("iscusfield")
                        && StringUtils.isNotBlank(dy.getString("defvalprop")))
                .collect(Collectors.groupingBy(
                        item -> item.getString("childentity"),
                        Collectors.toList()
                ));
        // Returns early with empty JSON, so no metadata lookup happens when no defaults are
        // configured.
        if (entityToFields.size() == 0) {
            return result;
        }
        String entityKey = tpl.getString("entity.number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (Map.Entry<String, List<DynamicObject>> entry : entityToFields.entrySet()) {
            entry.getValue().forEach(dy -> {
                String entityKeyTemp = idToEntity.get(dy.getLong("pid"));
                // Reuses the entity's existing map so that several fields under one entity end up
                // in one object.
                JSONObject mapTemp = (JSONObject) result.getOrDefault(entityKeyTemp, new JSONObject());
                String fieldNumber = dy.getString("fieldnumber");
                String defVal = dy.getString("defvalprop");
                IDataEntityProperty property = allFields.get(fieldNumber);
                // A value carrying the dynamic flag is kept as raw text for whatever resolves it
                // later, whatever the field's type.
                if (defVal.contains("$dynamicFlag_")) {
                    mapTemp.put(fieldNumber, defVal);
                } else if (property instanceof LongProp || property instanceof BigIntProp) {
                    mapTemp.put(fieldNumber, Long.valueOf(defVal));
                } else if (property instanceof IntegerProp) {
                    mapTemp.put(fieldNumber, Integer.valueOf(defVal));
                } else if (property instanceof DecimalProp) {
                    mapTemp.put(fieldNumber, new BigDecimal(defVal));
                } else if (property instanceof MuliLangTextProp) {
                    mapTemp.put(fieldNumber, JSONObject.parseObject(defVal));
                } else if (property instanceof DateTimeProp) {
                    // The default is read as epoch milliseconds; for example, 1000 becomes a
                    // Timestamp one second after the epoch.
                    mapTemp.put(fieldNumber, new Timestamp(Long.parseLong(defVal)));
                } else if (property instanceof TimeProp) {
                    // The default is read as seconds of the day; for example, 3600 becomes 01:00.
                    mapTemp.put(fieldNumber, LocalTime.ofSecondOfDay(Long.parseLong(defVal)));
                } else if (property instanceof MulComboProp) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each stored value is turned into its display name, and every match adds a
                    // trailing comma. For example, a and b give "NameA,NameB,". A value with no
                    // matching combo item is silently dropped.
                    String[] split = defVal.split(",");
                    for (String key : split) {
                        ((ComboProp) property).getComboItems().forEach(valueMapItem -> {
                            if (valueMapItem.getValue().equals(key)) {
                                stringBuilder.append(valueMapItem.getName().getLocaleValue()).append(",");
                            }
                        });
                    }
                    mapTemp.put(fieldNumber, stringBuilder.toString());
                } else if (property instanceof ComboProp) {
                    ((ComboProp) property).getComboItems().forEach(valueMapItem -> {
                        if (valueMapItem.getValue().equals(defVal)) {
                            mapTemp.put(fieldNumber, valueMapItem.getName().getLocaleValue());
                        }
                    });
                } else if (property instanceof BasedataProp) {
                    JSONObject jsonObject = new JSONObject();
                    String basedataId = ((BasedataProp) property).getBaseEntityId();
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(basedataId);
                    DynamicObject singleDy = null;
                    Object id = defVal;
                    // Tries the default as a numeric id first; if it is not numeric, it loads
                    // using the raw string as the id.
                    try {
                        id = Long.parseLong(defVal);
                        singleDy = helper.loadSingle(id);
                    } catch (NumberFormatException e) {
                        singleDy = helper.loadSingle(id);
                    }
                    // Number and name are filled only when the record loads; the id is written in
                    // every case.
                    if (singleDy != null) {
                        Map<String, Map<String, Object>> entityBdFieldMainPropName = importStarter.getImportContext().getBdFieldMainPropName();
                        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(property.getName());
                        // The base data's number and name property names come from a context map
                        // keyed by the field name; a field missing from that map would throw here.
                        String realNumber = (String) bdFieldMainPropName.get("number");
                        String realName = (String) bdFieldMainPropName.get("name");

                        jsonObject.put("number", singleDy.getString(realNumber));
                        jsonObject.put("name", singleDy.getString(realName));
                        jsonObject.put("$basedataentity", basedataId);
                        jsonObject.put("$basedataBelongEntity", entityKey);
                        // Registers the loaded record in the batch's container, so later base-data
                        // validation can use it without loading it again.
                        dataValidateParams.getBaseDataContainer().addBaseDataDy(entityKey, basedataId, property.getName(), singleDy.getString(realNumber), Collections.singletonList(singleDy));
                    }
                    jsonObject.put("id", id);
                    mapTemp.put(fieldNumber, jsonObject);
                } else if (property instanceof MulBasedataProp) {
                    JSONArray jsonArray = new JSONArray();
                    // Turns the comma-separated default into an Object array of id strings for the
                    // bulk load.
                    Object[] split = (Object[]) ConvertUtils.convert(defVal.split(","), Object.class);
                    String basedataId = ((MulBasedataProp) property).getBaseEntityId();
                    DynamicObject[] dynamicObjects = new HRBaseServiceHelper(basedataId).loadDynamicObjectArray(split);
                    if (dynamicObjects != null) {
                        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                            Map<String, Map<String, Object>> entityBdFieldMainPropName = importStarter.getImportContext().getBdFieldMainPropName();
                            Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(property.getName());
                            String realNumber = (String) bdFieldMainPropName.get("number");
                            String realName = (String) bdFieldMainPropName.get("name");
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("number", dynamicObject.getString(realNumber));
                            jsonObject.put("name", dynamicObject.getString(realName));
                            jsonObject.put("$basedataentity", basedataId);
                            jsonObject.put("$basedataBelongEntity", entityKey);
                            jsonObject.put("id", dynamicObject.get("id"));
                            jsonArray.add(jsonObject);
                            // Each loaded record is registered one at a time under its own number,
                            // as in the single-value case above.
                            dataValidateParams.getBaseDataContainer().addBaseDataDy(entityKey, basedataId, property.getName(), dynamicObject.getString(realNumber), Collections.singletonList(dynamicObject));
                        });
                    }
                    mapTemp.put(fieldNumber, jsonArray);
                } else {
                    // Any other property type, including a field number not found in metadata,
                    // keeps the raw string.
                    mapTemp.put(fieldNumber, defVal);
                }
                // Written again after every field, so the entity's map stays in the result even
                // when it was newly created above.
                result.put(entityKeyTemp, mapTemp);
            });
        }
        return result;
    }

}
