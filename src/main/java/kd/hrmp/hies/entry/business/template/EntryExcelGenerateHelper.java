/*
 * Turns rows of entity data into formatted Excel cell values and styles for an export, and sets
 * default column styles on a streaming POI sheet. convertData finds the property behind a column
 * key by its first segment. For price and amount fields it takes the scale from the row's
 * currency, then hands off to formatValue. formatValue branches on the key suffix and the property
 * type to build the display text, pick a cell style and mark numeric cells with "isNumber".
 * Non-blank values then go through field-control and sensitive-value handling, and each cell comes
 * back as a map with "val" and "style" keys, to which convertData adds "seq". The caption helpers
 * walk a nested KeyValue tree to count leaf columns and to give each leaf column a default style;
 * no method keeps state between calls.
 */
package kd.hrmp.hies.entry.business.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * Holds only static helpers; the public constructor sets up no state.
 */
public class EntryExcelGenerateHelper {
    public EntryExcelGenerateHelper() {
    }

    /**
     * Empty means a null or empty string, or a numeric field whose text, grouping commas removed,
     * parses to zero; other non-numeric text in a decimal or integer field throws
     * NumberFormatException.
     */
    public static boolean isEmptyVal(IDataEntityProperty field, String val) {
        if (StringUtils.isEmpty(val)) {
            return true;
        } else if (field instanceof DecimalProp && Double.parseDouble(val.replaceAll(",", "")) == 0.0D) {
            return true;
        } else {
            // Any other field type with non-empty text is not empty, so a text field holding "0"
            // returns false.
            return (field instanceof IntegerProp || field instanceof BigIntProp) && Long.parseLong(val.replaceAll(",", "")) == 0L;
        }
    }

    /**
     * Starts from a default cell of empty text in the column's text style, and replaces it with
     * formatValue's result only when that result is not empty by isEmptyVal. A key such as
     * "org.name" is looked up by its first segment "org". A key whose first segment is not a
     * property and that does not end in "_id" keeps the default cell.
     */
    public static Map<String, Object> convertData(DynamicObject obj, String key, int seq, DataEntityPropertyCollection properties, ExportSheetStyle styles, FieldControlRules fieldControlRules, SensitiveArgs sensitiveArgs, String entityId, EntryExportContext exportContext) throws ParseException {
        // Sized for the three entries put below: val, style and seq.
        Map<String, Object> cell = Maps.newHashMapWithExpectedSize(3);
        IDataEntityProperty field;
        String levelOneKey = key;
        if (key.contains(".")) {
            levelOneKey = key.substring(0, key.indexOf('.'));
            field = properties.get(levelOneKey);
        } else {
            field = properties.get(key);
        }

        // Styles are keyed by the first segment, so "org.name" and "org.number" share the style of
        // column "org".
        CellStyle style = styles.getContentTextStyle(entityId, levelOneKey);
        cell.put("val", "");
        cell.put("style", style);
        cell.put("seq", seq);
        // Person query fields get their name and number keys routed through the person reference
        // before the value is read.
        if (field instanceof IQueryProp) {
            key = getHrPersonFieldKey(key, field);
        }

        // Keys ending in "_id" are formatted even when their first segment is not in properties,
        // because formatValue reads them as an id from the row.
        if (properties.containsKey(levelOneKey) || key.endsWith("_id")) {
            // Default of 2 stays when no currency precision is found; formatValue uses relScale
            // only for amount and price fields.
            int relScale = 2;
            String controlPropName;
            DynamicObject currencyDyn;
            Map<String, Object> formattedCell;
            // A price field takes its scale from the currency's "priceprecision". If the control
            // property is not among this entity's properties the scale is 4, but if it is present
            // and the row's currency is empty the scale stays 2.
            if (field instanceof PriceProp) {
                DecimalProp decimalProp = (DecimalProp) field;
                controlPropName = decimalProp.getControlPropName();
                if (properties.containsKey(controlPropName)) {
                    currencyDyn = obj.getDynamicObject(controlPropName);
                    if (ObjectUtils.isNotEmpty(currencyDyn)) {
                        relScale = currencyDyn.getInt("priceprecision");
                    }
                } else {
                    relScale = 4;
                }
            } else if (field instanceof AmountProp) {
                DecimalProp decimalProp = (DecimalProp) field;
                controlPropName = decimalProp.getControlPropName();
                if (properties.containsKey(controlPropName)) {
                    currencyDyn = obj.getDynamicObject(controlPropName);
                    if (ObjectUtils.isNotEmpty(currencyDyn)) {
                        relScale = currencyDyn.getInt("amtprecision");
                    }
                }
            }

            formattedCell = formatValue(styles, entityId, exportContext, fieldControlRules, sensitiveArgs, obj, field, key, relScale);
            // formatValue does not set seq, so it is added here to keep the cell's column
            // position.
            formattedCell.put("seq", seq);
            // Example: an integer field holding 0 with zero-show on formats to "0". isEmptyVal
            // counts that as empty, so the default empty text cell is returned instead.
            if (!isEmptyVal(field, (String) formattedCell.get("val"))) {
                cell = formattedCell;
            }
        }

        return cell;
    }

