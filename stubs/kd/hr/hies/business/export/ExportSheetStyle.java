// Stand-in for the host platform: the cell styles of one export/template workbook, created in that workbook and cached by use.
package kd.hr.hies.business.export;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.DecimalProp;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.MethodUtil;

/**
 * Number formats follow Excel and Java alike: "#,##0.00" for a decimal of scale 2, "#,##0" for
 * integers, and "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "HH:mm:ss" (or the field's mask) for dates and
 * times, so callers can also format values with the style's data format string. A template's
 * field style config (JSON: field key to {"fontcolor": "#RRGGBB", "bgcolor": "#RRGGBB", "bold"}) colours the title cells
 * of the fields it names.
 */
public class ExportSheetStyle {

    private static final String TEXT_FORMAT = "@";

    private final Workbook wb;

    private final Map<String, CellStyle> styles = new HashMap<>();

    private final JSONObject fieldStyles;

    public ExportSheetStyle(Workbook wb, JSONObject fieldStyles) {
        this.wb = wb;
        this.fieldStyles = fieldStyles == null ? new JSONObject() : fieldStyles;
    }

    private CellStyle style(String key, Consumer<CellStyle> setup) {
        return styles.computeIfAbsent(key, k -> {
            CellStyle cellStyle = wb.createCellStyle();
            setup.accept(cellStyle);
            return cellStyle;
        });
    }

    private void format(CellStyle cellStyle, String pattern) {
        cellStyle.setDataFormat(wb.createDataFormat().getFormat(pattern));
    }

    private Font font(boolean bold, short color) {
        Font font = wb.createFont();
        font.setBold(bold);
        font.setColor(color);
        return font;
    }

    private void border(CellStyle cellStyle) {
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
    }

    // ---- content cells ----

    public CellStyle getTextStyle() {
        return style("text", s -> format(s, TEXT_FORMAT));
    }

    public CellStyle getContentTextStyle(String entityId, String field) {
        return getTextStyle();
    }

    public CellStyle getDefContentTextStyle(String entityId, String field) {
        return getTextStyle();
    }

    public CellStyle getContentDateStyle(String entityId, String field) {
        return getDateCusStyle("date", entityId, field);
    }

    public CellStyle getDefContentDateStyle(String entityId, String field) {
        return getDateCusStyle("date", entityId, field);
    }

    public CellStyle getContentDatetimeStyle(String entityId, String field) {
        return getDateCusStyle("datetime", entityId, field);
    }

    public CellStyle getDefContentDatetimeStyle(String entityId, String field) {
        return getDateCusStyle("datetime", entityId, field);
    }

    public CellStyle getContentTimeStyle(String entityId, String field) {
        return getDateCusStyle("time", entityId, field);
    }

    /** kind "date", "datetime" or "time": the field's mask, else the default pattern of the kind. */
    public CellStyle getDateCusStyle(String kind, String entityId, String field) {
        String pattern = StringUtils.defaultIfBlank(configuredMask(entityId, field), ExcelStyleUtil.getDefaultMask(kind));
        return style("format:" + pattern, s -> format(s, pattern));
    }

    /** dataMap "scale": decimal places (else the field's scale, else none). */
    public CellStyle getContentDecimalStyle(String entityId, String field, Map<String, Object> dataMap) {
        Object scale = dataMap == null ? null : dataMap.get("scale");
        int places = scale instanceof Number ? ((Number) scale).intValue() : fieldScale(entityId, field);
        return getContentDecimalStyle(entityId, field, decimalPattern(places));
    }

    public CellStyle getContentDecimalStyle(String entityId, String field, String pattern) {
        return style("format:" + pattern, s -> format(s, pattern));
    }

    public CellStyle getDefContentDecimalStyle(String entityId, String field, Map<String, Object> dataMap) {
        return getContentDecimalStyle(entityId, field, dataMap);
    }

    public CellStyle getDefContentDecimalStyle(String entityId, String field, String pattern) {
        return getContentDecimalStyle(entityId, field, pattern);
    }

    private static String decimalPattern(int scale) {
        return scale > 0 ? "#,##0." + StringUtils.repeat('0', scale) : "#,##0";
    }

    private int fieldScale(String entityId, String field) {
        IDataEntityProperty prop = property(entityId, field);
        return prop instanceof DecimalProp ? ((DecimalProp) prop).getScale() : 0;
    }

    private IDataEntityProperty property(String entityId, String field) {
        if (StringUtils.isBlank(entityId) || EntityMetadataCache.findDescription(entityId) == null) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(entityId).getAllFields().get(field);
    }

    // ---- field display settings (optional keys of the field description) ----

    /** "displayFormat" of the field description: a number or date pattern the value is shown with. */
    public String getDisplayFormatString(String entityId, String field) {
        JSONObject desc = describe(entityId, field);
        return desc == null ? null : desc.getString("displayFormat");
    }

