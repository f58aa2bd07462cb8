// Stand-in for the host platform: builds the style set of an export/template workbook and reads the field controls of a form.
package kd.hr.hies.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hr.hies.business.export.ExportSheetStyle;

public final class ExcelStyleUtil {

    private static final Log LOGGER = LogFactory.getLog(ExcelStyleUtil.class);

    private ExcelStyleUtil() {
    }

    /** Styles for exports and current-layout templates of the given entities. */
    public static ExportSheetStyle getGlobalSheetStyle(Set<String> entityIds, SXSSFWorkbook wb) {
        LOGGER.info("getGlobalSheetStyle entities:{}", entityIds);
        return new ExportSheetStyle(wb, null);
    }

    /**
     * Styles for a configured template; fieldStyle is the template's field style JSON (field key
     * to colours), blank for the default look.
     */
    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject tpl, SXSSFWorkbook wb, String fieldStyle, String fieldMerge) {
        JSONObject styles = StringUtils.isBlank(fieldStyle) ? null : JSON.parseObject(fieldStyle);
        return new ExportSheetStyle(wb, styles);
    }

    /** The controls of the entity's form, by key; empty when the form has no layout. */
    public static Map<String, ControlAp<?>> getFieldControlApMap(String entityId) {
        Map<String, ControlAp<?>> map = new LinkedHashMap<>();
        try {
            String id = MetadataDao.getIdByNumber(entityId, MetaCategory.Form);
            FormMetadata formMetadata = id == null ? null : (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
            List<ControlAp<?>> items = formMetadata == null ? null : formMetadata.getItems();
            if (items != null) {
                items.forEach(ap -> map.put(ap.getKey(), ap));
            }
        } catch (RuntimeException e) {
            LOGGER.info("getFieldControlApMap no form layout for {}", entityId);
        }
        return map;
    }

    /** The date/time pattern the field is entered with. */
    public static String getMask(Map<String, ControlAp<?>> fieldApMap, IDataEntityProperty prop) {
        if (prop instanceof TimeProp) {
            return getDefaultMask("time");
        }
        if (prop instanceof DateProp) {
            return getDefaultMask("date");
        }
        if (prop instanceof DateTimeProp) {
            return getDefaultMask("datetime");
        }
        return "";
    }

    /** "date", "datetime" or "time". */
    public static String getDefaultMask(String kind) {
        switch (StringUtils.defaultString(kind)) {
            case "time":
                return "HH:mm:ss";
            case "datetime":
                return "yyyy-MM-dd HH:mm:ss";
            default:
                return "yyyy-MM-dd";
        }
    }
}
