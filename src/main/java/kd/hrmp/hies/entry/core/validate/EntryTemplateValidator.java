/*
 * Validates the header rows of an uploaded entry import template against the current page and
 * returns the error text collected through addErrMsg. The data map gives each row index its cells:
 * row 0 holds the main entity number, row 1 the entry keys, row 3 the imported field keys, and
 * rows from startRowNum on the data. validate takes one of two paths by comparing the page's main
 * entity with the sheet's, ignoring case. A different entity is checked against the saved template
 * record: existence, enabled flag, entity, user scope, entry keys, and required and import fields
 * from its field tree. A matching entity is checked against the page's entry fields and the
 * base-data formats given to the constructor. fireAfterTemplateValidateEvent lets import plugins
 * revise an error message.
 */
package kd.hrmp.hies.entry.core.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.validate.AbstractTemplateValidator;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.business.templateConf.EntryTplApplyScopeServiceHelper;
import kd.hrmp.hies.entry.common.plugin.impt.AfterTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the page context for one validation run; the constructor fixes all settings, and only
 * startRowNum can change afterwards.
 */
public final class EntryTemplateValidator extends AbstractTemplateValidator {


    /**
     * 主实体
     */
    private final String pageMainEntityNum;

    /**
     * Sheet name passed to addErrMsg for most errors; -3 and -4 are reported with an empty sheet
     * name and row 0 instead.
     */
    private final String firstSheetName;

    /**
     * 分录实体
     */
    private final String entryKey;

    /**
     * 起始行
     */
    private int startRowNum = 5;

    /**
     * 默认基础资料显示格式缺省值
     */
    private String defautBaseinfoformat;

    /**
     * 基础资料显示格式定义配置
     */
    private Map<String, String> f7formatCfg;

    /**
     * 当前页面
     */
    private IFormView iFormView;


    /**
     * @param firstSheetName    第一个sheet名称
     * @param pageMainEntityNum 主实体
     * @param entryKey          分录实体
     * @param startRowNum       开始行
     */
    public EntryTemplateValidator(String firstSheetName, String pageMainEntityNum, String entryKey, int startRowNum, String defautBaseinfoformat, Map<String, String> f7formatCfg, IFormView iFormView) {
        // Every argument is stored as given; startRowNum replaces the default of 5, and
        // f7formatCfg, defautBaseinfoformat and iFormView are read only in the path where the
        // sheet's entity matches the page.
        this.firstSheetName = firstSheetName;
        this.pageMainEntityNum = pageMainEntityNum;
        this.entryKey = entryKey;
        this.startRowNum = startRowNum;
        this.defautBaseinfoformat = defautBaseinfoformat;
        this.f7formatCfg = f7formatCfg;
        this.iFormView = iFormView;
    }

    /**
     * 抛出afterTemplateValidate，用于扩展检查模板内容。
     * @param entryFields       分录字段
     * @param errorMsg          错误返回值
     * @param extParam          扩展参数
     * @param templatePlugins   导入插件列表
     * @param entityId          单据id
     * @param entryKey          分录建
     * @param formView          formView
     * @param tplType           模板类型
     * @return 错误信息
     */
    public static String fireAfterTemplateValidateEvent(final Collection<String> entryFields,final String errorMsg,final String extParam,final List<HREntryImportPlugin> templatePlugins,final String entityId,final String entryKey,final IFormView formView,final String tplType) {
        // The second constructor argument is passed as null; plugins receive the field list and
        // the current message, and whatever getErrorMsg holds once fireImptPluginEvent returns is
        // the result.
        final AfterTemplateValidateEventArgs afterTemplateValidateEventArgs = new AfterTemplateValidateEventArgs(extParam, null, entityId, entryKey, formView, formView.getModel(),tplType);
        afterTemplateValidateEventArgs.setEntryFields(entryFields);
        afterTemplateValidateEventArgs.setErrorMsg(errorMsg);
        HREntryImpPluginEngine.fireImptPluginEvent(templatePlugins,"afterTemplateValidate",afterTemplateValidateEventArgs);
        return  afterTemplateValidateEventArgs.getErrorMsg();
    }

