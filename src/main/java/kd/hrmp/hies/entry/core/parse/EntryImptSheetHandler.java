/*
 * Turns the rows of an entry-import Excel sheet into one JSON bill per data row and hands each
 * bill to the starter's parser queue. handleRow dispatches by row number: row 0 reads the main
 * form id and the base-data key sets, row 1 maps entity numbers to their columns, row 3 gives each
 * column's field key, the row before the start row gives column headers, and every later row
 * becomes a bill. A bill is built in data and sent only when the next data row arrives or in
 * endDocument, so startIndex, endIndex and billIndex describe the pending bill. Each bill passes
 * the afterParseBillData plugin event before it is queued.
 */
package kd.hrmp.hies.entry.core.parse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.common.plugin.impt.AfterParseBillDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.util.EntryImportUtil;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class EntryImptSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryImptSheetHandler.class);

    // 实体编号对应实体行中的列号
    private final Map<String, Set<Integer>> entryToColNum = new HashMap<>();

    // 置空标识
    private String setNullIdentify = "";

    //字段编号所在行
    private Map<Integer, String> fieldNumRow;


    /**
     * These three sets are filled on row 0 by getAllBDFieldKeys and decide in rowConvertJson how a
     * value is wrapped; the two base-data sets are matched by the key before the first dot, the
     * reference-bill set by the full field key.
     */
    private Set<String> allBaseDataFieldKeys = new HashSet<>();

    private Set<String> allMulBaseDataFieldKeys = new HashSet<>();

    private Set<String> allRefBillFieldKeys = new HashSet<>();

    /**
     * Sequence number of the next queued bill; starts at 1 and rises only after a successful
     * offer.
     */
    private int billIndex = 1;

    /**
     * 1-based row of the pending bill: handling 0-based row 5 sets it to 6, and endIndex equals it
     * because a bill spans one row.
     */
    private int startIndex = 0;

    private int endIndex = 0;


    /**
     * The bill being built; null before the first data row and after endDocument has sent it.
     */
    private JSONObject data;

    private EntryImportStarter entryImportStarter;

    private String curMainEntityNum;

    public EntryImptSheetHandler(EntryImportStarter entryImportStarter) {
        this.entryImportStarter = entryImportStarter;
        String setNullIdentify = entryImportStarter.getImportContext().getSetNullIdentify();
        if (StringUtils.isNotEmpty(setNullIdentify)) {
            this.setNullIdentify = setNullIdentify;
        }
    }

    @Override
    public void handleRow(ParsedRow currentRow) {
        int currRowNum = currentRow.getRowNum();
        try {
            // The header row is one less than the configured start row and every higher row is
            // data; a start row of 5 gives header row 4 and data from row 5. The branches are
            // tested in order, so a header row of 0, 1 or 3 would be taken by those branches
            // instead.
            int dataIndex = entryImportStarter.getImportContext().getStartRowNum() - 1;
            // 0行拿主实体编号
            if (currRowNum == 0) {
                curMainEntityNum = entryImportStarter.getImportContext().getMainFormId();
                // The key sets must be filled here, before any data row is converted.
                EntryImportUtil.getAllBDFieldKeys(entryImportStarter.getImportContext().getEntryAllFields().values(), allBaseDataFieldKeys, allMulBaseDataFieldKeys, allRefBillFieldKeys);
                //第0行第0列为空时, 标记存在错误信息列
                if (StringUtils.isEmpty(HIESUtil.getSplitValue(currentRow.get(0)))) {
                    entryImportStarter.getImportContext().setHasErrorRow(true);
                }

            } else if (currRowNum == 1) {
                //1行获取分录实体列范围
                 handleEntityRow(currentRow);

            } else if (currRowNum == 3) {
                fieldNumRow = currentRow.getData();
                // The offset depends on the error column: column index 3 becomes
                // tranDecimalToBase26(4) when it exists and tranDecimalToBase26(5) when it does
                // not.
                int offSet = entryImportStarter.getImportContext().isHasErrorRow() ? 1 : 2;
                HashMap<String, String> map = Maps.newHashMapWithExpectedSize(fieldNumRow.size());
                // Keyed by field key, so when two columns carry the same key only one column name
                // is kept.
                fieldNumRow.forEach((key, value) -> map.put(value,HIESUtil.tranDecimalToBase26(key + offSet)));
                entryImportStarter.getImportContext().setCellIndexOfEntities(map);
            }else if (currRowNum == dataIndex ) {
                int offSet = entryImportStarter.getImportContext().isHasErrorRow() ? 1 : 2;
                HashMap<String, String> map = Maps.newHashMapWithExpectedSize(currentRow.getData().size());
                //列号从0开始, 按是否有错误信息列偏移后转为Excel列名
                currentRow.getData().forEach((key,value)->map.put(HIESUtil.tranDecimalToBase26(key + offSet),value));
                // This map runs the other way from the row-3 map: column name to header text.
                entryImportStarter.getImportContext().setCellNameIndexOfEntities(map);
            } else if (currRowNum > dataIndex) {
                handleDataRow(currentRow);
                entryImportStarter.getImportContext().addParserCount();
            }
        } catch (Exception e) {
            // Logged here, then rethrown unchanged to the reader.
            LOGGER.error("EntryImptSheetHandler.handleRow() error:", e);
            throw e;
        }
    }

    private void handleEntityRow(SheetHandler.ParsedRow row) {
        // 这里需要排序一下实体列头，那些列属于哪个实体里面的，一个实体可能拥有多列
        Map<Integer, String> entityRowData = row.getData();
        // The sets from getIntegerSetMap are reused and extended below.
        Map<Integer, Set<Integer>> int2Range = getIntegerSetMap(entityRowData);
        entityRowData.forEach((key, value) -> {
            // 取实体编号, 合并同一实体的列号
            String splitValue = HIESUtil.getSplitValue(value);
            Set<Integer> integers = int2Range.get(key);
            // An entity number seen in more than one cell gets the union of their columns, e.g.
            // {2,3} and {7} become {2,3,7}.
            if (entryToColNum.get(splitValue) != null) {
                integers.addAll(entryToColNum.get(splitValue));
            }
            entryToColNum.put(splitValue, integers);
        });
    }

    private void handleDataRow(ParsedRow row) {
        // 数据行, 每行一条单据, 确定每列属于哪个分录, 然后把对应的值设置进去
        if (data != null && data.size() > 0) {
            //上一行数据不为空, 先把上一条单据发送出去
            //单据结束后向队列发送数据
            ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, getCurrentSheetName(), billIndex, startIndex, endIndex, null);
            importBillData.setOpType("updateandnew");

            AfterParseBillDataEventArgs arg = new AfterParseBillDataEventArgs(entryImportStarter.getImportContext());
            arg.setData(importBillData);
            HREntryImpPluginEngine.fireImptPluginEvent(entryImportStarter,"afterParseBillData",arg);

            putToOutQueue(importBillData);
        }
        // 重置data
        data = new JSONObject();

        // 对该行的所有列展开
        for (Map.Entry<Integer, String> entry : row.getData().entrySet()) {
            // 获取key,当前的列号
            Integer index = entry.getKey();

            //存在错误信息列时跳过第0列
            if(entryImportStarter.getImportContext().isHasErrorRow() && index == 0){
                // Column 0 holds the error message when the sheet has an error column, so it is
                // not data.
                continue;
            }

            // 根据列号找一下这个列号属于哪一个分录实体下的,如果不属于分录实体就拿到空字符串,然后空的分录实体key都放一起了
            Optional<Map.Entry<String, Set<Integer>>> optional = entryToColNum.entrySet().stream()
                    .filter(item -> item.getValue().contains(index)).findFirst();
            // 根据列号找一下这个列号属于哪一个分录实体下的
            String entityKey = optional.isPresent() ? optional.get().getKey() : "";
            // The entity object is created before the blank-field check, so an entity column with
            // no field key still leaves an empty object in the bill.
            JSONObject fieldLevelMap = (JSONObject) data.computeIfAbsent(entityKey, key -> new JSONObject());

            // 然后获取这个列号在fieldNumRow里的字段
            String fieldKey = fieldNumRow.get(index);
            // 字段名为空的则不取此值
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }
            //值等于置空标识时置为空
            String rowValue = entry.getValue().equals(setNullIdentify) ? null : entry.getValue();

            //处理每个字段的数据
            rowConvertJson(fieldLevelMap, fieldKey, rowValue);
        }
        // Set after the row is built, so these indexes belong to the bill now pending.
        startIndex = row.getRowNum()+1;
        endIndex = startIndex;
    }

    /**
     * 按字段类型把单个字段值写入dataMap
     **/
    private void rowConvertJson(JSONObject dataMap, String fieldKey, String rowValue) {

        EntryImportContext importContext = entryImportStarter.getImportContext();
        // Looked up by the key before the first dot; only the "number_name" format triggers the
        // wrapping below.
        String baseDataFormat = EntryImportUtil.getF7ImptBaseDataFormat(importContext, MethodUtil.getLevelOneKey(fieldKey));

        // Dotted keys are tested first, so a dotted base-data key never reaches the number_name
        // wrapping.
        if (fieldKey.contains(".")) {
            //多层级字段
            putMulLevelDataMap(fieldKey, rowValue, dataMap);
        } else if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormat) && rowValue != null) {
            // 基础资料单选字段，如果格式是 number_name，需要包装为 json 格式
            putBaseDataMap(rowValue, fieldKey, dataMap, importContext.getBdFieldMainPropName());
        } else if (allMulBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && "number_name".equalsIgnoreCase(baseDataFormat) && rowValue != null) {
            // 基础资料多选字段，如果格式是 number_name，需要包装为 json 格式
            String[] splits = rowValue.split(",");
            // 将对应的实体字段、真实的number和name放至jsonObject
            //基础资料多选的属性
            Map<String, Object> fieldProName = importContext.getBdFieldMainPropName().get(MethodUtil.getLevelOneKey(fieldKey));
            // bdFieldMainPropName must hold an entry for every multi-select field that reaches
            // this branch.
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");

            JSONArray tempArray = new JSONArray();
            for (String split : splits) {
                String[] temp = split.split("##");
                JSONObject tempJson = new JSONObject();
                tempJson.put(realNumber, temp[0]);
                tempJson.put(realName, temp.length > 1 ? temp[1] : "");
                if (rowValue.contains("##")) {
                    tempJson.put("$bdSplit", "##");
                }
                tempArray.add(tempJson);
            }
            dataMap.put(fieldKey, tempArray);
        } else if(allRefBillFieldKeys.contains(fieldKey) && rowValue != null) {
            JSONObject tempJson = new JSONObject();
            tempJson.put("billno", rowValue);
            dataMap.put(fieldKey, tempJson);
        } else {
            // Also reached by null values of base-data and reference-bill fields, which are stored
            // as plain null.
            dataMap.put(fieldKey, rowValue);
        }
    }

    /**
     * The null branch cannot be reached from rowConvertJson, which only calls this when rowValue
     * is non-null.
     */
    private void putBaseDataMap(String rowValue, String fieldKey, JSONObject dataMap, Map<String, Map<String, Object>> entityFieldProName) {
        if (rowValue == null) {
            dataMap.put(fieldKey, null);
        } else {
            //基础资料单选的属性
            Map<String, Object> fieldProName = entityFieldProName.get(MethodUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");

            // Example: "A1##Ann" gives {N:A1, M:Ann, $bdSplit:##}, while "A1" gives {N:A1, M:""}
            // without $bdSplit.
            String[] split = rowValue.split("##");
            JSONObject tempJson = new JSONObject();
            tempJson.put(realNumber, split[0]);
            tempJson.put(realName, split.length > 1 ? split[1] : "");
            if (rowValue.contains("##")) {
                tempJson.put("$bdSplit", "##");
            }
            dataMap.put(fieldKey, tempJson);
        }
    }

    /**
     * 放置多层次的字段值 如 :
     * 传入    fieldKey 为not_same01.callnumber
     * 解析结果    dataMap  为{"not_same01":{"callnumber":"100"}}
     **/
    private void putMulLevelDataMap(String fieldKey, String rowValue, JSONObject dataMap) {
        JSONObject map;
        // Only the first two segments are used, so "a.b.c" is stored under a with key b.
        String[] split = fieldKey.split("\\.");
        String splitFirst = split[0];
        String splitSecond = split[1];

        // Example: "f.number" with "a,b" gives f=[{number:a},{number:b}] the first time. A later
        // column for the same f, "f.name" with "x,y", adds its parts to those elements by position:
        // [{number:a,name:x},{number:b,name:y}].
        if (allMulBaseDataFieldKeys.contains(splitFirst)) {
            //基础资料多选
            if (rowValue == null) {
                // A null value replaces any array built by earlier columns of the same field.
                dataMap.put(splitFirst, null);
            } else {
                JSONArray values = new JSONArray();
                Arrays.stream(rowValue.split(",")).forEach(part -> {
                    JSONObject value = new JSONObject();
                    value.put(splitSecond, part);
                    values.add(value);
                });
                JSONArray jobjs = (JSONArray) dataMap.get(splitFirst);
                if (jobjs == null) {
                    dataMap.put(splitFirst, values);
                } else {
                    for (int i = 0; i < values.size(); i++) {
                        if (i < jobjs.size()) {
                            // Existing elements take the new part by position and extra parts are
                            // appended; if this column has fewer parts, the remaining elements get
                            // no value for splitSecond.
                            jobjs.getJSONObject(i).put(splitSecond, values.getJSONObject(i).get(splitSecond));
                        } else {
                            jobjs.add(values.get(i));
                        }
                    }
                }
            }
        } else {
            // For a single-select base-data field an empty column clears the whole object,
            // dropping parts set by earlier columns with the same prefix.
            if (allBaseDataFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && rowValue == null) {
                //基础资料单选字段为空时直接置空
                dataMap.put(splitFirst, null);
                return;
            }
            // Several dotted columns sharing one prefix are merged into the same nested object; a
            // null left by an earlier empty column starts a new one.
            if (dataMap.get(splitFirst) != null) {
                // 如果已经存在这个key了，就把value取出来做map,这个value肯定是jsonObject了，不会是String了
                map = dataMap.getJSONObject(splitFirst);
            } else {
                map = new JSONObject();
            }
            map.put(splitSecond, rowValue);
            // 写到map里
            dataMap.put(split[0], map);
        }
    }

    @Override
    public void endDocument() {
        // 结束时如果data不为空则需要手动发送一次
        if (data != null && data.size() > 0) {

            //单据结束后向队列发送数据
            ImportBillData importBillData = new ImportBillData(curMainEntityNum, data, getCurrentSheetName(), billIndex, startIndex, endIndex, null);
            importBillData.setOpType("updateandnew");

            AfterParseBillDataEventArgs arg = new AfterParseBillDataEventArgs(entryImportStarter.getImportContext());
            arg.setData(importBillData);
            HREntryImpPluginEngine.fireImptPluginEvent(entryImportStarter, "afterParseBillData",arg);

            putToOutQueue(importBillData);
            // Cleared so a later call finds nothing to send.
            data = null;
        }
        // 当前sheet读完了，标记中断不再继续读取
        setInterrupt(true);
    }


    private void putToOutQueue(ImportBillData data) {
        try{
            // Waits up to 500 seconds for room in the parser queue; a false result means the wait
            // timed out.
            boolean result = entryImportStarter.getParserQueue().offer(data, 500L, TimeUnit.SECONDS);
            if (!result) {
                throw new KDBizException(
                        new ErrorCode("906", getClass().getSimpleName() + "'s outQueue has full.and no retry times"));
            }
            // billIndex and the total bill count move only once the bill is in the queue.
            billIndex++;
            entryImportStarter.getImportContext().addTotalBillCount(1);
        } catch (InterruptedException e) {
            // An interrupted wait fails the parse, as a full queue does, instead of dropping the
            // bill; the thread keeps its interrupt flag.
            LOGGER.error(e);
            Thread.currentThread().interrupt();
            throw new KDBizException(new ErrorCode("906", getClass().getSimpleName() + "'s wait for the outQueue was interrupted"));
        }
    }

}