    /**
     * For query props based on the two person query entities, "emp.name" becomes "emp.person.name"
     * and "emp.number" becomes "emp.person.number". Only the second segment is checked, so
     * "emp.name.x" also becomes "emp.person.name". Keys without a dot and other second segments
     * come back unchanged. prop must be an IQueryProp or the cast fails.
     */
    public static String getHrPersonFieldKey(String key, Object prop) {
        String baseEntityId = ((IQueryProp) prop).getBaseEntityId();
        if ("hrpi_depempf7query".equalsIgnoreCase(baseEntityId) || "hrpi_employeef7query".equalsIgnoreCase(baseEntityId)) {
            String[] split = key.split("\\.");
            if (split.length < 2) {
                return key;
            }

            if ("name".equalsIgnoreCase(split[1])) {
                key = split[0] + ".person.name";
            } else if ("number".equalsIgnoreCase(split[1])) {
                key = split[0] + ".person.number";
            }
        }

        return key;
    }

    /**
     * Returns a map holding "val", "style" and, for cells meant to be written as numbers,
     * "isNumber" = "Y". The branch is chosen first by an "_id" suffix and then by property type in
     * the order written, so a field matching several types takes the first branch that fits.
     */
    public static Map<String, Object> formatValue(ExportSheetStyle exportSheetStyle, String entityId, EntryExportContext exportContext, FieldControlRules fieldControlRules, SensitiveArgs sensitiveArgs, DynamicObject obj, IDataEntityProperty field, String key, int relScale) throws ParseException {
        CellStyle style;
        String val = "";
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        // All style lookups below use the first key segment, matching convertData's levelOneKey.
        String fieldName = key;
        int index = fieldName.indexOf('.');
        if (index > 0) {
            fieldName = fieldName.substring(0, index);
        }

        // Reads the row's own "id" when it has that property, otherwise turns the key into a path,
        // so "org_id" becomes "org.id". Every underscore is replaced, and only a positive id is
        // written, so 0 gives empty text.
        if (key.endsWith("_id")) {
            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
            String tmpId = "id";
            if (!obj.containsProperty(tmpId)) {
                tmpId = key.replace("_", ".");
            }
            long id = obj.getLong(tmpId);
            if (id > 0) {
                val = String.valueOf(id);
            }
        } else if (field instanceof RefBillProp) {
            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
            DynamicObject bill = obj.getDynamicObject(field);
            if (bill != null) {
                val = bill.getString("billno");
            }
        } else if (field instanceof BasedataProp) {
            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
            String baseinfoformat = EntryExportUtil.getF7ExptBaseDataFormat(exportContext, MethodUtil.getLevelOneKey(key));
            if (baseinfoformat.equalsIgnoreCase("number_name")) {
                val = getNUMBER_NAMEBasedataValue(obj.getDynamicObject(field), field);
            } else {
                val = obj.getString(key);
            }
        } else if (field instanceof MulBasedataProp) {
            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
            String baseinfoformat = EntryExportUtil.getF7ExptBaseDataFormat(exportContext, MethodUtil.getLevelOneKey(key));
            if (key.contains(".")) {
                String lastKey = MethodUtil.getLastKey(key);
                key = MethodUtil.getLevelOneKey(key);
                if ("name".equalsIgnoreCase(lastKey)) {
                    baseinfoformat = "name";
                } else if ("number".equalsIgnoreCase(lastKey)) {
                    baseinfoformat = "number";
                }
            }

            MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) obj.get(key);
            List<String> displayNames = new ArrayList<>(dynamicObjects.size());

            for (DynamicObject dy : dynamicObjects) {
                // each entry row holds the referenced base data at index 1
                DynamicObject dynamicObject = (DynamicObject) dy.get(1);
                displayNames.add(assembleBasedataDisplayName(dynamicObject, field, baseinfoformat));
            }

            val = String.join(",", displayNames);
        } else if (field instanceof ComboProp) {
            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
            Map<String, String> kvMap = getComboKeyValue(field);
            String tempval = obj.getString(key);
            if (StringUtils.isNotEmpty(tempval)) {
                String[] split = StringUtils.split(tempval, ",");

                for (int i = 0; i < split.length; ++i) {
                    split[i] = kvMap.get(split[i]);
                }

                val = String.join(",", split);
            }
        } else if (field instanceof TimeProp) {
            style = exportSheetStyle.getContentTimeStyle(entityId, fieldName);
            val = formatTimeStr(obj.getInt(key));
            if (StringUtils.isNotEmpty(val)) {
                val = HRDateTimeUtils.format((new SimpleDateFormat("HH:mm:ss")).parse(formatTimeStr(obj.getInt(key))), style.getDataFormatString());
            }
        } else if (!(field instanceof IntegerProp) && !(field instanceof BigIntProp)) {
            if (field instanceof DecimalProp) {
                DecimalProp decimalProp = (DecimalProp) field;
                BigDecimal dataVal = (BigDecimal) obj.get(key);
                // Zero is detected at any scale, since trailing zeros are stripped before the
                // comparison with "0".
                boolean isZero = "0".equals(dataVal.stripTrailingZeros().toString());
                Map<String, Object> dataMap = Maps.newHashMap();
                dataMap.put("isZero", "N");
                int scale;
                // Amount and price fields use the currency-derived relScale; other decimals use
                // their declared scale.
                if (!(field instanceof AmountProp) && !(field instanceof PriceProp)) {
                    scale = decimalProp.getScale();
                } else {
                    scale = relScale;
                }

                dataMap.put("scale", scale);
                String displayFormatString = exportSheetStyle.getDisplayFormatString(entityId, fieldName);
                boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
                style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, dataMap);
                boolean zeroShow = decimalProp.isZeroShow();
                // A zero is written as "0" only when zero-show is on, otherwise as empty text. It
                // is marked numeric unless a display format is configured.
                if (isZero) {
                    if (zeroShow) {
                        val = "0";
                    }

                    if (!displayFormatStrExist) {
                        map.put("isNumber", "Y");
                    }
                } else {
                    int scaleCur;
                    String parseDecimalVal;
                    // With a display format, the value is written as text formatted by that
                    // pattern, so the numeric style is replaced by the text style.
                    if (displayFormatStrExist) {
                        style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                        // align the number of decimal places in the display format with the field scale
                        int dotInx = displayFormatString.indexOf(".");
                        if (dotInx < 0) {
                            // A pattern without a point gets one with scale places, so "#,##0" at
                            // scale 3 becomes "#,##0.000". At scale 0 the appended ".00" is
                            // replaced by nothing and the pattern stays "#,##0".
                            displayFormatString = displayFormatString.concat(".00").replaceAll("\\.00", scale > 0 ? String.format(".%0" + scale + "d", 0) : "");
                        } else {
                            // Digits after the point in the format, e.g. "0.0000" gives 4; a
                            // longer tail than the scale is cut back so the text never shows more
                            // places than the field holds, and scale 0 drops the point as well.
                            scaleCur = displayFormatString.length() - dotInx - 1;
                            if (scaleCur > scale) {
                                // Example: "0.0000" at scale 2 cuts 2 characters to "0.00". At
                                // scale 0 it cuts 4 + 1 characters to "0".
                                displayFormatString = displayFormatString.substring(0, displayFormatString.length() - (scaleCur - scale) - (scale == 0 ? 1 : 0));
                            }
                        }

                        parseDecimalVal = exportSheetStyle.parseDecimal(displayFormatString, dataVal);
                        // Hiding scale zeros removes trailing zeros and then a bare point, e.g.
                        // "12.500" becomes "12.5" and "12.000" becomes "12". The point check keeps
                        // "100" from losing its zeros.
                        if (exportSheetStyle.getNoDisplayScaleZero(entityId, fieldName) && parseDecimalVal.indexOf(".") > 0) {
                            parseDecimalVal = parseDecimalVal.replaceAll("0+?$", "");
                            parseDecimalVal = parseDecimalVal.replaceAll("[.]$", "");
                        }

                        val = parseDecimalVal;
                    } else if (ListDataExporter.isDecimalTooBig(dataVal.toString())) {
                        String dataFormatString = style.getDataFormatString();
                        if (dataFormatString.startsWith("#,##0.")) {
                            dataFormatString = dataFormatString.substring(4);
                        }

                        style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                        parseDecimalVal = exportSheetStyle.parseDecimal(dataFormatString, dataVal);
                        if (exportSheetStyle.getNoDisplayScaleZero(entityId, fieldName) && parseDecimalVal.indexOf(".") > 0) {
                            parseDecimalVal = parseDecimalVal.replaceAll("0+?$", "");
                            parseDecimalVal = parseDecimalVal.replaceAll("[.]$", "");
                        }

                        val = parseDecimalVal;
                    } else {
                        // The value is rounded through the style's data format and then parsed
                        // back without commas, so "1,234.50" becomes the number 1234.50 at the
                        // displayed precision.
                        parseDecimalVal = exportSheetStyle.parseDecimal(style.getDataFormatString(), dataVal);
                        dataVal = new BigDecimal(parseDecimalVal.replaceAll(",", ""));
                        // With scale zeros hidden, 1234.50 at scale 2 strips to 1234.5, and a
                        // style with scale 1 is fetched so the cell shows the same places.
                        if (exportSheetStyle.getNoDisplayScaleZero(entityId, fieldName)) {
                            dataVal = dataVal.stripTrailingZeros();
                            scaleCur = dataVal.scale();
                            if (scaleCur < scale) {
                                dataMap.put("scale", scaleCur);
                                style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, dataMap);
                            }
                        }

                        map.put("isNumber", "Y");
                        // toPlainString avoids exponent notation, which stripped values such as
                        // 1200 would otherwise print in.
                        val = dataVal.toPlainString();
                    }
                }
            } else if (field instanceof MuliLangTextProp) {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                val = obj.getString(key);
            } else if (field instanceof DateProp) {
                // A date uses the display format as text when one is configured, otherwise the
                // date style's own format. A "yyyy" mask then switches to a numeric "#" style and
                // marks the cell as a number, keeping the text already formatted.
                Date date = obj.getDate(key);

                String mask;
                String displayFormatString = exportSheetStyle.getDisplayFormatString(entityId, fieldName);
                boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
                if (displayFormatStrExist) {
                    style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                    if (Objects.nonNull(date)) {
                        val = HRDateTimeUtils.format(obj.getDate(key), displayFormatString);
                    }
                } else {
                    style = exportSheetStyle.getContentDateStyle(entityId, fieldName);
                    if (Objects.nonNull(date)) {
                        val = HRDateTimeUtils.format(obj.getDate(key), style.getDataFormatString());
                    }
                }

                mask = exportSheetStyle.getMask(entityId, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            } else if (field instanceof DateTimeProp) {
                Date date = obj.getDate(key);
                // The date is passed through HIESUtil.tranExptDateTimeProp with the field and the
                // row before any formatting; the steps after it mirror the date branch.
                date = HIESUtil.tranExptDateTimeProp(date, (DateTimeProp) field, obj);

                String mask;
                String displayFormatString = exportSheetStyle.getDisplayFormatString(entityId, fieldName);
                boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
                if (displayFormatStrExist) {
                    style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                    if (Objects.nonNull(date)) {
                        val = HRDateTimeUtils.format(date, displayFormatString);
                    }
                } else {
                    style = exportSheetStyle.getContentDatetimeStyle(entityId, fieldName);
                    if (Objects.nonNull(date)) {
                        val = HRDateTimeUtils.format(date, style.getDataFormatString());
                    }
                }

                mask = exportSheetStyle.getMask(entityId, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, "#");
                    map.put("isNumber", "Y");
                }
            } else if (field instanceof BooleanProp) {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                // Localized yes or no text; a null flag counts as no.
                val = Boolean.TRUE.equals(obj.getBoolean(key)) ? ResManager.loadKDString("是", HiesEntryRes.EntryExcelGenerateHelper_0.resId(), "hrmp-hies-entry") : ResManager.loadKDString("否", HiesEntryRes.EntryExcelGenerateHelper_1.resId(), "hrmp-hies-entry");
            } else {
                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                val = obj.getString(key);
            }
        } else if (field instanceof BasedataProp) {
            // Reached only by integer-typed fields that are also BasedataProp, whose raw value is
            // written with toString.
            style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
            val = obj.get(key).toString();
        } else {
            // Integer and big-integer values are read as strings; a zero is left empty unless
            // zero-show is on.
            FieldProp fieldProp = (FieldProp) field;
            String tempval = String.valueOf(obj.get(key));
            boolean isZero = "0".equals(tempval);
            Map<String, Object> dataMap = Maps.newHashMap();
            dataMap.put("isZero", "N");
            style = exportSheetStyle.getContentDecimalStyle(entityId, fieldName, dataMap);
            boolean zeroShow = fieldProp.isZeroShow();
            if (zeroShow || !"0".equals(tempval)) {
                val = tempval;
            }

            boolean decimalTooBig = ListDataExporter.isDecimalTooBig(val);
            if (decimalTooBig) {
                String dataFormatString = style.getDataFormatString();
                // "General" and "#,##0" become "#" so an oversized integer is written as text
                // without grouping.
                if ("General".equals(dataFormatString)) {
                    dataFormatString = "#";
                }

                if (dataFormatString.equals("#,##0")) {
                    dataFormatString = "#";
                }

                style = exportSheetStyle.getContentTextStyle(entityId, fieldName);
                val = exportSheetStyle.parseDecimal(dataFormatString, new BigDecimal(val));
            } else {
                String displayFormatString = exportSheetStyle.getDisplayFormatString(entityId, fieldName);
                boolean displayFormatStrExist = StringUtils.isNotBlank(displayFormatString);
                // With a display format, non-zero values are formatted by it but keep the decimal
                // style. The isZero check keeps an empty or "0" value from being parsed, and
                // without a display format the cell is marked numeric.
                if (displayFormatStrExist) {
                    if (!isZero) {
                        val = exportSheetStyle.parseDecimal(displayFormatString, new BigDecimal(val));
                    }
                } else {
                    map.put("isNumber", "Y");
                }
            }
        }

        // Only non-blank values are checked. The row's main org, when the form's entity declares
        // one and the row holds it, selects the field control rule. That rule decides whether
        // tryDeSensitiveValue may export the value.
        if (!StringUtils.isBlank(val)) {
            String mainOrg = exportContext.getFormView().getModel().getDataEntityType().getMainOrg();
            long mainOrgId = 0L;
            if (StringUtils.isNotBlank(mainOrg) && containsMainOrg(mainOrg, obj)) {
                // The main org's primary key, read as a Long; this relies on containsMainOrg
                // having confirmed the reference is not null.
                mainOrgId = (Long) obj.getDynamicObject(mainOrg).getPkValue();
            }

            FieldControlRule fieldControlRule = SensitiveFiledUtil.getFieldControlRule(mainOrgId, fieldControlRules);
            boolean canExport = SensitiveFiledUtil.isCanExport(fieldControlRule, key);
            ListField listField = new ListField(key);
            listField.setSrcFieldProp(field);
            KeyValue kv = new KeyValue(key, val);
            val = (String) SensitiveFiledUtil.tryDeSensitiveValue(obj, kv, listField, val, canExport, sensitiveArgs, entityId);
            map.put("val", val);
        }

        // Style and val are set on every path, so callers can read both keys; val can be empty.
        map.put("style", style);
        map.put("val", val);
        return map;
    }

    /**
     * True only when the row's type declares the main-org property and the row holds a non-null
     * reference to it.
     */
    private static boolean containsMainOrg(String mainOrg, DynamicObject row) {
        IDataEntityType dataEntityType = row.getDataEntityType();
        return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
    }

    /**
     * Example: number "A01" and name "Alpha" give "A01##Alpha"; an empty row gives "". Person
     * query props take their number and name property names from the HR person map, other base
     * data from the generic main-prop map.
     */
    private static String getNUMBER_NAMEBasedataValue(DynamicObject dy, IDataEntityProperty field) {
        if (ObjectUtils.isEmpty(dy)) {
            return "";
        } else {
            BasedataEntityType type = (BasedataEntityType) ((IBasedataField) field).getComplexType();
            Map<String, Object> bdMainProp = null;
            if (field instanceof IQueryProp) {
                bdMainProp = MethodUtil.getHRPersonMainProp(type.getName());
            } else {
                bdMainProp = MethodUtil.getBdMainProp(type.getName());
            }

            String nameField = (String) bdMainProp.get("name");
            String numberField = (String) bdMainProp.get("number");
            return dy.getString(numberField) + "##" + dy.getString(nameField);
        }
    }

    /**
     * Resolves the name and number properties the same way as getNUMBER_NAMEBasedataValue, then
     * picks them by format. Any format other than name, number or number_name yields "".
     */
    private static String assembleBasedataDisplayName(DynamicObject dy, IDataEntityProperty field, String baseinfoformat) {
        if (ObjectUtils.isEmpty(dy)) {
            return "";
        } else {
            String displayName = "";
            BasedataEntityType type = (BasedataEntityType) ((IBasedataField) field).getComplexType();
            Map<String, Object> bdMainProp = null;
            if (field instanceof IQueryProp) {
                bdMainProp = MethodUtil.getHRPersonMainProp(type.getName());
            } else {
                bdMainProp = MethodUtil.getBdMainProp(type.getName());
            }

            String nameField = (String) bdMainProp.get("name");
            String numberField = (String) bdMainProp.get("number");
            switch (baseinfoformat) {
                case "name":
                    displayName = dy.getString(nameField);
                    break;
                case "number":
                    displayName = dy.getString(numberField);
                    break;
                case "number_name":
                    displayName = dy.getString(numberField) + "##" + dy.getString(nameField);
                    break;
                default:
                    displayName = "";
            }

            return displayName;
        }
    }

    // converts seconds since midnight to HH:mm:ss
    private static String formatTimeStr(int time) {
        // A negative value returns null. Hours wrap at 24, so 90061 seconds gives "01:01:01".
        if (time < 0) {
            return null;
        } else {
            int second = time % 60;
            time /= 60;
            int minute = time % 60;
            time /= 60;
            int hour = time % 24;
            return String.format("%02d:%02d:%02d", hour, minute, second);
        }
    }

    /**
     * Maps each stored combo value to its caption in the current locale; when two items share a
     * value, the later one wins.
     */
    private static Map<String, String> getComboKeyValue(IDataEntityProperty field) {
        ComboProp comboProp = (ComboProp) field;
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        Map<String, String> item = Maps.newHashMapWithExpectedSize(comboItems.size());

        for (ValueMapItem comboItem : comboItems) {
            item.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
        }

        return item;
    }

    /**
     * Counts leaf columns through nested groups, e.g. [A, Group(B, C)] gives 3.
     */
    public static int statisticsColumnCount(List<KeyValue> captionList) {
        int totalCount = 0;

        for (int i = 0; i < captionList.size(); ++i) {
            KeyValue colInfo = captionList.get(i);
            // A value that is itself a KeyValue marks a group, whose own value is the child
            // caption list.
            if (colInfo.value instanceof KeyValue) {
                totalCount += statisticsColumnCount((List) ((KeyValue) colInfo.value).value);
            } else {
                ++totalCount;
            }
        }

        return totalCount;
    }

    /**
     * A null style leaves the cell with the sheet's or column's default style.
     */
    public static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }

        return cell;
    }

    /**
     * Walks the same nested caption tree as statisticsColumnCount and styles each leaf column at
     * its seq.
     */
    public static void setDefaultColumnStyle(SXSSFSheet sheet, List<KeyValue> captionList, String entityId, ExportSheetStyle exportSheetStyle) {
        for (int i = 0; i < captionList.size(); ++i) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.value instanceof KeyValue) {
                setDefaultColumnStyle(sheet, (List) ((KeyValue) colInfo.value).value, entityId, exportSheetStyle);
            } else {
                setDcStyle(sheet, colInfo, entityId, exportSheetStyle);
            }
        }

    }

    private static void setDcStyle(SXSSFSheet sheet, KeyValue colInfo, String mainEntityName, ExportSheetStyle exportSheetStyle) {
        // Each leaf caption must carry a FieldHeaderWriterFormat in extend[0]; otherwise the cast
        // fails.
        FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) colInfo.extend[0];
        IDataEntityProperty property = format.getProp();
        // Columns without a property get the sheet's plain text style.
        if (ObjectUtils.isEmpty(property)) {
            sheet.setDefaultColumnStyle(colInfo.seq, exportSheetStyle.getTextStyle());
        } else {
            String fieldName = property.getName();
            // Turns "org.id" into "org_id" so style lookups use the same key form that formatValue
            // sees for id columns.
            if (fieldName.endsWith(".id")) {
                fieldName = fieldName.replaceAll("\\.id", "_id");
            }

            String mask;
            if (property instanceof DateProp) {
                mask = exportSheetStyle.getMask(mainEntityName, fieldName);
                // A "yyyy" mask gives the year column a numeric "#" style, matching the style
                // formatValue picks for the cells.
                if ("yyyy".equalsIgnoreCase(mask)) {
                    sheet.setDefaultColumnStyle(colInfo.seq, exportSheetStyle.getDefContentDecimalStyle(mainEntityName, fieldName, "#"));
                } else {
                    sheet.setDefaultColumnStyle(colInfo.seq, exportSheetStyle.getDefContentDateStyle(mainEntityName, fieldName));
                }
            } else if (property instanceof DateTimeProp) {
                mask = exportSheetStyle.getMask(mainEntityName, fieldName);
                if ("yyyy".equalsIgnoreCase(mask)) {
                    sheet.setDefaultColumnStyle(colInfo.seq, exportSheetStyle.getDefContentDecimalStyle(mainEntityName, fieldName, "#"));
                } else {
                    sheet.setDefaultColumnStyle(colInfo.seq, exportSheetStyle.getDefContentDatetimeStyle(mainEntityName, fieldName));
                }
            } else if (property instanceof TimeProp) {
                // Time columns use the custom "time" date style rather than a date or datetime
                // style.
                sheet.setDefaultColumnStyle(colInfo.seq, exportSheetStyle.getDateCusStyle("time", mainEntityName, fieldName));
            } else if (property instanceof DecimalProp) {
                // Column defaults use the declared scale only; a currency-based scale is applied
                // per cell in formatValue.
                Map<String, Object> dataMap = Maps.newHashMap();
                dataMap.put("scale", ((DecimalProp) property).getScale());
                sheet.setDefaultColumnStyle(colInfo.seq, exportSheetStyle.getDefContentDecimalStyle(mainEntityName, fieldName, dataMap));
            } else {
                // Every other property type falls back to the field's text style.
                sheet.setDefaultColumnStyle(colInfo.seq, exportSheetStyle.getDefContentTextStyle(mainEntityName, fieldName));
            }

        }
    }
}