    /**
     * Rows 0, 1 and 3 are read without null checks, so data is expected to hold them; entryFields
     * is an output parameter that receives the row 3 field keys on both paths once the early
     * returns are passed.
     */
    public String validate(Map<Integer, Collection<String>> data, List<String> ignoreValidateField, Collection<String> entryFields, DynamicObject entryTpl) {

        // 错误信息
        StringBuilder errMsg = new StringBuilder();

        // 检验数据
        List<String> errInfo = Lists.newArrayList();

        // The main entity number is the split value of row 0's first cell, or of an empty string
        // when row 0 has no cells.
        String mainEntityNum = HIESUtil.getSplitValue(data.get(0).stream().findFirst().orElse(""));
        // 判断模板所属实体
        boolean isHasTemplate = pageMainEntityNum.equalsIgnoreCase(mainEntityNum);
        // Only a sheet whose entity differs from the page's ends up here, and it needs a saved
        // template record; a case-insensitive match goes to the page-field path below.
        if (!isHasTemplate) {
            if (entryTpl == null) {
                //错误码:0, 模板中数据实体: ${0} 没有定义导入导出模板。
                addErrMsg("0", errMsg, firstSheetName, 1, Lists.newArrayList(mainEntityNum));
                return errMsg.toString();
            }

            // 模板是否启用
            if (!entryTpl.getBoolean("enable")) {
                // 错误码:-6, 模板 ${0} 未启用。
                addErrMsg("-6", errMsg, firstSheetName, 1, Lists.newArrayList(mainEntityNum));
                return errMsg.toString();
            }
            String templateNumber = entryTpl.getString("number");

            // 校验2:数据实体为非当前页面主实体的单据如果没有对应的模板，则错误。
            // 当前页面数据实体为{0}，模板中数据实体为{1}，不匹配。
            if (!pageMainEntityNum.equals(entryTpl.getString("entity.number"))) {
                // -3 is reported with an empty sheet name and row 0, unlike the sheet-bound
                // errors.
                addErrMsg("-3", errMsg, "", 0, Lists.newArrayList(mainEntityNum));
                return errMsg.toString();
            }

            // Templates whose source is not full are limited to the current user's scope: the
            // scope filter is combined with the template number, and finding no hies_entry_tpl
            // record gives -4. A null scope filter skips this check.
            if (!"full".equalsIgnoreCase(entryTpl.getString("source"))) {
                QFilter qFilter = EntryTplApplyScopeServiceHelper.getCurrentUserTemplate();
                if (qFilter != null) {
                    DynamicObject dynamicObject = HRBaseServiceHelper.create("hies_entry_tpl").queryOriginalOne("id", qFilter.and(new QFilter("number", "=", templateNumber)));
                    if (dynamicObject == null) {
                        errInfo.add(templateNumber);
                        // 错误码：-4, 当前用户没有该模板
                        addErrMsg("-4", errMsg, "", 0, errInfo);
                        return errMsg.toString();
                    }
                }
            }

            // 校验3:校验当前页面分录实体和模板分录是否匹配。
            // 当前页面分录实体为{0}，模板分录实体为{1}，不匹配。  错误码:6
            data.get(1).forEach(key -> {
                // Every row 1 cell, after splitting, must equal the page's entry key; mismatches
                // are collected, and validation stops right after error 6 is added when any are
                // found.
                key = HIESUtil.getSplitValue(key);
                if (!entryKey.equals(key)) {
                    errInfo.add(key);
                }
            });
            addErrMsg("6", errMsg, firstSheetName, 2, errInfo);
            if (errInfo.size() > 0) {
                return errMsg.toString();
            }

            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pageMainEntityNum);
            Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
            // Single and multiple base-data fields of the page entity, passed to
            // hasReversalContains for error 9.
            List<IDataEntityProperty> bdFields = allFields.values().stream()
                    .filter(iDataEntityProperty -> iDataEntityProperty instanceof BasedataProp || iDataEntityProperty instanceof MulBasedataProp)
                    .collect(Collectors.toList());

            // Keyed by entity number and then by field key, as read at the error 9 check.
            Map<String, Map<String, DynamicObject>> tplFieldConfig = HIESUtil.getTplFieldConfig(entryTpl);

            // 获取模板首页字段模型中，返回结果集类型的字段
            DynamicObjectCollection fieldEntryCollection = entryTpl.getDynamicObjectCollection("tpltreeentryentity");

            // 按实体分组
            Map<String, List<DynamicObject>> entityToFields = fieldEntryCollection.stream()
                    .filter(field -> field.getBoolean("isfield"))
                    .collect(Collectors.groupingBy(dy -> dy.getString("childentity")));

            // 校验4: 校验当前页面主实体的必录项在模板中为不可导入为必录。
            // 错误码：7
            Collection<String> fieldCollection = data.get(3);
            // Row 3 holds the imported field keys, which are handed back to the caller through
            // entryFields.
            entryFields.addAll(fieldCollection);
            if (entityToFields.get(pageMainEntityNum) != null) {
                // Only the template rows for the page's own entity that are marked both required
                // and importable are checked.
                entityToFields.get(pageMainEntityNum).stream()
                        .filter(dy -> dy.getBoolean("ismustinput") && dy.getBoolean("isimport"))
                        .forEach(mustInputFieldDy -> {
                            String mustInputField = mustInputFieldDy.getString("fieldnumber");
                            // Template field numbers use entryKey.id while row keys use
                            // entryKey_id, e.g. with entry key ent, ent.id becomes ent_id.
                            mustInputField = mustInputField.replace(entryKey + ".id", entryKey + "_id");
                            if (!CollectionUtils.isEmpty(ignoreValidateField) && ignoreValidateField.contains(mustInputField)) {
                                return;
                            }
                            IDataEntityProperty fieldProp = allFields.get(mustInputField);
                            // 基础资料显示格式
                            String bdFormat = mustInputFieldDy.getString("imptattr");
                            // The suffix depends on the field's base-data display format
                            // (imptattr) and is appended to the reported key, followed by the
                            // display name in full-width parentheses.
                            String fieldSuffix = getFieldSuffix(bdFormat, fieldProp);
                            // 模板中的间接必填项不包含导入模版的数据
                            if (hasMustFillFieldContains(fieldSuffix, fieldCollection, mustInputField)) {
                                // A template field with no matching property on the page entity is
                                // skipped without an error.
                                if (fieldProp == null) {
                                    return;
                                }
                                String mustInputFieldName = fieldProp.getDisplayName().getLocaleValue();
                                errInfo.add(mustInputField.concat(fieldSuffix).concat("（").concat(mustInputFieldName).concat("）"));
                            }
                        });
                // Error 7 is added only when the template has rows for the page entity.
                addErrMsg("7", errMsg, firstSheetName, 4, errInfo);
            }

            // 获取导入的字段
            // 通过模板首页的信息获取引入字段列表
            List<String> importFieldList = getImportFieldsList(entityToFields, pageMainEntityNum);
            // The fields reported under error 7 are not reported again under error 9.
            errInfo.clear();

            // 校验5:整表保存：主实体的非导入字段在模板的分录实体中为导入字段的选项。
            // 错误码：9
            fieldCollection.forEach(f -> {
                if (!CollectionUtils.isEmpty(ignoreValidateField) && ignoreValidateField.contains(f)) {
                    return;
                }
                String bdFormat = "";
                // The template config for the field's level-one key supplies its display format;
                // without one, an empty format is used.
                DynamicObject fieldDy = tplFieldConfig.get(pageMainEntityNum).get(MethodUtil.getLevelOneKey(f));
                if (fieldDy != null) {
                    bdFormat = fieldDy.getString("imptattr");
                }
                // The entry key set, base-data fields, format, template import fields and page
                // property are passed to hasReversalContains, which decides whether f is reported
                // under 9.
                if (hasReversalContains(Sets.newHashSet(entryKey), bdFields, bdFormat,
                        importFieldList, f, allFields.get(MethodUtil.getLevelOneKey(f)))) {
                    errInfo.add(f);
                }
            });
            addErrMsg("9", errMsg, firstSheetName, 4, errInfo);
        } else {
            // Entity numbers that matched only when case was ignored are rejected with error 10.
            if (!pageMainEntityNum.equals(mainEntityNum)) {
                // 错误码：10, 当前台账数据实体为 ${0}，不支持整个包含台账数据实体的模板表导入。
                addErrMsg("10", errMsg, firstSheetName, 1, Lists.newArrayList(mainEntityNum));
                return errMsg.toString();
            }

            // 实体所有字段
            Map<String, IDataEntityProperty> fields = ExportEntryDataHelper.getEntryAllField(iFormView, entryKey);
            List<IDataEntityProperty> bdFields = getBDFields(fields);

            // Row 1 cells equal to the entry key are kept and later passed to hasReversalContains
            // as the entry key collection.
            List<String> entryKeys = Lists.newArrayListWithCapacity(fields.size());
            // 校验3:校验当前页面分录实体和模板分录是否匹配。
            data.get(1).forEach(key -> {
                key = HIESUtil.getSplitValue(key);
                if (!entryKey.equals(key)) {
                    errInfo.add(key);
                } else {
                    entryKeys.add(key);
                }
            });
            // 错误码:6
            addErrMsg("6", errMsg, firstSheetName, 2, errInfo);
            // The entry keys reported under error 6 are not reported again under error 7.
            errInfo.clear();

            // Error 9 fields are kept in their own list so that errors 7 and 9 can both be added
            // after the checks.
            List<String> errFieldInfo = Lists.newArrayList();
            // 校验4: 校验当前页面主实体的必录项在模板中为不可导入为必录。
            Collection<String> fieldCollection = data.get(3);
            entryFields.addAll(fieldCollection);
            // 必录字段
            fields.values().stream()
                    .filter(f -> {
                        // Base-data, multi base-data and bill-reference properties each report
                        // isMustInput; every other property is read as a FieldProp.
                        if (f instanceof MulBasedataProp) {
                            return ((MulBasedataProp) f).isMustInput();
                        }
                        if (f instanceof BasedataProp) {
                            return ((BasedataProp) f).isMustInput();
                        }
                        if (f instanceof RefBillProp) {
                            return ((RefBillProp) f).isMustInput();
                        }
                        return ((FieldProp) f).isMustInput();
                    })
                    .forEach(mustInputField -> {
                        if (!CollectionUtils.isEmpty(ignoreValidateField) && ignoreValidateField.contains(mustInputField.getName())) {
                            return;
                        }
                        // Per-field display format from f7formatCfg, falling back to
                        // defautBaseinfoformat.
                        String bdFormat = f7formatCfg.getOrDefault(mustInputField.getName(), defautBaseinfoformat);
                        String fieldSuffix = getFieldSuffix(bdFormat, mustInputField);
                        if (hasMustFillFieldContains(fieldSuffix, fieldCollection, mustInputField.getName())) {
                            String mustInputFieldName = mustInputField.getDisplayName().getLocaleValue();
                            errInfo.add(mustInputField.getName().concat(fieldSuffix).concat("（").concat(mustInputFieldName).concat("）"));
                        }
                    });
            // 校验5:整表保存：主实体的非导入字段在模板的分录实体中都为导入字段。
            Set<String> fieldsKey = fields.keySet();
            fieldCollection.forEach(f -> {
                if (!CollectionUtils.isEmpty(ignoreValidateField) && ignoreValidateField.contains(f)) {
                    return;
                }
                // Looked up by the level-one key of the imported field, with the same fallback.
                String bdFormat = f7formatCfg.getOrDefault(MethodUtil.getLevelOneKey(f), defautBaseinfoformat);
                if (hasReversalContains(entryKeys, bdFields, bdFormat,
                        fieldsKey, f, fields.get(MethodUtil.getLevelOneKey(f)))) {
                    errFieldInfo.add(f);
                }
            });

            // 错误码：7、9
            addErrMsg("7", errMsg, firstSheetName, 4, errInfo);
            addErrMsg("9", errMsg, firstSheetName, 4, errFieldInfo);
        }

