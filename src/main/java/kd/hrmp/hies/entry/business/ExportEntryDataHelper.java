/*
 * Builds the header columns for exporting one entry grid of a form to Excel, and provides metadata
 * lookups used around that export. getExpHeader resolves the entry key from the export parameters
 * and reads the user's saved grid layout through getSettingFieldInfo. initCaptions then walks that
 * layout's column groups and produces one KeyValue per sheet column, each holding a
 * FieldHeaderWriterFormat with the property and its must-input flag. Column groups become nested
 * KeyValues through dealChildCaptions. A single AtomicInteger counter starting at -1 is passed
 * through every caption call, so columns are numbered from 0 in layout order. The other public
 * helpers collect the entry's importable fields, basedata main properties and the entryboid field,
 * and create header cells sized from the caption length.
 */
package kd.hrmp.hies.entry.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.business.template.EntryExcelGenerateHelper;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 导出方法帮助类
 *
 */
public class ExportEntryDataHelper {

    /**
     * Records controls named in the saved layout that the view cannot resolve, and the case where
     * the user has no saved layout.
     */
    private static final Log LOGGER = LogFactory.getLog(ExportEntryDataHelper.class);


    /**
     * Looks up the entry id under hr_entryId in the runtime entity metadata of the form named by
     * formId, and returns that entry's key. Returns null as soon as no entry id is given, before
     * any metadata is read.
     */
    public static String getEntryKey(Map<String, Object> customParams) {
        String entryId = (String) customParams.get("hr_entryId");
        if (StringUtils.isEmpty(entryId)) {
            return null;
        }
        String formId = (String) customParams.get("formId");
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Entity);
        EntityItem<?> itemById = entityMetadata.getItemById(entryId);
        return itemById.getKey();
    }

    /**
     * Loads the hies_diaesysparam parameter record without any filter condition.
     */
    public static DynamicObject getSysparam() {
        QFilter[] qFilters = null;
        return BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
    }

    /**
     * True for single- and multi-select basedata properties. Such fields get one header column per
     * exported reference attribute instead of a single column.
     */
    public static boolean isBDType(IDataEntityProperty field) {
        if (!(field instanceof MulBasedataProp) && !(field instanceof BasedataProp)) {
            return false;
        }
        return true;
    }

    /**
     * 获取表格标题结构
     *
     * @param captions
     * @param columnIndex
     * @param view
     * @param control
     * @param baseinfoformat 自定义导出格式
     */
    private static void getFieldCation(List<KeyValue> captions, AtomicInteger columnIndex, IFormView view, Control control,
            String baseinfoformat) {
        // Appends the header columns for one grid control to captions. Every column increments the
        // shared columnIndex before using it, so with the counter at 2 the next column gets 3. The
        // column key is the value's field path: the control key, the range start and end keys,
        // key_tag, field.lang, or the basedata control key plus an attribute.
        if (control instanceof BasedataPropEdit) {
            // 忽略基础资料属性字段
            return;
        }

        // This null check runs after the instanceof test, which is false for null, so a missing
        // control still reaches this log-and-skip branch.
        if (ObjectUtils.isEmpty(control)) {
            LOGGER.error("ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
            return;
        }
        // Every remaining control is cast to a field editor, and its bound property decides which
        // column layout below applies.
        FieldEdit fieldEdit = (FieldEdit) control;
        IDataEntityProperty field = fieldEdit.getProperty();
        // Basedata gets one column per attribute from prepareBasedataProps, in number, name,
        // number_name, id order. Only the first column is flagged must-input and starred. A
        // required field exported by number with a separate name field therefore yields
        // '*Field.Number' and then 'Field.Name'. An empty map from prepareBasedataProps adds no
        // column at all.
        if (isBDType(field)) {
            Map<String, Map<String, String>> basedataProps = prepareBasedataProps(control, baseinfoformat);
            int index = 0;
            for (Map<String, String> item : basedataProps.values()) {
                String display = item.get("text");
                boolean mustInput = isMustInput(field);
                FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
                format.setProp(field);
                format.setMustInput(mustInput && index == 0);
                if (format.isMustInput()) {
                    display = "*" + display;
                }
                KeyValue keyValue = new KeyValue(item.get("name"), display, new Object[]{format},
                        columnIndex.incrementAndGet());
                captions.add(keyValue);
                index++;
            }
        } else if (control instanceof DateRangeEdit) {
            // Date ranges occupy two columns, start then end, and each is captioned and flagged
            // from its own model property. If the start property is missing, neither column is
            // added. If only the end property is missing, the start column remains.
            DateRangeEdit dr = (DateRangeEdit) control;
            IDataEntityProperty property1 = view.getModel().getProperty(dr.getStartDateFieldKey());
            if (property1 == null) {
                return;
            }
            FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
            format1.setMustInput(isMustInput(property1));
            format1.setProp(property1);
            KeyValue keyValue = new KeyValue(
                    dr.getStartDateFieldKey(),
                    getFinallyFieldName(property1, property1.getDisplayName().getLocaleValue(), false),
                    new Object[]{format1},
                    columnIndex.incrementAndGet());
            captions.add(keyValue);

            IDataEntityProperty property2 = view.getModel().getProperty(dr.getEndDateFieldKey());
            if (property2 == null) {
                return;
            }
            FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
            format2.setMustInput(isMustInput(property2));
            format2.setProp(property2);
            keyValue = new KeyValue(
                    dr.getEndDateFieldKey(),
                    getFinallyFieldName(property2, property2.getDisplayName().getLocaleValue(), false),
                    new Object[]{format2},
                    columnIndex.incrementAndGet());
            captions.add(keyValue);

        } else if (control instanceof TimeRangeEdit) {
            // Uses the same two-column start and end handling as the date range, applied to time
            // ranges.
            TimeRangeEdit dr = (TimeRangeEdit) control;
            IDataEntityProperty property1 = view.getModel().getProperty(dr.getStartDateFieldKey());
            if (property1 == null) {
                return;
            }
            FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
            format1.setMustInput(isMustInput(property1));
            format1.setProp(property1);
            KeyValue keyValue = new KeyValue(
                    dr.getStartDateFieldKey(),
                    getFinallyFieldName(property1, property1.getDisplayName().getLocaleValue(), false),
                    new Object[]{format1},
                    columnIndex.incrementAndGet());
            captions.add(keyValue);

            IDataEntityProperty property2 = view.getModel().getProperty(dr.getEndDateFieldKey());
            if (property2 == null) {
                return;
            }
            FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
            format2.setMustInput(isMustInput(property2));
            format2.setProp(property2);
            keyValue = new KeyValue(
                    dr.getEndDateFieldKey(),
                    getFinallyFieldName(property2, property2.getDisplayName().getLocaleValue(), false),
                    new Object[]{format2},
                    columnIndex.incrementAndGet());
            captions.add(keyValue);

        } else if (field instanceof LargeTextProp) {
            // Large text adds the text column and then a companion key_tag column. Both columns
            // take the must-input flag of the main field.
            FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
            format1.setMustInput(isMustInput(field));
            format1.setProp(field);
            KeyValue keyValue = new KeyValue(control.getKey(),
                    getFinallyFieldName(field, field.getDisplayName().getLocaleValue(), false),
                    new Object[]{format1},
                    columnIndex.incrementAndGet());
            captions.add(keyValue);

            // The tag column's caption comes from the sibling property named control key plus _tag
            // in the same parent entity.
            IDataEntityProperty tagProperty = field.getParent().getProperties()
                    .get(control.getKey() + "_tag");
            FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
            format2.setMustInput(isMustInput(field));
            format2.setProp(field);
            keyValue = new KeyValue(control.getKey() + "_tag",
                    getFinallyFieldName(field, tagProperty.getDisplayName().getLocaleValue(), false),
                    new Object[]{format2},
                    columnIndex.incrementAndGet());
            captions.add(keyValue);
        } else if (field instanceof MuliLangTextProp) {
            // Multilingual text gets one column per enabled language, keyed field.langNumber. The
            // current request language is inserted at position 0 so it becomes the first column.
            // Only that column carries the must-input flag and, through getFinallyFieldName, the
            // star.
            IInteService service = ServiceFactory.getService(IInteService.class);
            List<EnabledLang> enableLangs = service.getMultiLangEnabledLang();
            List<String> items = new ArrayList<>(enableLangs.size());
            String currLang = RequestContext.getOrCreate().getLang().name();
            HashMap<String, String> langMap = Maps.newHashMapWithExpectedSize(3);
            for (EnabledLang lang : enableLangs) {
                if (lang.number.equals(currLang)) {
                    items.add(0, field.getName() + "." + lang.number);
                } else {
                    items.add(field.getName() + "." + lang.number);
                }
                // langMap turns each column key back into its language name for the caption. For
                // example, display name 'Title' and an enabled language named English give
                // 'Title.English'.
                langMap.put(field.getName() + "." + lang.number, lang.name);
            }
            int index = 0;
            for (String item : items) {
                FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
                format.setProp(field);
                format.setMustInput(isMustInput(field) && index == 0);
                KeyValue keyValue = new KeyValue(item, getFinallyFieldName(field,
                        field.getDisplayName().getLocaleValue() + "." + langMap.get(item), index == 0),
                        new Object[]{format}, columnIndex.incrementAndGet());
                captions.add(keyValue);
                index++;
            }
        } else {
            // Plain fields get a single column keyed by the control key. A control without a bound
            // property adds nothing.
            if (field == null) {
                return;
            }
            FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
            format.setMustInput(isMustInput(field));
            format.setProp(field);
            KeyValue keyValue = new KeyValue(control.getKey(),
                    getFinallyFieldName(field, field.getDisplayName().getLocaleValue(), false), new Object[]{format},
                    columnIndex.incrementAndGet());
            captions.add(keyValue);
        }

    }


    /**
     * 返回引入的基础信息字段集, 字段顺序以 编码、名称、Id 依次排序。
     * key: text代表字段显示文字, name代表控件名字;
     *
     */
    public static Map<String, Map<String, String>> prepareBasedataProps(Control control, String baseinfoformat) {
        // The result is insertion-ordered and keyed number, name, number_name, id. Each value
        // holds name, the column's field path, and text, the caption. Only the number format can
        // produce two entries. An unrecognised format leaves the map empty, so the field gets no
        // column.
        LinkedHashMap<String, Map<String, String>> ret = Maps.newLinkedHashMapWithExpectedSize(2);
        //允许导入的基础资料信息：名称、编码、ID
        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";

        //允许导入的基础资料信息: 编码-名称
        String imptProp = "";

        boolean isHrQueryBd = false;

        BasedataEdit bd = (BasedataEdit) control;
        IDataEntityProperty prop = bd.getProperty();
        BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
        DataEntityPropertyCollection properties = refPropType.getProperties();

        String nameField;
        String numberField;
        // HR query controls use fixed attribute names. Below, they also get fixed localized
        // captions for staff number and name instead of the referenced type's display names.
        if (control instanceof QueryEdit) {
            isHrQueryBd = true;
            nameField = "name";
            numberField = "number";
        } else {
            //基础资料名称字段、编码字段
            nameField = refPropType.getNameProperty();
            numberField = refPropType.getNumberProperty();
            //基础资料没有名称和编码字段时按ID导出
            if (StringUtils.isEmpty(nameField) && StringUtils.isEmpty(numberField)) {
                // Forcing id here overrides the configured format, so a non-query reference type
                // with neither a name nor a number field exports its id.
                baseinfoformat = "id";
            }
        }
        // baseinfoformat must not be null here, because a switch on a null String throws
        // NullPointerException.
        switch (baseinfoformat) {
            case "number":
                imptPropNumber = numberField;
                //编码字段等于名称字段时不再单独导出名称
                if (!numberField.equalsIgnoreCase(nameField)) {
                    imptPropName = nameField;
                }
                break;
            case "name":
                imptPropName = nameField;
                break;
            case "number_name":
                imptProp = "number_name";
                break;
            case "id":
                imptPropId = "id";
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(imptPropNumber)) {
            IDataEntityProperty refprop = properties.get(imptPropNumber);
            Map<String, String> attr = ret.computeIfAbsent("number", val -> new HashMap<>(6));
            // The column key is the control key plus the attribute; for example, control 'dept'
            // with number field 'number' gives 'dept.number'. The caption prefixes the bound
            // field's display name to the attribute's.
            attr.put("name", control.getKey() + "." + imptPropNumber);
            String text = getDisplayName(refprop);
            if (isHrQueryBd) {
                text = ResManager.loadKDString("工号", HiesEntryRes.ExportEntryDataHelper_5.resId(), "hrmp-hies-entry");
            }
            attr.put("text", bd.getProperty().getDisplayName().getLocaleValue() + '.' + text);
            ret.put("number", attr);
        }
        if (StringUtils.isNotEmpty(imptPropName)) {
            IDataEntityProperty refprop = properties.get(imptPropName);
            Map<String, String> attr = ret.computeIfAbsent("name", val -> new HashMap<>(6));
            attr.put("name", control.getKey() + "." + imptPropName);
            String text = getDisplayName(refprop);
            //针对人员交互界面做特殊处理，导入模板这里统一叫做姓名，就在此处进行替换
            if (isHrQueryBd) {
                text = ResManager.loadKDString("姓名", HiesEntryRes.ExportEntryDataHelper_1.resId(), "hrmp-hies-entry");
            }
            attr.put("text", bd.getProperty().getDisplayName().getLocaleValue() + '.' + text);
            ret.put("name", attr);
        }
        // number_name exports a single column keyed by the bare control key and captioned with
        // only the field's display name.
        if (StringUtils.isNotEmpty(imptProp)) {
            Map<String, String> attr = Maps.newHashMapWithExpectedSize(2);
            attr.put("name", control.getKey());
            attr.put("text", bd.getProperty().getDisplayName().getLocaleValue());
            ret.put("number_name", attr);
        }
        // The id column is keyed by the property name rather than the control key. Its caption
        // joins both display names with no separator, or is the literal id when the reference type
        // has no id property.
        if (StringUtils.isNotEmpty(imptPropId)) {
            IDataEntityProperty refprop = properties.get("id");
            Map<String, String> attr = ret.computeIfAbsent("id", val -> new HashMap<>(6));
            attr.put("name", prop.getName() + '.' + imptPropId);
            attr.put("text", refprop != null ? (getDisplayName(prop) + getDisplayName(refprop)) : imptPropId);
            ret.put("id", attr);
        }

        return ret;
    }

    private static String getControlDisplayName(Control control) {
        FieldEdit fieldEdit = (FieldEdit) control;
        return fieldEdit.getProperty().getDisplayName().getLocaleValue();
    }

    /**
     * Caption fallback order: empty text for a missing property, then the property name when no
     * display name is set, otherwise the display name's default string form.
     */
    private static String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        LocaleString displayName = prop.getDisplayName();
        if (displayName == null) {
            return prop.getName();
        }
        return displayName.toString();
    }

    /**
     * Reads the must-input flag from whichever property class declares it. Anything that is not
     * basedata, multi basedata or a bill reference is cast to FieldProp, so only field properties
     * may reach the last branch. Null counts as optional.
     */
    private static boolean isMustInput(IDataEntityProperty field) {
        if (field == null) {
            return false;
        }
        boolean result;
        if (field instanceof MulBasedataProp) {
            MulBasedataProp fieldProp = (MulBasedataProp) field;
            result = fieldProp.isMustInput();
        } else if (field instanceof BasedataProp) {
            BasedataProp fieldProp = (BasedataProp) field;
            result = fieldProp.isMustInput();
        } else if (field instanceof RefBillProp) {
            RefBillProp fieldProp = (RefBillProp) field;
            result = fieldProp.isMustInput();
        } else {
            FieldProp fieldProp = (FieldProp) field;
            result = fieldProp.isMustInput();
        }
        return result;
    }

    /**
     * Prefixes '*' for must-input fields. Multilingual text is starred only in its
     * current-language column, so a required title gives '*Title.English' first and unstarred
     * columns for the other languages.
     */
    private static String getFinallyFieldName(IDataEntityProperty field, String name, boolean isCurrentLang) {
        if (isMustInput(field)) {
            if (field instanceof MuliLangTextProp && !isCurrentLang) {
                return name;
            }
            return "*" + name;
        }
        return name;
    }

    /**
     * An empty caption falls back to the entry key, and a missing caption returns a localized
     * message saying there is no entry name. The entry key must resolve to a model property for
     * the first call to succeed.
     */
    public static String getEntryName(String entryKey, IDataModel dataModel) {
        LocaleString caption = dataModel.getProperty(entryKey).getDisplayName();
        if (caption != null) {
            return StringUtils.isEmpty(caption.toString()) ? entryKey : caption.getLocaleValue();
        } else {
            return ResManager.loadKDString("无单据体名称。", HiesEntryRes.ExportEntryDataHelper_6.resId(), "hrmp-hies-entry");
        }
    }

    /**
     * @param params
     * @param view
     * @param f7formatCfg
     * @param defaultBaseinfoformat 控制导出基础资料时的格式, 支持 "number", "name", "number_name", "id"
     * @return
     */
    public static List<KeyValue> getExpHeader(Map<String, Object> params, IFormView view, String defaultBaseinfoformat,
            Map<String, String> f7formatCfg) {
        // f7formatCfg maps a column id to its basedata export format and overrides
        // defaultBaseinfoformat for that column only.
        String entryKey = ExportEntryDataHelper.getEntryKey(params);
        return initCaptions(entryKey, view, getSettingFieldInfo(view, entryKey), defaultBaseinfoformat, f7formatCfg);
    }

    private static List<KeyValue> initCaptions(String entryKey, IFormView view, Map fieldMap, String defaultBaseinfoformat,
            Map<String, String> f7formatCfg) {
        List<KeyValue> captions = new ArrayList<>();
        // The counter starts at -1 so the internal-id column, added first, gets index 0 and every
        // layout column follows it.
        AtomicInteger columnIndex = new AtomicInteger(-1);
        FieldHeaderWriterFormat idFormat = new FieldHeaderWriterFormat();

        StringBuilder builder = new StringBuilder(ResManager.loadKDString("1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；", HiesEntryRes.ExportEntryDataHelper_0.resId(), "hrmp-hies-entry"));
        builder.append('\n');
        builder.append(ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；", HiesEntryRes.ExportEntryDataHelper_3.resId(), "hrmp-hies-entry"));
        builder.append('\n');
        builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。", HiesEntryRes.ExportEntryDataHelper_4.resId(), "hrmp-hies-entry"));
        // The id column carries a three-line cell comment. It explains that the internal id
        // identifies an existing entry row for updates, can be left empty for new rows, and is
        // obtained by exporting with the import template.
        idFormat.setComment(builder.toString());

        KeyValue primaryKV = new KeyValue(entryKey + "_id", ResManager.loadKDString("内码", HiesEntryRes.ExportEntryDataHelper_2.resId(), "hrmp-hies-entry"),
                new Object[]{idFormat}, columnIndex.incrementAndGet());
        captions.add(primaryKV);
        // Without saved layout groups, the header holds only the internal-id column.
        JSONArray cwgNames = (JSONArray) fieldMap.get("cwg");
        if (cwgNames == null) {
            return captions;
        }
        for (Object cwgName : cwgNames) {
            JSONObject cwgNameJsonObject = (JSONObject) cwgName;
            String colId = cwgNameJsonObject.getString("colId");
            Object children = cwgNameJsonObject.get("children");
            // Entries with children are column groups and are expanded before any control lookup,
            // so at this level a group id need not match a control.
            if (children != null) {
                dealChildCaptions(view, defaultBaseinfoformat, f7formatCfg, captions, columnIndex, cwgNameJsonObject);
                continue;
            }
            Control control = view.getControl(colId);
            if (ObjectUtils.isEmpty(control)) {
                LOGGER.error("ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
                continue;
            }
            // Invisible controls are left out, so hidden layout columns produce no header.
            if (control.isInvisible()) {
                continue;
            }
            String baseinfoformat = f7formatCfg.getOrDefault(colId, defaultBaseinfoformat);
            getFieldCation(captions, columnIndex, view, control, baseinfoformat);
        }
        return captions;
    }

    /**
     * Adds a group header whose value is a nested KeyValue holding the group name and the
     * subCaptions list. Children are appended to that list after it is attached, so the group
     * header still contains them.
     */
    private static void dealChildCaptions(IFormView view, String defaultBaseinfoformat,
            Map<String, String> f7formatCfg, List<KeyValue> captions, AtomicInteger columnIndex, JSONObject cwgNameJsonObject) {
        String colId = cwgNameJsonObject.getString("colId");
        String name = cwgNameJsonObject.getString("name");
        JSONArray children = (JSONArray) cwgNameJsonObject.get("children");
        // 定义二级表头名称列表
        List<KeyValue> subCaptions = Lists.newArrayListWithExpectedSize(16);

        // 将二级表头名称添加到一级表头名称中
        int index = columnIndex.incrementAndGet();
        // The group takes the next index, then the counter steps back so the first child reuses
        // it. With the counter at 3, the group gets 4, the counter returns to 3, and the first
        // child column also gets 4.
        KeyValue kv = new KeyValue(colId, new KeyValue(name, subCaptions, index),
                new Object[]{new FieldHeaderWriterFormat()}, index);
        captions.add(kv);

        // 减去，以免对字段标题索引值造成影响
        columnIndex.decrementAndGet();

        for (Object item : children) {
            JSONObject childJson = (JSONObject) item;
            String colId2 = childJson.getString("colId");
            // Unlike the top level, a nested group is expanded only if its own colId resolves to a
            // visible control; otherwise it and all its children are skipped.
            Control control = view.getControl(colId2);
            if (ObjectUtils.isEmpty(control)) {
                LOGGER.error("ControlAp_is_null,getFieldCation_columnIndex=" + columnIndex.get());
                continue;
            }
            if (control.isInvisible()) {
                continue;
            }
            // 递归
            Object nextLevelChildren = childJson.get("children");
            if (nextLevelChildren != null) {
                dealChildCaptions(view, defaultBaseinfoformat, f7formatCfg, subCaptions, columnIndex, childJson);
                continue;
            }
            String baseinfoformat = f7formatCfg.getOrDefault(colId2, defaultBaseinfoformat);
            getFieldCation(subCaptions, columnIndex, view, control, baseinfoformat);
        }
    }

    /**
     * 获取分录的内码字段
     *
     * @param entityId
     * @param entryKey
     * @return
     */
    public static Map.Entry<String, IDataEntityProperty> getEntryBoidEntityProperty(String entityId, String entryKey) {
        // Returns the entry entity's first field whose key starts with entryboid. Returns null
        // when the entry, its fields or such a field is missing. With several matches, the field
        // map's iteration order decides which one is returned.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        EntityType entryEntityType = dataEntityType.getAllEntities().getOrDefault(entryKey, null);
        if (ObjectUtils.isEmpty(entryEntityType)) {
            return null;
        }
        Map<String, IDataEntityProperty> fields = entryEntityType.getFields();
        if (MapUtils.isEmpty(fields)) {
            return null;
        }
        Optional<Map.Entry<String, IDataEntityProperty>> findFirstEntryBoidKey = fields.entrySet().stream().filter(item -> item.getKey().startsWith("entryboid")).findFirst();
        if (findFirstEntryBoidKey.isPresent()) {
            return findFirstEntryBoidKey.get();
        }
        return null;
    }


    /*
     * 获取当前分录的控件配置
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Map<String, ControlAp> getEntryControlAps(List<ControlAp<?>> allItems, String entryKey) {
        // Collects the layout items of the entry whose key matches entryKey, ignoring case, keyed
        // by control key. Field groups are flattened one level so their members appear directly.
        // Items with equal keys overwrite earlier ones.
        Map<String, ControlAp> map = Maps.newHashMapWithExpectedSize(16);
        for (ControlAp<?> item : allItems) {
            if (entryKey.equalsIgnoreCase(item.getKey()) && item instanceof EntryAp) {
                EntryAp entryAp = (EntryAp) item;
                for (ControlAp ap : entryAp.getItems()) {
                    if (ap instanceof EntryFieldGroupAp) {
                        for (ControlAp aap : ((EntryFieldGroupAp) ap).getItems()) {
                            map.put(aap.getKey(), aap);
                        }
                    } else {
                        map.put(ap.getKey(), ap);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 获取单据体设置信息
     *
     * @param currView
     * @param entryKey
     * @return
     */
    private static Map<String, Object> getSettingFieldInfo(IFormView currView, String entryKey) {
        // Reads the current user's saved grid setting under the form's setting key and returns
        // this entry's cs, cwg and cv parts after removing the sequence and operation columns. An
        // empty map means no saved setting exists for the user or the entry.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(6);

        FormShowParameter showParameter = currView.getFormShowParameter();
        String settingkey = showParameter.getShowParameter().getSettingKey();
        // The user id is parsed as a long, so the request context must carry a numeric user id.
        String json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), settingkey);
        if (StringUtils.isEmpty(json)) {
            LOGGER.info("getSettingFieldInfo_json is null");
            return map;
        }
        // Assumes the settings of this entry contain cs, cwg and cv parts. A missing part makes
        // the next calls throw; with no settings for this entry, an empty map is returned.
        JSONObject settings = JSON.parseObject(json).getJSONObject(entryKey);
        if (settings == null) {
            return map;
        }
        // 字段names分组
        JSONArray csJsonArray = settings.getJSONArray("cs");
        // cs is a flat list of column ids, and seq is dropped so the row-number column never
        // becomes an importable field.
        csJsonArray.removeIf(item -> {
            String colId = (String) item;
            return "seq".equalsIgnoreCase(colId);
        });
        // 字段属性分组
        JSONArray cwgJsonArray = settings.getJSONArray("cwg");
        // 过滤表单控件中的序号列和操作列
        cwgJsonArray.removeIf(item -> {
            JSONObject obj = (JSONObject) item;
            String colId = obj.getString("colId");
            Control control = currView.getControl(obj.getString("colId"));
            return control instanceof OperationColumn || "seq".equalsIgnoreCase(colId);
        });
        // 列表列顺序定义
        JSONObject cvJsonobj = settings.getJSONObject("cv");
        cvJsonobj.remove("seq");
        // Besides seq, cv also loses the rk key, so getEntryAllField never treats either as a
        // column.
        cvJsonobj.remove("rk");

        map.put("cs", csJsonArray);
        map.put("cwg", cwgJsonArray);
        map.put("cv", cvJsonobj);
        return map;
    }

    /**
     * 获取当前分录的【字段名称:(基础资料的主要参数字段属性)】
     *
     * @param entryKey
     * @return
     */
    public static Map<String, Map<String, Object>> getEntryBdMainProp(IFormView view, String entryKey) {
        // Maps each basedata field's property name to the main-property info MethodUtil returns
        // for the referenced type's name. Fields for which it returns null are left out of the
        // map.
        Map<String, Map<String, Object>> fieldMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, IDataEntityProperty> currentEntryField = getEntryAllField(view, entryKey);
        Iterator<Map.Entry<String, IDataEntityProperty>> iterator = currentEntryField.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IDataEntityProperty> next = iterator.next();
            IDataEntityProperty fldProperty = next.getValue();
            Map<String, Object> bdMainProp = null;
            if (fldProperty instanceof IBasedataField) {
                BasedataEntityType type = (BasedataEntityType) ((IBasedataField) fldProperty).getComplexType();
                bdMainProp = MethodUtil.getBdMainProp(type.getName());
            }
            if (bdMainProp != null) {
                fieldMap.put(fldProperty.getName(), bdMainProp);
            }
        }
        return fieldMap;
    }

    /**
     * 获取当前分录的可导入的所有字段集, 包含列表和表单的所有控件
     *
     * @param view
     * @param entryKey
     * @return
     */
    public static Map<String, IDataEntityProperty> getEntryAllField(IFormView view, String entryKey) {
        // Starts from every field of the entry entity, then adds properties of the controls listed
        // in the saved layout. cs columns are put unconditionally and may replace an existing
        // entry. cv columns are added only when their key is still absent. Without a saved layout,
        // only the entity fields are returned.
        Map<String, IDataEntityProperty> fields = Maps.newHashMapWithExpectedSize(16);

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(view.getEntityId());
        // entryKey must name an entity of the form; otherwise entityType is null and getFields
        // throws.
        EntityType entityType = mainEntityType.getAllEntities().get(entryKey);
        fields.putAll(entityType.getFields());

        Map<String, Object> fieldMap = getSettingFieldInfo(view, entryKey);
        if (ObjectUtils.isEmpty(fieldMap)) {
            return fields;
        }

        // 字段名称
        JSONArray csNames = (JSONArray) fieldMap.get("cs");

        for (Object csName : csNames) {
            String colId = (String) csName;
            addField(fields, view, colId, entityType);
        }
        // 字段属性
        JSONObject cvNames = (JSONObject) fieldMap.get("cv");
        Iterator<Map.Entry<String, Object>> iterator = cvNames.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String colId = next.getKey();
            if (!fields.containsKey(colId)) {
                addField(fields, view, colId, entityType);
            }
        }
        return fields;
    }

    /**
     * Puts the property behind one column control. Missing controls, basedata-attribute controls
     * and controls that are not field editors add nothing. The entity's own field for colId takes
     * precedence over the control's bound property.
     */
    private static void addField(Map<String, IDataEntityProperty> fields, IFormView view, String colId, EntityType entityType) {
        Control control = view.getControl(colId);
        if (control == null || control instanceof BasedataPropEdit) {
            return;
        }
        if (control instanceof FieldEdit) {
            Map<String, IDataEntityProperty> entityTypeFields = entityType.getFields();
            IDataEntityProperty property = entityTypeFields.get(colId);
            if (property == null) {
                FieldEdit fieldEdit = (FieldEdit) control;
                property = fieldEdit.getProperty();
            }
            // Range controls register their start and end keys separately. A key without its own
            // entity field falls back to the range control's property, so both keys can then map
            // to the same property.
            if (control instanceof DateRangeEdit) {
                DateRangeEdit dr = (DateRangeEdit) control;
                IDataEntityProperty property1 = entityTypeFields.get(dr.getStartDateFieldKey());
                if (property1 != null) {
                    fields.put(dr.getStartDateFieldKey(), property1);
                } else {
                    fields.put(dr.getStartDateFieldKey(), property);
                }
                IDataEntityProperty property2 = entityTypeFields.get(dr.getEndDateFieldKey());
                if (property2 != null) {
                    fields.put(dr.getEndDateFieldKey(), property2);
                } else {
                    fields.put(dr.getEndDateFieldKey(), property);
                }
            } else if (control instanceof TimeRangeEdit) {
                TimeRangeEdit dr = (TimeRangeEdit) control;
                IDataEntityProperty property1 = entityTypeFields.get(dr.getStartDateFieldKey());
                if (property1 != null) {
                    fields.put(dr.getStartDateFieldKey(), property1);
                } else {
                    fields.put(dr.getStartDateFieldKey(), property);
                }
                IDataEntityProperty property2 = entityTypeFields.get(dr.getEndDateFieldKey());
                if (property2 != null) {
                    fields.put(dr.getEndDateFieldKey(), property2);
                } else {
                    fields.put(dr.getEndDateFieldKey(), property);
                }
            } else {
                fields.put(colId, property);
            }
        }
    }

    /**
     * 创建表头的单元格
     *
     * @param caption     标题
     * @param cellStyle   单元格样式
     * @param sheet
     * @param row
     * @param columnIndex 列索引
     * @return
     */
    public static SXSSFCell creatHeaderCell(String caption, CellStyle cellStyle, SXSSFSheet sheet, SXSSFRow row, int columnIndex) {
        // Width is in 1/256 of a character, as Apache POI expects: 256 times twice max(caption
        // length, 8), capped at 30720. A 5-char caption gives 256*8*2=4096 and a 20-char one gives
        // 10240, while 70 chars gives 35840, which is capped to 30720. colWidth stays 0, so the
        // colWidth/8 term never wins.
        int colWidth = 0;
        SXSSFCell cell = EntryExcelGenerateHelper.createCell(row, columnIndex, cellStyle);
        cell.setCellValue(caption);
        //设置单元格宽度
        sheet.setColumnWidth(columnIndex, Math.min(256 * Math.max(colWidth / 8, Math.max(caption.length(), 8)) * 2, 30720));
        return cell;
    }

}