    /** The date/time pattern of the field: its "mask", else the default of its type. */
    public String getMask(String entityId, String field) {
        String mask = configuredMask(entityId, field);
        if (StringUtils.isNotBlank(mask)) {
            return mask;
        }
        IDataEntityProperty prop = property(entityId, field);
        return prop == null ? null : ExcelStyleUtil.getMask(null, prop);
    }

    /** "noDisplayScaleZero" of the field description: trailing zeros of decimals are hidden. */
    public boolean getNoDisplayScaleZero(String entityId, String field) {
        JSONObject desc = describe(entityId, field);
        return desc != null && desc.getBooleanValue("noDisplayScaleZero");
    }

    private String configuredMask(String entityId, String field) {
        JSONObject desc = describe(entityId, field);
        return desc == null ? null : desc.getString("mask");
    }

    private JSONObject describe(String entityId, String field) {
        return StringUtils.isAnyBlank(entityId, field) ? null : MethodUtil.findFieldDescription(entityId, field);
    }

    /** The value as text in a number pattern such as "#,##0.00"; plain notation for "General". */
    public String parseDecimal(String pattern, BigDecimal value) {
        if (value == null) {
            return "";
        }
        if (StringUtils.isBlank(pattern) || "General".equalsIgnoreCase(pattern) || TEXT_FORMAT.equals(pattern)) {
            return value.toPlainString();
        }
        try {
            DecimalFormat decimalFormat = new DecimalFormat(pattern);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            return decimalFormat.format(value);
        } catch (IllegalArgumentException e) {
            return value.toPlainString();
        }
    }

    // ---- header cells ----

    /** First row: the template code ("name # number") and the import type. */
    public CellStyle getTplCodeRowTextStyle() {
        return style("tplCode", s -> {
            format(s, TEXT_FORMAT);
            s.setFont(font(true, IndexedColors.GREY_50_PERCENT.getIndex()));
        });
    }

    /** Instruction text: red, wrapped, top aligned. */
    public CellStyle getTextHighLightStyle() {
        return style("highLight", s -> {
            format(s, TEXT_FORMAT);
            s.setFont(font(false, IndexedColors.RED.getIndex()));
            s.setWrapText(true);
            s.setVerticalAlignment(VerticalAlignment.TOP);
        });
    }

    /** True when no field style is configured, so required titles get the required style. */
    public boolean isTitleRowDefaultStyle() {
        return fieldStyles.isEmpty();
    }

    public CellStyle getGlobalHeadCellStyle() {
        return style("head", s -> headStyle(s, IndexedColors.BLACK.getIndex(), IndexedColors.GREY_25_PERCENT.getIndex(), true));
    }

    public CellStyle getTitleMustInputStyle() {
        return style("headMust", s -> headStyle(s, IndexedColors.RED.getIndex(), IndexedColors.GREY_25_PERCENT.getIndex(), true));
    }

    public CellStyle getExportTitleStyle() {
        return style("exportTitle", s -> headStyle(s, IndexedColors.BLACK.getIndex(), IndexedColors.WHITE.getIndex(), true));
    }

    /** Title cell of a field: its configured colours ("#RRGGBB"), else the common title style. */
    public CellStyle getHeadTextStyle(String entityId, String field) {
        JSONObject config = field == null ? null : fieldStyles.getJSONObject(field);
        if (config == null) {
            return getGlobalHeadCellStyle();
        }
        String fontColor = config.getString("fontcolor");
        String fillColor = config.getString("bgcolor");
        boolean bold = !config.containsKey("bold") || config.getBooleanValue("bold");
        return style("head:" + fontColor + ":" + fillColor + ":" + bold, s -> {
            headStyle(s, IndexedColors.BLACK.getIndex(), IndexedColors.GREY_25_PERCENT.getIndex(), bold);
            XSSFCellStyle xssfStyle = (XSSFCellStyle) s;
            if (StringUtils.isNotBlank(fillColor)) {
                xssfStyle.setFillForegroundColor(rgb(fillColor));
            }
            if (StringUtils.isNotBlank(fontColor)) {
                XSSFFont xssfFont = (XSSFFont) wb.createFont();
                xssfFont.setBold(bold);
                xssfFont.setColor(rgb(fontColor));
                xssfStyle.setFont(xssfFont);
            }
        });
    }

    private void headStyle(CellStyle s, short fontColor, short fillColor, boolean bold) {
        format(s, TEXT_FORMAT);
        s.setFont(font(bold, fontColor));
        s.setFillForegroundColor(fillColor);
        s.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        s.setAlignment(HorizontalAlignment.CENTER);
        s.setVerticalAlignment(VerticalAlignment.CENTER);
        s.setWrapText(true);
        border(s);
    }

    private static XSSFColor rgb(String hex) {
        int value = Integer.parseInt(hex.trim().replace("#", ""), 16);
        return new XSSFColor(new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value}, null);
    }
}