        // 校验6:数据校验：数据行数为0；错误码：-1
        int firstDataRowNum = startRowNum;
        // Runs only when no error has been added so far: rows startRowNum to startRowNum + 9 are
        // scanned, e.g. rows 5 to 14 for a start of 5, and -1 is added if none of them has a cell.
        // Rows absent from data count as empty.
        if (StringUtils.isBlank(errMsg) && data.entrySet().stream()
                .filter(entry -> entry.getKey() >= firstDataRowNum && entry.getKey() < firstDataRowNum + 10)
                .noneMatch(entry -> entry.getValue().size() > 0)) {
            errInfo.add("error");
            addErrMsg("-1", errMsg, firstSheetName, 0, errInfo);
        }

        return errMsg.toString();
    }

    protected List<IDataEntityProperty> getBDFields(final Map<String, IDataEntityProperty> fields) {
        // Keeps only single and multiple base-data properties, in the map's value order.
        return fields.values().stream()
                .filter(iDataEntityProperty -> iDataEntityProperty instanceof BasedataProp || iDataEntityProperty instanceof MulBasedataProp)
                .collect(Collectors.toList());
    }

    /**
     * 通过模板首页的信息获取引入字段列表(当前单据)
     *
     * @param entityToFields 模板首页的信息
     * @param curEntityNumber 当前实体
     * @return 引入字段列表
     */
    private List<String> getImportFieldsList(Map<String, List<DynamicObject>> entityToFields,String curEntityNumber) {
        // Returns null rather than an empty list when the entity has no template rows.
        if(entityToFields.get(curEntityNumber)==null){return  null;}
        // Field numbers of the entity's template rows marked isimport.
        return entityToFields.get(curEntityNumber).stream().filter(dy -> dy.getBoolean("isimport")).map(field -> field.getString("fieldnumber")).collect(Collectors.toList());
    }

    public int getStartRowNum() {
        return startRowNum;
    }

    /**
     * Changing this moves the ten-row window scanned for the empty-data check.
     */
    public void setStartRowNum(int startRowNum) {
        this.startRowNum = startRowNum;
    }
}
