/*
 * Builds the Excel workbook for importing or exporting the rows of one entry of an entity, driven
 * by a template record, and can fill it with entry rows taken from a form view. getSXSSFWorkbook
 * resolves permissions and user plugins, turns the template's field tree into header columns
 * through buildHeaderInfo and parse, and loads code-table data through buildF7BdInfo. It then
 * writes the header rows, a hidden sheet of dropdown values and code-table sheets for fields
 * marked as sheets. mapParam is shared state: getSXSSFWorkbook stores styles, headers, plugins,
 * permitted organizations and the data sheet name in it, and writeData and saveAndUploadFile read
 * them back, so one map must pass through them in that order.
 */
package kd.hrmp.hies.entry.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.DataTypeHelper;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.EntryEventConstant;
import kd.hrmp.hies.entry.common.plugin.expt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginUtil;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.OoxmlSheetExtensions;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * 根据分录导入模板配置生成Excel模板，并支持按模板写入分录数据。
 */
public class EntryExcelCfgTplGenerator extends ExcelWriter {

    private static final Log log = LogFactory.getLog(EntryExcelCfgTplGenerator.class);

    /**
     * The five BASEDATA_KEY constants name the entries of the map that getBaseDataFromDB returns;
     * getTopBaseData and getSheetBaseData read the entries back with the same keys.
     */
    private static final String BASEDATA_KEY_IS_HR_PERSON = "isHRPerson";

    private static final String BASEDATA_KEY_NUMBER_FIELD = "numberField";

    private static final String BASEDATA_KEY_NAME_FIELD = "nameField";

    private static final String BASEDATA_KEY_RESULT_DY_OBJS = "resultDyObjs";

    private static final String BASEDATA_KEY_SELECTFIELDS = "selectFields";

    /**
     * Preview entry point: it builds the complete template workbook and then hands it to
     * saveAndUploadFile, which returns the URL of the uploaded temporary file. mapParam must
     * already carry the keys that getSXSSFWorkbook reads, such as source, appId, pageId and
     * fieldstyle.
     */
    public static String genPreView(DynamicObject templateData, Map<String, Object> mapParam) throws Exception {

        SXSSFWorkbook workbook = getSXSSFWorkbook(templateData, mapParam);
        return saveAndUploadFile(workbook, templateData, mapParam);
    }

    /**
     * 获取excelworkbook
     *
     * @param templateData
     * @param mapParam
     * @return
     * @throws Exception
     */
    public static SXSSFWorkbook getSXSSFWorkbook(DynamicObject templateData, Map<String, Object> mapParam) throws Exception {

        // A base workbook is optional. A sheetTplUrl that contains "configKey" is downloaded as a
        // temporary file. Otherwise the first attachment in the template record's attachment panel
        // is used, if there is one.
        String sheetTplUrl = (String) mapParam.get("sheetTplUrl");
        String appid = (String) mapParam.get("appId");
        XSSFWorkbook templateWb = null;
        String localPath = null;
        if (!StringUtils.isEmpty(sheetTplUrl) && sheetTplUrl.contains("configKey")) {
            localPath = ImportFileUtil.downloadTempFile(sheetTplUrl);
        } else {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_entry_tpl", templateData.getPkValue(), "attpanelapdescsheet");
            if (CollectionUtils.isNotEmpty(attachments)) {
                localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String) attachments.get(0).get("url"));
            }
        }
        // When a base file was found, the generated sheets are added to a copy of it, so its own
        // sheets stay in front. When no file was found, the workbook starts empty.
        if (StringUtils.isNotEmpty(localPath)) {
            templateWb = new XSSFWorkbook(localPath);
        }

        QFilter[] qFilters = null;
        // The system parameter record is loaded with no filter. Its maxshownum caps how many
        // base-data values may become a dropdown list, and parse reads the same record again to
        // get it.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        mapParam.put("maxshownum", sysparam.getInt("maxshownum"));
        String entityId = templateData.getString("entity.id");
        String entrykey = templateData.getString("entrytype");
        String pageId = (String) mapParam.get("pageId");
        String source = (String) mapParam.get("source");
        // The comparison ignores case, so "preview" and "PREVIEW" also select the preview path.
        // That path also decides where fieldstyle comes from further down.
        boolean isPreView = "preView".equalsIgnoreCase(source);

        // 实体权限对应的权限pkid
        String entityRightAppPkId;
        // The appId is used only outside preview and only when it is non-empty. In every other
        // case the permission app pk id is resolved with a null app.
        if(!isPreView) {
            if(StringUtils.isEmpty(appid)) {
                entityRightAppPkId = DataValidateServiceHelper.getPermAppIdPkid(null, entityId, true);
            } else {
                entityRightAppPkId = DataValidateServiceHelper.getPermAppIdPkid(appid, entityId, true);
            }
        } else {
            entityRightAppPkId = DataValidateServiceHelper.getPermAppIdPkid(null, entityId, true);// 预览
        }
        mapParam.put("entityRightAppPkId", entityRightAppPkId);
        log.info("ExportWriterBuilder_build,enitytName:{},appId:{},entityRightAppPkId:{}", entityId, appid, entityRightAppPkId);

        // 查询有权限的组织
        HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityId, entityRightAppPkId);
        mapParam.put("hasPermOrg", hasPermOrg);

        String extParam = (String) mapParam.get("extParam");
        String entryKey = templateData.getString("entrytype");
        IFormView view = null;
        // A form view exists only when a pageId was supplied. Otherwise both the view and its
        // model reach the import plugins as null.
        if (StringUtils.isNotEmpty(pageId)) {
            view = MethodUtil.initFormView(pageId);
        }
        EntryExportContext exportContext = (EntryExportContext) mapParam.get("exportContext");
        String importPlugin = (String) mapParam.get("importPlugin");
        String templatePlugins = templateData.getString("plugin");
        Object hrTemplatePlugin = null;
        // Export and import use different plugin engines. The object stored under userPlugins is
        // later cast to a List by getBaseDataFromDB and passed to the matching engine there.
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            hrTemplatePlugin = UserEntryExportPluginUtil.getHREntryExportPlugin(importPlugin, templatePlugins, exportContext);
        } else {
            hrTemplatePlugin = UserEntryImportPluginUtil.getHREntryImportPlugin(importPlugin, templatePlugins, extParam, null, entityId, entryKey, view,
                view == null ? null : view.getModel(), "current");
        }
        mapParam.put("userPlugins", hrTemplatePlugin);

        // 字段配置信息
        Map<String, DynamicObject> fieldSet = new LinkedHashMap<>();
        // 实体数据模型
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        EntityType entityType = mainEntityType.getAllEntities().get(entrykey);

        // 构建表头信息
        List<KeyValue> headerWriterFormats = buildHeaderInfo(templateData, sysparam, mapParam, fieldSet);
        mapParam.put("headerWriterFormats", headerWriterFormats);

        // 构建F7基础资料
        List<F7BdWriteFormat> f7BdWriteFormats = buildF7BdInfo(entityId, fieldSet, entityType, mapParam);

        // 执行header插件
        List<F7BdWriteFormat> finalF7BdWriteFormats = f7BdWriteFormats;
        // The before-create-header event lets a plugin replace the code-table list. Only the list
        // read back from the event args is written to the workbook, whichever branch ran.
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs args =
                new kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs(exportContext);
            args.setFieldCaptions(headerWriterFormats);
            args.setF7BdWriteFormats(f7BdWriteFormats);
            UserEntryExportPluginEngine.fireUserPluginEvent(exportContext, EntryEventConstant.BEFORE_CREATE_HEADER_COLUMN, args);
            finalF7BdWriteFormats = args.getF7BdWriteFormats();
        } else {
            kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs args =
                new kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs(
                    extParam, entityId, entryKey, view, "config");
            args.setHeaderWriterFormats(headerWriterFormats);
            args.setF7BdWriteFormats(f7BdWriteFormats);
            HREntryImpPluginEngine.fireImptPluginEvent((List)hrTemplatePlugin, EntryEventConstant.BEFORE_CREATE_HEADER_COLUMN, args);
            finalF7BdWriteFormats = args.getF7BdWriteFormats();
        }

        // 表格样式组装
        SXSSFWorkbook wb = (templateWb != null) ? new SXSSFWorkbook(templateWb, 5000) : new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        // In preview the field style comes from mapParam, the values currently on the form.
        // Otherwise it comes from the saved template record.
        String fieldstyle = "";
        if (isPreView) {
            fieldstyle = (String) mapParam.get("fieldstyle");
        } else if (ObjectUtils.isNotEmpty(templateData)) {
            fieldstyle = templateData.getString("fieldstyle");
        }
        ExportSheetStyle styles = ExcelStyleUtil.getPreViewExportSheetStyle(templateData, wb, fieldstyle, (String)mapParam.get("fieldmerge"));
        mapParam.put("styles", styles);

        // 数据sheet
        String name = mainEntityType.getAllEntities().get(entryKey).getDisplayName().getLocaleValue();
        name = HIESUtil.getLegalSheetName(name, TemplateTypeEnum.IMPT.getCode());
        name = MethodUtil.checkSheetRepeatName(name, name, 0, wb);
        SXSSFSheet sheet = wb.createSheet(name);
        mapParam.put("dataSheetName",name);

        // 构建对应的下拉框sheet隐藏值
        String dropName = name.replace("-", "");
        dropName = MethodUtil.checkSheetRepeatName(dropName, dropName, 0, wb) + "DDM";
        dropName = HIESUtil.getLegalSheetName(dropName, TemplateTypeEnum.IMPT.getCode());
        SXSSFSheet dropdownSheet = wb.createSheet(dropName);

        // The dropdown sheet only holds source values for list validations, so it is hidden from
        // the user.
        wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
        // 是否数据列合并开关
        boolean existMergeCol = false;

        // 预设样式
        EntryExcelGenerateHelper.setDefaultColumnStyle(sheet, headerWriterFormats, entityId, styles);
        // 表头
        writeHeader(wb, sheet, styles, headerWriterFormats, templateData, existMergeCol);
        // 下拉框隐藏值
        writeDropdownSheet(headerWriterFormats, sheet, dropdownSheet);
        writeF7BdSheet(wb, finalF7BdWriteFormats, styles);
        return wb;
    }

    /**
     * 基于模板，添加数据
     *
     * @param wb
     * @param mapParam
     */
    @SuppressWarnings("unchecked")
    public static void writeData(SXSSFWorkbook wb, Map<String, Object> mapParam) throws ParseException {

        // Every value read from mapParam here must have been stored by getSXSSFWorkbook on the
        // same map: headerWriterFormats, styles and dataSheetName.
        EntryExportContext exportContext = (EntryExportContext)mapParam.get("exportContext");
        List<KeyValue> headerWriterFormats = (List<KeyValue>) mapParam.get("headerWriterFormats");
        ExportSheetStyle styles = (ExportSheetStyle) mapParam.get("styles");
        String entityId = exportContext.getEntityId();
        // Field control rules for sensitive fields are looked up with the form's app id and the
        // entity. They are passed into every cell conversion so values can be masked.
        FieldControlRules fieldControlRules = SensitiveFiledUtil.getFieldControlRulesByForm(exportContext.getFormView().getFormShowParameter().getAppId(), entityId);
        SensitiveArgs sensitiveArgs = new SensitiveArgs("");
        String dataSheetName = (String)mapParam.get("dataSheetName");
        SXSSFSheet sheet = wb.getSheet(dataSheetName);
        IFormView view = exportContext.getFormView();
        String entryKey = exportContext.getEntryKey();
        // The "hies" application cache is the channel for the stop flag and the progress value
        // shared with whoever runs this export task.
        IHRAppCache cache = HRAppCache.get("hies");
        int startIndex = 0;
        // total counts all rows of the entry in the model. It bounds the selected-row branch and
        // sizes the full read.
        int total = view.getModel().getEntryRowCount(entryKey);
        int row = 0;
        EntryGrid grid = view.getControl(entryKey);
        if (grid.getEntryState().getSelectedRows().length > 0) {
            row = grid.getEntryState().getSelectedRows().length;
        }
        DynamicObject[] entryEntity = null;
        // When 1 to total rows are selected, only those rows are exported, in selection order.
        // Each selected index picks an entity from the grid's data array.
        if (row > 0 && row <= total) {
            DynamicObject[] data = grid.getEntryData().getDataEntitys();
            int[] sel = grid.getEntryState().getSelectedRows();
            List<DynamicObject> lst = Lists.newArrayListWithExpectedSize(sel.length);
            for (int idx : sel) {
                lst.add(data[idx]);
            }
            entryEntity = lst.toArray(new DynamicObject[0]);
        } else {
            try {
                // An empty selection gives row 0 here, so getEntryEntity is asked for all total
                // rows starting at index 0; only a selection of 1..total rows takes the
                // selected-row branch.
                entryEntity = view.getModel().getEntryEntity(entryKey, startIndex, total);
            } catch (Exception ex) {
                log.error(ex);
                return;
            }
        }

        // One two-entry map is reused for every progress update; only its progress value changes
        // before it is written to the cache.
        Map<String, Object> statusMap = new HashMap<>(2);
        List<Map<String, Object>> rows = new ArrayList<>(entryEntity.length);
        int totalCount = entryEntity.length;
        // Data starts at zero-based row 5, below the five header rows: template code, entry,
        // instructions, field keys and titles. fillDropDownList's validations also start at row 5.
        int rowNum = 5;
        for (int idx = 0; idx < entryEntity.length; idx++) {
            DynamicObject obj = entryEntity[idx];
            Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(6);
            rowMap.put("obj", obj);
            rowMap.put("rowNum", rowNum);
            // Before each row the task's status is read from the cache. A "stop" value ends
            // collection, and the rows gathered so far are still written below.
            String statusCachePath = MethodUtil.getTaskCachePath(exportContext.getTaskId(), ImportCacheKeyType.EXPORT, "status");
            String status = cache.get(statusCachePath, String.class);
            if (HRStringUtils.equals("stop", status)) {
                break;
            }
            // Progress is published every 20 rows as a whole percentage. For example, with
            // totalCount 200, idx 40 gives 40 * 100 / 200 = 20. idx 0 publishes 0 first.
            if (idx % 20 == 0) {
                int progress = (idx * 100) / totalCount;
                statusMap.put("progress", progress);
                String taskCachePath = MethodUtil.getTaskCachePath(exportContext.getTaskId(), ImportCacheKeyType.EXPORT, "processing");
                cache.put(taskCachePath, statusMap);
            }
            // 取实体对象的数据模型以及列数据
            DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
            Map<String, Object> cellsMap = Maps.newHashMapWithExpectedSize(6);
            for (KeyValue colInfo : headerWriterFormats) {
                // 合并列
                if (colInfo.value instanceof KeyValue) {
                    List<KeyValue> merge = (List<KeyValue>)((KeyValue)colInfo.value).value;
                    for (KeyValue kv : merge) {
                        Map<String, Object> convertData =
                            EntryExcelGenerateHelper.convertData(obj, kv.key, kv.seq, properties, styles, fieldControlRules, sensitiveArgs, entityId, exportContext);
                        // Cells are keyed by field key, so two captions with the same key would
                        // leave only the last conversion in the row.
                        cellsMap.put(kv.key, convertData);
                    }
                } else {
                    Map<String, Object> convertData =
                        EntryExcelGenerateHelper.convertData(obj, colInfo.key, colInfo.seq, properties, styles, fieldControlRules, sensitiveArgs, entityId, exportContext);
                    cellsMap.put(colInfo.key, convertData);
                }
            }
            // Each row map holds the entity, its target row number and its converted cells. A
            // plugin can change any of these in the before-write-data event.
            rowMap.put("cells", cellsMap);
            rows.add(rowMap);
            rowNum++;
        }
        // totalCount is the number of rows read from the view, even when a stop flag ends
        // collection early.
        mapParam.put("total", totalCount);
        kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs args =
            new kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs(exportContext);
        args.setRows(rows);
        UserEntryExportPluginEngine.fireUserPluginEvent(exportContext, EntryEventConstant.BEFORE_WRITE_DATA, args);
        // Rows are written only after the plugin event, at the rowNum each row map carries. Each
        // converted cell map must provide the seq, style, val and isNumber entries that
        // writeDataCell reads.
        rows.forEach(rowData -> {
            Integer targetRowNum = (Integer)rowData.get("rowNum");
            SXSSFRow erow = getRow(sheet, targetRowNum);
            Map<String, Object> rowCells = (Map<String, Object>)rowData.get("cells");
            rowCells.values().forEach(cells -> writeDataCell(wb, erow, (Map<String, Object>)cells));
        });

        // 设置表格数据区域范围
        CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(EntryExcelGenerateHelper.statisticsColumnCount(headerWriterFormats)) + sheet.getPhysicalNumberOfRows());
    }

    /**
     * 构建单据体头信息
     *
     * @param templateData
     * @param sysparam
     * @return
     */
    @SuppressWarnings("unchecked")
    private static List<KeyValue> buildHeaderInfo(DynamicObject templateData, DynamicObject sysparam, Map<String, Object> mapParam, Map<String, DynamicObject> fieldSet) {
        // 构建单据体头信息
        String entityName = templateData.getString("entity.id");
        String entrykey = templateData.getString("entrytype");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // 生成fieldset
        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
        List<DynamicObject> cusFields = new LinkedList<>();
        for (DynamicObject row : templateEntry) {
            String attr = row.getString("fieldnumber");
            long pid = row.getLong("pid");
            // 跳过根节点（pid=0）和分录本身，只取需导入的字段
            if (pid != 0L && !attr.equals(entrykey) && row.getBoolean("isimport")) {
                // A custom field stays in fieldSet like any other field. It is also collected so
                // that parse can give it a synthetic text property.
                if (row.getBoolean("iscusfield")) {
                    cusFields.add(row);
                }
                fieldSet.put(attr, row);
            }
        }
        HasPermOrgResult hasPermOrg = (HasPermOrgResult)mapParam.get("hasPermOrg");
        // A template that yields no importable field is rejected with a business exception, before
        // any metadata is parsed.
        if (ObjectUtils.isEmpty(fieldSet)) {
            throw new KDBizException(ResManager.loadKDString("请至少配置一个导入字段。", HiesEntryRes.EntryExcelCfgTplGenerator_3.resId(), "hrmp-hies-entry"));
        }
        // The entry's own entity type is passed, so parse resolves field keys against the entry's
        // properties rather than the header's.
        return parse(entityName, sysparam, mainEntityType.getAllEntities().get(entrykey), fieldSet, mapParam, hasPermOrg, cusFields);
    }

    /**
     * 写入表头
     *
     * @param wb
     * @param styles
     * @param captions
     * @param sheet
     */
    private static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, List<KeyValue> captions,DynamicObject templateData, boolean existMergeCol) {
        // The sheet header has five rows. Row 0 holds "name # number" and the import type. Row 1
        // holds the entry. Row 2 holds instructions. Row 3 holds the field keys and row 4 the
        // titles.
        String entityId = templateData.getString("entity.id");
        String entryId = templateData.getString("entrytype");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        EntityType entrytype = mainEntityType.getAllEntities().get(entryId);
        int rowIndex = 0;
        int column = 0;
        SXSSFRow templateCodeRow = ExcelUtil.getRow(sheet, rowIndex++);// 第1行
        SXSSFRow entryRow = ExcelUtil.getRow(sheet, rowIndex++);// 第2行
        SXSSFRow commentRow = ExcelUtil.getRow(sheet, rowIndex++);// 第3行
        String instruction = templateData.getString("instruction");
        String tplName = templateData.getString("name");
        String tplNumber = templateData.getString("number");
        // The template name and number share the first cell, joined by " # ".
        ExcelUtil.createCell(wb, templateCodeRow, column, styles.getTplCodeRowTextStyle()).setCellValue(tplName + " # " + tplNumber);

        DynamicObjectType type = templateData.getDynamicObjectType();// 获取动态对象类型
        DynamicProperty importtype = type.getProperty("importtype");

        // The importtype property of the template type must be a ComboProp. getItemByName converts
        // the stored value into the text written next to the template code.
        ComboProp importTypeProp = (ComboProp)importtype;
        String name = importTypeProp.getItemByName(templateData.getString("importtype"));
        ExcelUtil.createCell(wb, templateCodeRow, 1, styles.getTplCodeRowTextStyle()).setCellValue(name);

        SXSSFCell commentCell = null;
        // Without instructions the comment row is hidden and holds only a fixed placeholder line.
        // With instructions writeComment fills it and sizes its height.
        if (StringUtils.isEmpty(instruction)) {
            commentRow.setHidden(true);
            ExcelUtil.createCell(wb, commentRow, column, styles.getTextHighLightStyle())
                .setCellValue(ResManager.loadKDString("模板填写说明行，请勿删除。", HiesEntryRes.EntryExcelCfgTplGenerator_0.resId(), "hrmp-hies-entry"));
        } else {
            // 显示说明
            List<String> maxLineStr = new ArrayList<>(1);
            commentCell = writeComment(wb, commentRow, instruction, styles, maxLineStr);
        }
        // The entry row joins the entity type's display name and the type object's own string form
        // with " # ".
        String entryRowText = entrytype.getDisplayName() + " # " + entrytype;
        SXSSFCell entryRowCell = ExcelUtil.createCell(wb, entryRow, column, styles.getTextStyle());
        entryRowCell.setCellValue(entryRowText);
        // 第4行
        SXSSFRow fieldNamesRow = createFieldNamesRow(captions, rowIndex++, sheet, styles);
        // 保存列的合并信息，主要是为了最后写标题时将多级字段合并
        Map<Integer, Integer> titleRowMergedRegionInfo = Maps.newHashMapWithExpectedSize(captions.size());
        // 第5行
        AtomicInteger rowCount = new AtomicInteger(0);
        createFieldTitleRow(captions, rowIndex++, titleRowMergedRegionInfo, wb, sheet, styles, entityId, rowCount);
        // Merges happen only when there are at least two columns. The entry cell then spans two
        // columns, and the instruction cell, when present, spans three starting at its own column.
        if (captions.size() >= 2) {
            CellRangeAddress cellAddresses = new CellRangeAddress(entryRow.getRowNum(), entryRow.getRowNum(), entryRowCell.getColumnIndex(), entryRowCell.getColumnIndex() + 1);
            sheet.addMergedRegion(cellAddresses);
            if (commentCell != null) {
                CellRangeAddress cellAddresses2 =
                    new CellRangeAddress(commentRow.getRowNum(), commentRow.getRowNum(), commentCell.getColumnIndex(), commentCell.getColumnIndex() + 2);
                sheet.addMergedRegion(cellAddresses2);
            }
        }
        // The flag hides the first four rows, including the field-key row, while the title row
        // stays visible.
        if (templateData.getBoolean("hidelogotypelineflag")) {
            // 隐藏前面四行
            templateCodeRow.setHidden(true);
            entryRow.setHidden(true);
            commentRow.setHidden(true);
            fieldNamesRow.setHidden(true);
        }
    }

    /**
     * Write fake hidden sheet，for put dropdownlist inputvalues
     *
     * @param fieldCaptions
     * @param sheet
     */
    private static void writeDropdownSheet(List<KeyValue> fieldCaptions, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        // Keys that contain "_id", such as the renamed "x_id" columns from parse, get no dropdown.
        // Grouped columns are handled child by child.
        for (KeyValue kv : fieldCaptions) {
            if (kv.key.contains("_id")) {
                continue;
            }
            if (kv.value instanceof KeyValue) {
                List<KeyValue> values = (List<KeyValue>) ((KeyValue)kv.value).value;
                for (KeyValue kvk : values) {
                    setDropDownList(kvk, sheet, dropdownSheet);
                }
            } else {
                setDropDownList(kv, sheet, dropdownSheet);
            }
        }
    }

    /**
     * 构建基础资料表头
     *
     * @param fieldSet
     * @return
     */
    @SuppressWarnings("unchecked")
    private static List<F7BdWriteFormat> buildF7BdInfo(String entityName, Map<String, DynamicObject> fieldSet, EntityType entityType, Map<String, Object> mapParam) {
        // Only fields whose template row has issheet equal to "1" get a code table. The set of
        // names already used keeps the sheet names unique.
        List<F7BdWriteFormat> list = new LinkedList<>();
        HasPermOrgResult hasPermOrg = (HasPermOrgResult)mapParam.get("hasPermOrg");
        // 存放基础资料字段名
        Set<String> f7BDSheetNameSet = new HashSet<>();
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (Map.Entry<String, DynamicObject> next : fieldSet.entrySet()) {
            DynamicObject fieldInfo = next.getValue();
            IDataEntityProperty prop = properties.get(next.getKey());
            String isSheet = fieldInfo.getString("issheet");
            if ("1".equals(isSheet)) {
                // The cast assumes that every field marked as a sheet is a base-data field.
                IBasedataField baseProp = (IBasedataField)prop;
                // An item-class field has no fixed base entity. It gets one code table for each
                // base entity listed by its companion type field, and each sheet is named
                // "<field>_<type display name>".
                if (prop instanceof ItemClassProp) {
                    String typePropFieldNubmer = ((ItemClassProp)prop).getTypePropName();
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
                    IDataEntityProperty typeProperty = mainType.getAllFields().get(typePropFieldNubmer);
                    List<String> baseEntityIds = ((ItemClassTypeProp)typeProperty).getBaseEntityIds();
                    for (String baseEntityId : baseEntityIds) {
                        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                        F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                        String sheetName = baseProp.getDisplayName().getLocaleValue().concat("_").concat(baseEntityType.getDisplayName().getLocaleValue());
                        sheetName = getF7bdSheetName(sheetName, baseProp.getName(), f7BDSheetNameSet);
                        f7BdWriteFormat.setSheetName(sheetName);
                        f7BdWriteFormat.setNumber(baseProp.getName());
                        // 主字段的关联类型
                        f7BdWriteFormat.setBaseEntityId(baseEntityId);
                        // 字段seq
                        f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                        Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(baseEntityType);
                        f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                        f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                        // For the "number_name" import format, the combined header is the number
                        // header and the name header joined by "##", for example "Code##Name".
                        if ("number_name".equalsIgnoreCase(fieldInfo.getString("imptattr"))) {
                            f7BdWriteFormat
                                .setHeadNumberAndNameText(f7BdWriteFormat.getHeadNumberText()
                                    .concat("##")
                                    .concat(f7BdWriteFormat.getHeadNameText()));
                        }
                        // sheetbdfields may be a JSON object that maps each base entity id to its
                        // column list. If parsing fails, the raw string is used as a comma list.
                        // If the JSON has no entry for this id, the value is null and the default
                        // name and number columns apply.
                        String sheetBDFields = fieldInfo.getString("sheetbdfields");
                        if(StringUtils.isNotBlank(sheetBDFields)) {
                            try {
                                Map<String, String> selectFieldMap = JSON.parseObject(sheetBDFields, new TypeReference<LinkedHashMap<String, String>>() {});
                                sheetBDFields = selectFieldMap.get(baseEntityId);
                            } catch (Exception e) {
                                // sheetBDFields非Json格式
                            }
                        }
                        // Queries the data and attaches the value lists to the format. The
                        // returned map is ignored; the format object carries the result.
                        getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, hasPermOrg,sheetBDFields);
                        list.add(f7BdWriteFormat);
                    }
                } else {
                    // An ordinary base-data field gets exactly one code table, named after the
                    // field and keyed by the field's base entity.
                    F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                    String sheetName = getF7bdSheetName(baseProp.getDisplayName().getLocaleValue(), baseProp.getName(), f7BDSheetNameSet);
                    f7BdWriteFormat.setSheetName(sheetName);
                    f7BdWriteFormat.setNumber(baseProp.getName());
                    // 主字段的关联类型
                    f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
                    // 字段seq
                    f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                    Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(prop);
                    f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                    f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                    if ("number_name".equalsIgnoreCase(fieldInfo.getString("imptattr"))) {
                        f7BdWriteFormat
                            .setHeadNumberAndNameText(f7BdWriteFormat.getHeadNumberText()
                                .concat("##")
                                .concat(f7BdWriteFormat.getHeadNameText()));
                    }
                    String sheetBDFields = fieldInfo.getString("sheetbdfields");
                    getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, hasPermOrg,sheetBDFields);
                    list.add(f7BdWriteFormat);

                }
            }
        }

        return list;
    }

    /**
     * 写基础资料码表页
     *
     * @param wb
     * @param f7BaseDatas
     * @param styles
     */
    @ExcludeFromJacocoGeneratedReport
    private static void writeF7BdSheet(SXSSFWorkbook wb, List<F7BdWriteFormat> f7BaseDatas, ExportSheetStyle styles) {
        // A null or empty list writes nothing.
        if (f7BaseDatas == null || f7BaseDatas.isEmpty()) {
            return;
        }
        Iterator<F7BdWriteFormat> iterator = f7BaseDatas.iterator();
        // Each format is removed once its sheet is written, so the caller's list is empty
        // afterwards and its value lists can be reclaimed.
        while (iterator.hasNext()) {
            writeHeaderForBaseDataF7(wb, iterator.next(), styles);
            // 释放变量内存
            iterator.remove();
        }
    }

    /**
     * 写入数据
     *
     * @param wb
     * @param row
     * @param rowMap
     */
    private static void writeDataCell(SXSSFWorkbook wb, SXSSFRow row, Map<String, Object> rowMap) {
        // When isNumber is "Y" and the text is not blank, it is parsed as a BigDecimal and written
        // as a number; "12.50" is stored as 12.5. Text that fails to parse is logged and written
        // as text instead.
        String val = (String)rowMap.get("val");
        SXSSFCell cell = EntryExcelGenerateHelper.createCell(row, (Integer)rowMap.get("seq"), (CellStyle)rowMap.get("style"));
        if (StringUtils.isNotBlank(val) && "Y".equals(rowMap.get("isNumber"))) {
            try {
                cell.setCellValue((new BigDecimal(val)).doubleValue());
            } catch (Exception ex) {
                // 转换BigDecimal失败，直接写值
                log.warn("tran_BigDecimal_fail", ex);
                cell.setCellValue(val);
            }
        } else {
            cell.setCellValue(val);
        }
    }

    private static void addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol, SXSSFSheet sheet) {
        // The merge's top-left cell is centered by changing its CellStyle object in place, so
        // every other cell that shares that style object changes as well.
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(cellRange);
        Cell cell = sheet.getRow(firstRow).getCell(firstCol);
        CellStyle cellstyle = cell.getCellStyle();
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellstyle.setAlignment(HorizontalAlignment.CENTER);
        int colStart = cellRange.getFirstColumn();
        // The top-left value and style are copied into a new cell at (lastRow, firstCol). With
        // firstRow equal to lastRow, as in the only call here, the new cell replaces the top-left
        // cell with the same content.
        Row titleRow = CellUtil.getRow(firstRow, sheet);
        Cell cellUp = titleRow.getCell(colStart);
        String val = cellUp.getStringCellValue();
        CellStyle cellStyle = cellUp.getCellStyle();
        Row row = CellUtil.getRow(lastRow, sheet);
        cell = row.createCell(firstCol);
        cell.setCellValue(val);
        cell.setCellStyle(cellStyle);
    }

    /**
     * 创建字段行
     *
     * @param captionList
     * @param rowIndex
     * @param sheet
     * @return 字段行
     */
    private static SXSSFRow createFieldNamesRow(List<KeyValue> captionList, int rowIndex, SXSSFSheet sheet, ExportSheetStyle styles) {
        // Every leaf key is written at its own seq column. Groups recurse into the same row index,
        // so all leaf keys end up side by side on one row.
        SXSSFRow row = ExcelWriter.getRow(sheet, rowIndex);
        for (int i = 0; i < captionList.size(); i++) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.value instanceof KeyValue) {
                createFieldNamesRow((List<KeyValue>)((KeyValue)colInfo.value).value, rowIndex, sheet, styles);
            } else {
                String key = colInfo.key;
                ExportEntryDataHelper.creatHeaderCell(key, styles.getTextStyle(), sheet, row, colInfo.seq);
            }
        }
        return row;
    }

    /**
     * Returns {rows used, leaf columns used}. A group at seq 4 with three leaf children gets its
     * title on this row, its children on the next row and a merge over columns 4 to 6. The group
     * reports {2, 3} to its parent.
     */
    private static int[] createFieldTitleRow(List<KeyValue> captions, int rowIndex, Map<Integer, Integer> titleRowMergedRegionInfo, SXSSFWorkbook wb, SXSSFSheet sheet,
        ExportSheetStyle styles, String entityId, AtomicInteger rowCount) {
        int[] tempColInfo = {1, 0};
        SXSSFRow row = ExcelWriter.getRow(sheet, rowIndex);
        for (int i = 0; i < captions.size(); i++) {
            KeyValue colInfo = captions.get(i);
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat)colInfo.extend[0];
            // 末级
            if (!(colInfo.value instanceof KeyValue)) {
                // Records the title row of each leaf column, keyed by its column.
                titleRowMergedRegionInfo.put(colInfo.seq, rowIndex);
                String fieldName = colInfo.key;
                // Only the part before the first dot is used to look up the head style, so
                // "org.number" is styled as "org".
                int index = fieldName.indexOf('.');
                if (index > 0) {
                    fieldName = fieldName.substring(0, index);
                }
                // The must-input title style is used only when the sheet uses the default title
                // style. Otherwise the style configured for the entity field applies.
                CellStyle headTextStyle = format.isMustInput() && styles.isTitleRowDefaultStyle() ? styles.getTitleMustInputStyle()
                    : styles.getHeadTextStyle(entityId, fieldName);
                SXSSFCell cell =
                    ExportEntryDataHelper.creatHeaderCell((String)colInfo.value, headTextStyle, sheet, row,
                        colInfo.seq);
                // The column's format comment, such as a date example or the id instructions,
                // becomes a cell comment on the title cell.
                bindCellTip(sheet, cell, colInfo.seq, rowIndex, format.getComment());
                tempColInfo[1]++;
            } else {
                ExportEntryDataHelper.creatHeaderCell(((KeyValue)colInfo.value).key, format.isMustInput() && styles.isTitleRowDefaultStyle() ? styles.getTitleMustInputStyle() :
                    styles.getHeadTextStyle(entityId, ((KeyValue)colInfo.value).key), sheet, row, colInfo.seq);
                int col = colInfo.seq;
                int[] subTempColInfo = createFieldTitleRow((List<KeyValue>)((KeyValue)colInfo.value).value, rowIndex + 1, titleRowMergedRegionInfo, wb, sheet, styles, entityId, rowCount);
                // 上级单元格计算的行数，是取最大的下级行数 +1
                if (tempColInfo[0] < subTempColInfo[0] + 1) {
                    tempColInfo[0] = subTempColInfo[0] + 1;
                }
                // 上级单元格占用的列数，是下级占用的列数 相加
                tempColInfo[1] += subTempColInfo[1];
                if (subTempColInfo[1] > 1) {
                    addMergedRegion(rowIndex, rowIndex, col, col + Math.max(0, subTempColInfo[1] - 1), sheet);
                }
            }
        }
        // Keeps the deepest row index seen across all recursion levels.
        if (rowCount.get() < rowIndex) {
            rowCount.set(rowIndex);
        }
        return tempColInfo;
    }

    /**
     * 给单元格添加Tip
     *
     * @param sheet
     * @param cell
     * @param colSeq
     * @param rowSeq
     * @param tip
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        // Blank tips add no comment, so plain columns get no drawing shape.
        if (StringUtils.isBlank(tip)) {
            return;
        }
        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
        // The anchor's four offsets are zero and it starts and ends on the cell itself; the VML
        // shape looked up next is found by the same row and column.
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, colSeq, rowSeq, colSeq, rowSeq));
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);
        // After the comment exists, its VML shape is fetched and "mso-fit-shape-to-text:t" is
        // appended to the textbox style, so that Excel sizes the box to fit the text. The shape
        // must exist, or the lookup fails.
        XSSFVMLDrawing vmlDrawing = ((OoxmlSheetExtensions)sheet).getVMLDrawing(false);
        CTShape commentShape = vmlDrawing.findCommentShape(rowSeq, colSeq);
        CTTextbox textBox = commentShape.getTextboxArray()[0];
        textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");

    }

    /**
     * 保存文件，上传文件
     *
     * @param book
     * @param templateData
     * @param mapParam
     * @return
     * @throws IOException
     */
    public static String saveAndUploadFile(SXSSFWorkbook book, DynamicObject templateData, Map<String, Object> mapParam) throws IOException {
        // A randomly named temporary file serves as the buffer between writing the workbook and
        // uploading it.
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        log.info("saveAndUploadFile_temp.path=" + temp.getPath());
        // Both streams are on the same file. The input stream is read only after book.write has
        // finished, so the upload sees the complete workbook.
        try (OutputStream fos = new FileOutputStream(temp); FileInputStream fis = new FileInputStream(temp)) {
            book.write(fos);// book writes to fos
            book.dispose();
            book.close();

            String source = (String)mapParam.get("source");
            // Preview requests are flagged as template downloads when the export file name is
            // built.
            boolean isTpldown = "preView".equalsIgnoreCase(source);
            String name = templateData.getString("name");
            String fileName = EntryExportUtil.getExptFileName("config", null,null,name,null, isTpldown);
            fileName = fileName.concat(".xlsx");
            log.info("saveAndUploadFile_fileName=" + fileName);
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The file is stored in the platform's temporary file cache with the timeout argument
            // 60, and the full URL it returns is what genPreView hands back.
            String url = tfc.saveAsFullUrl(fileName, fis, 60);
            log.info("saveAndUploadFile_url=" + url);
            return url;
        } finally {
            // The finally block disposes and closes the workbook again and deletes the local
            // temporary file, on both success and failure. An IOException here is only logged.
            try {
                if (book != null) {
                    book.dispose();
                    book.close();
                }
                if (temp != null) {
                    ImportFileUtil.deleteLocalTempFile(temp.getPath());
                }
            } catch (IOException ex) {
                log.error(ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<KeyValue> parse(String entityName, DynamicObject sysparam, EntityType entityType, Map<String, DynamicObject> fieldSet, Map<String, Object> mapParam,
        HasPermOrgResult hasPermOrg, List<DynamicObject> cusFields) {
        // captions is the result. columnIndex starts at -1, so the first incrementAndGet assigns
        // column 0 and each new column takes the next number.
        List<KeyValue> captions = Lists.newArrayListWithExpectedSize(16);
        // 字段控件信息，用于获取显示格式
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(entityName);
        IInteService service = ServiceFactory.getService(IInteService.class);
        // Every enabled language gets its own column for multi-language fields, and currLang
        // decides which one comes first.
        List<EnabledLang> enabledLangs = service.getMultiLangEnabledLang();
        String currLang = RequestContext.getOrCreate().getLang().name();
        AtomicInteger columnIndex = new AtomicInteger(-1);
        DataEntityPropertyCollection properties = entityType.getProperties();

        // 扩展自定义字段
        properties = new DataEntityPropertyCollection(properties, entityType, false);
        addCustomFieldProperties(properties, cusFields);
        for (Map.Entry<String, DynamicObject> next : fieldSet.entrySet()) {
            String key = next.getKey();
            // isID accepts any key ending in ".id". isPID applies only to tree entries.
            boolean isID = key.endsWith(".id");
            boolean isPID = entityType instanceof TreeEntryType && key.endsWith(".pid");
            IDataEntityProperty prop = properties.get(key);
            // Keys such as "entryentity.id" are not properties of the entry, so the lookup falls
            // back to the plain "id" or "pid" property.
            if (prop == null && key.endsWith(".id")) {
                key = "id";
                prop = properties.get(key);
            } else if (prop == null && key.endsWith(".pid")) {
                key = "pid";
                prop = properties.get(key);
            }
            // Keys that still resolve to no property are logged and produce no column.
            if (prop == null) {
                log.warn("prop_is_null:{}", key);
                continue;
            }
            FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();// 表头字段对象
            format.setProp(prop);// 设置数据实体属性
            LocaleString displayName = prop.getDisplayName();
            DynamicObject fieldInfo = next.getValue();
            boolean mustInput = fieldInfo.getBoolean("ismustinput");
            format.setMustInput(mustInput);// 设置是否为必填项
            String fieldImportDesc = fieldInfo.getString("fieldimportdesc");// 获取字段导入描述
            Map<String, String> entityDescriptionMap = getEntityDescription(fieldInfo);
            String propName = prop.getName();// 获取字段名称
            // Link-entry properties, and anything that is not a field handle, produce no column.
            if (prop instanceof LinkEntryProp || !(prop instanceof IFieldHandle)) {
                continue;// 如果是链接条目属性或非字段处理对象，跳过当前字段
            }
            // A field is kept when it is an id or pid column, when it is importable or exportable,
            // or when its template row marks it as custom.
            if (!(isID || isPID || ((IFieldHandle)prop).isImportable() || ((IFieldHandle)prop).isExportable()) && !(fieldInfo != null && fieldInfo.getBoolean("iscusfield"))) {
                continue;// 如果字段不可导入或导出，且不是自定义字段，跳过当前字段
            }
            boolean isBasedata = prop instanceof IBasedataField;// 是否为基本数据字段
            boolean isMultiLang = prop instanceof MuliLangTextProp;// 是否为多语言文本字段
            boolean isLargeText = prop instanceof LargeTextProp;// 是否为大文本字段
            // The chain sets the input type and any preset comment or dropdown values. The
            // basedata, large-text and multi-language branches add their own captions and
            // continue. The last else skips every other property type. The rest fall through to
            // the shared caption code below.
            if (isID) {
                format.setInputType("id");// 设置字段类型为内码
                StringBuilder builder = new StringBuilder(
                    ResManager.loadKDString("1.内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；", HiesEntryRes.EntryExcelCfgTplGenerator_4.resId(), "hrmp-hies-entry"));
                builder.append('\n');
                builder.append(ResManager.loadKDString("2.如需更新分录信息，请填写内码；新增分录，无需填写；", HiesEntryRes.EntryExcelCfgTplGenerator_5.resId(), "hrmp-hies-entry"));
                builder.append('\n');
                builder.append(ResManager.loadKDString("3.获取内码方式：使用“按导入模板导出”，则可导出分录的内码。", HiesEntryRes.EntryExcelCfgTplGenerator_6.resId(), "hrmp-hies-entry"));
                format.setComment(builder.toString());// 设置字段注释为说明文字
                displayName = new LocaleString(ResManager.loadKDString("内码", HiesEntryRes.EntryExcelCfgTplGenerator_16.resId(), "hrmp-hies-entry"));// 设置字段显示名称为"内码"
            } else if (isPID) {
                format.setInputType("pid");// 设置字段类型为上级内码
                displayName = new LocaleString(ResManager.loadKDString("上级内码", HiesEntryRes.EntryExcelCfgTplGenerator_7.resId(), "hrmp-hies-entry"));// 设置字段显示名称为"上级内码"
            } else if (!(prop instanceof LargeTextProp) && !(prop instanceof MuliLangTextProp)
                    && (prop instanceof TextProp || prop instanceof VarcharProp)) {
                format.setInputType("varchar");// 设置字段类型为文本
            } else if (prop instanceof AdminDivisionProp) {
                format.setInputType("varchar");// 设置字段类型为varchar（行政区域）
            } else if (prop instanceof DecimalProp) {
                // The property's scale is stored as the precision. For a scale of 2, the format
                // carries precision 2.
                format.setInputType("decimal");// 设置字段类型为decimal
                Map<String, Object> decimalformat = new HashMap<>();
                // 设置精度
                decimalformat.put("precision", ((DecimalProp)prop).getScale());
                format.setDecimalFormat(decimalformat);
            } else if (prop instanceof TimeProp) {
                // 获取控件定义的显示格式
                String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                // The comment shows the control's mask as an example of the expected time format.
                // The date and datetime branches do the same.
                format.setInputType("time");// 设置字段类型为time
                // 格式示例
                
                format.setComment(String.format(ResManager.loadKDString("时间，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_8.resId(), "hrmp-hies-entry"), mask));
            } else if (prop instanceof DateProp) {
                String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                format.setInputType("date");// 设置字段类型为date
                format.setComment(String.format(ResManager.loadKDString("日期，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_9.resId(), "hrmp-hies-entry"), mask));
            } else if (prop instanceof DateTimeProp) {
                String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                format.setInputType("datetime");// 设置字段类型为datetime
                format.setComment(String.format(ResManager.loadKDString("日期时间，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_10.resId(), "hrmp-hies-entry"), mask));
            } else if (prop instanceof BooleanProp) {
                // Booleans get a fixed two-item list of the localized yes and no texts.
                format.setInputType("boolean");// 设置字段类型为boolean
                List<String> predata = new ArrayList<>(2);
                predata.add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCfgTplGenerator_17.resId(), "hrmp-hies-entry"));
                predata.add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCfgTplGenerator_18.resId(), "hrmp-hies-entry"));
                format.setDropdownValues(predata);
            } else if (prop instanceof ComboProp) {
                // Items that are not visible are removed from a copy of the combo items. The
                // remaining names become the column's dropdown values, in their original order.
                try {
                    List<ValueMapItem> itemList = new ArrayList<>(((ComboProp)prop).getComboItems());
                    Iterator<ValueMapItem> iterator = itemList.iterator();
                    while (iterator.hasNext()) {
                        ValueMapItem comboItem = iterator.next();
                        if (!comboItem.isItemVisible()) {
                            iterator.remove();// 移除不可见的项
                        }
                    }
                    List<String> items = new ArrayList<>(itemList.size());
                    String[] itemDesc = new String[itemList.size()];// 项描述数组
                    for (int index = 0; index < itemList.size(); index++) {
                        String name = itemList.get(index).getName().toString();
                        items.add(name);
                        itemDesc[index] = name;
                    }
                    format.setInputType("dropdownList");
                    format.setDropdownValues(items);
                    // A multi-select combo column also gets a comment that lists the allowed items
                    // and says that several values are separated by English commas.
                    if (prop instanceof MulComboProp) {
                        format.setPropType("MulComboProp");
                        StringBuilder builder = new StringBuilder();
                        format.setComment(builder.append(ResManager.loadKDString("可选项：", HiesEntryRes.EntryExcelCfgTplGenerator_11.resId(), "hrmp-hies-entry")).append(String.join("、",
                            itemDesc)).append(ResManager.loadKDString("填写多个值时用英文逗号分隔。", HiesEntryRes.EntryExcelCfgTplGenerator_12.resId(), "hrmp-hies-entry")).toString());
                    }
                } catch (Throwable e) {
                    // Any failure while reading combo items is logged. It is rethrown as a
                    // business exception that names the field's display name and key.
                    log.error(e);
                    throw new KDBizException("get_combo_item_list ".concat(prop.getDisplayName().getLocaleValue()).concat("'s failed'：key=").concat(prop.getName()));
                }
            } else if (prop instanceof RefBillProp) {
                format.setInputType("varchar");// 设置字段类型为varchar（引用单据）
            } else if (isBasedata) {// 如果是基础数据字段
                // 基础资料导入格式
                String baseinfoformat = fieldInfo.getString("imptattr");
                int maxshownum = sysparam.getInt("maxshownum");
                FieldHeaderWriterFormat bdFormat = null;
                String bdEntityName = null;
                Map<String, List<String>> predata = null;
                // Only plain single-select base data, excluding item-class fields, gets preloaded
                // dropdown values. getTopBaseData returns null or an empty map when there is too
                // much data or no data. Multi-select base data only records its base entity.
                if (prop instanceof BasedataProp && !(prop instanceof ItemClassProp)) {
                    bdEntityName = ((BasedataProp)prop).getComplexType().getName();// 获取基础数据实体名称
                    predata = getTopBaseData(entityName, bdEntityName, prop, baseinfoformat, maxshownum, mapParam, hasPermOrg);
                } else if (prop instanceof MulBasedataProp) {
                    bdEntityName = ((MulBasedataProp)prop).getBaseEntityId();
                }
                // One column is added for each map entry, in map order. For example, the "number"
                // format gives a number column followed by a name column.
                LinkedHashMap<String, Map<String, String>> basedataProps = prepareImptBasedataProps(fieldInfo, prop, currLang);// 准备导入的基础数据属性
                int index = 0;
                for (Map<String, String> item : basedataProps.values()) {
                    bdFormat = new FieldHeaderWriterFormat();
                    String name = item.get("name");// 列标识
                    String lastKey = MethodUtil.getLastKey(name);
                    String finalDisplayName = getfinalDisplayName(entityDescriptionMap, lastKey, prop, item.get("text"), bdFormat);
                    String dropdownKey = item.get("key");// 下拉选项对应的字段
                    // The dropdown values are picked by the entry's key field name. getTopBaseData
                    // stores its lists under matching keys.
                    if (predata != null && StringUtils.isNotEmpty(dropdownKey)) {
                        bdFormat.setDropdownValues(predata.get(dropdownKey));
                    }
                    bdFormat.setProp(prop);// 设置属性
                    // flex字段类型
                    bdFormat.setInputType(prop instanceof FlexProp ? "flex" : "basedata");
                    bdFormat.setPropType(prop instanceof MulBasedataProp ? "MulBasedataProp" : "basedata");
                    bdFormat.setBdEntityName(bdEntityName);// 设置基础数据实体名称
                    bdFormat.setImptattr(fieldInfo.getString("imptattr"));// 设置导入属性
                    // Only the first column of a base-data field is marked mandatory and prefixed
                    // with "*". For the "number" format that is the number column, not the name
                    // column.
                    bdFormat.setMustInput(mustInput && index == 0);// 设置是否为必填项
                    if (bdFormat.isMustInput()) {
                        finalDisplayName = "*" + finalDisplayName;
                    }
                    KeyValue keyValue = new KeyValue(name, finalDisplayName, new Object[] {bdFormat}, columnIndex.incrementAndGet());
                    captions.add(keyValue);
                    // Single base data explains the "##" format when imptattr is number_name.
                    // Multi-select base data also explains the comma separator. Any field import
                    // description is appended on a new line.
                    if (prop instanceof BasedataProp) {
                        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                            String numberNameTip =
                                ResManager.loadKDString("请维护编码##名称，例如100023##张三、T002##产品设计。", HiesEntryRes.EntryExcelCfgTplGenerator_21.resId(), "hrmp-hies-entry");// 维护编码名称
                            if (StringUtils.isNotBlank(fieldImportDesc)) {
                                StringBuilder sb = new StringBuilder(numberNameTip);
                                sb.append("\n");
                                sb.append(fieldImportDesc);
                                bdFormat.setComment(sb.toString());
                            } else {
                                bdFormat.setComment(numberNameTip);
                            }
                        } else if (StringUtils.isNotBlank(fieldImportDesc)) {
                            bdFormat.setComment(fieldImportDesc);
                        }
                    } else if (prop instanceof MulBasedataProp) {
                        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                            String mulNumberNameTip =
                                ResManager.loadKDString("请维护编码##名称，例如100023##张三，T002##产品设计。多个基础资料请用英文逗号分隔。", HiesEntryRes.EntryExcelCfgTplGenerator_22.resId(),
                                    "hrmp-hies-entry");// 维护编码名称
                            if (StringUtils.isNotBlank(fieldImportDesc)) {
                                StringBuilder sb = new StringBuilder(mulNumberNameTip);
                                sb.append("\n");
                                sb.append(fieldImportDesc);
                                bdFormat.setComment(sb.toString());
                            } else {
                                bdFormat.setComment(mulNumberNameTip);
                            }
                        } else {
                            String separatorTip =
                                ResManager.loadKDString("填写多个值时用英文逗号分隔。", HiesEntryRes.EntryExcelCfgTplGenerator_23.resId(), "hrmp-hies-entry");// 以逗号分隔
                            if (StringUtils.isNotBlank(fieldImportDesc)) {
                                StringBuilder sb = new StringBuilder(separatorTip);
                                sb.append("\n");
                                sb.append(fieldImportDesc);
                                bdFormat.setComment(sb.toString());
                            } else {
                                bdFormat.setComment(separatorTip);
                            }
                        }
                    }
                    index++;
                }
                // Base-data columns are already in captions, so the shared single-column code
                // below is skipped.
                continue;

            } else if (isLargeText) {
                // Large text becomes two consecutive columns: the field itself and its "_tag"
                // companion.
                captions.addAll(prepareLargeTextProps(prop, propName, mustInput, columnIndex, entityDescriptionMap));// 准备大文本属性
                continue;
            } else if (isMultiLang) {
                // 多语言字段的处理逻辑
                List<KeyValue> list = new ArrayList<>(enabledLangs.size());
                // The current language's column takes the column number reserved before the loop
                // and goes to the head of the list. With languages [en_US, zh_CN], current zh_CN
                // and firstSeq 7, zh_CN gets column 7 and en_US gets column 8.
                int firstSeq = columnIndex.incrementAndGet();
                for (EnabledLang lang : enabledLangs) {
                    FieldHeaderWriterFormat langFormat = new FieldHeaderWriterFormat();
                    langFormat.setProp(prop);
                    langFormat.setInputType("multilang");// 设置字段类型为多语言

                    String displayTxt = getfinalDisplayName(entityDescriptionMap, propName, prop, getDisplayName(prop), langFormat);

                    String langKey = propName + "." + lang.getNumber();
                    if (lang.getNumber().equals(currLang)) {
                        // Only the current-language column is marked mandatory and prefixed with
                        // "*". The other language columns stay optional.
                        if (mustInput) {
                            displayTxt = "*" + displayTxt;
                        }
                        langFormat.setMustInput(mustInput);
                        KeyValue langKeyValue = new KeyValue(langKey, displayTxt, new Object[] {langFormat}, firstSeq);
                        langKeyValue.value = displayTxt;
                        langFormat.setComment(fieldInfo.getLocaleString("fieldimportdesc").getLocaleValue());
                        list.add(0, langKeyValue);
                        continue;
                    }
                    // Each other language's column comment is the import description in that
                    // language.
                    langFormat.setComment(fieldInfo.getLocaleString("fieldimportdesc").get(lang.getNumber()));
                    KeyValue langKeyValue = new KeyValue(langKey, displayTxt, new Object[] {langFormat}, columnIndex.incrementAndGet());
                    list.add(langKeyValue);
                }
                captions.addAll(list);
                continue;
            } else {
                continue;
            }

            // The remaining single-column types share this path. A non-empty field import
            // description replaces any preset comment, such as the date example.
            format.setDisplayName(displayName.getLocaleValue());
            if (StringUtils.isNotEmpty(fieldImportDesc)) {
                format.setComment(fieldImportDesc);
            }
            // The template row's entity description JSON may hold a localized caption for this
            // property. When it does, that caption replaces the display name as the title.
            if (ObjectUtils.isNotEmpty(entityDescriptionMap)) {
                String mapKey = prop.getName();
                if (prop.getName().equals("id")) {
                    mapKey = "id";
                } else if (prop.getName().equals("pid")) {
                    mapKey = "pid";
                }
                if (entityDescriptionMap != null && entityDescriptionMap.containsKey(mapKey)) {
                    LocaleString lang = SerializationUtils.fromJsonString(entityDescriptionMap.get(mapKey), LocaleString.class);
                    format.setEntityDescription(lang.getLocaleValue());
                } else {
                    log.error("parse_entityDescription_exception.prop:{}", prop.getName());
                }
            }
            // Keys ending in ".id" or ".pid" have their dots replaced by underscores, so
            // "entryentity.id" becomes "entryentity_id". writeDropdownSheet skips keys that
            // contain "_id".
            String fieldDisplayKey = next.getKey();
            if (fieldDisplayKey.endsWith(".id") || fieldDisplayKey.endsWith(".pid")) {
                fieldDisplayKey = fieldDisplayKey.replace('.', '_');
            }
            // The title prefers the entity description over the display name. Mandatory columns
            // get a leading "*", for example "*Name".
            String finalDisplayName = StringUtils.isEmpty(format.getEntityDescription()) ? format.getDisplayName() : format.getEntityDescription();
            if (format.isMustInput()) {
                finalDisplayName = "*" + finalDisplayName;
            }
            KeyValue keyValue = new KeyValue(fieldDisplayKey, finalDisplayName, new Object[] {format}, columnIndex.incrementAndGet());
            captions.add(keyValue);
        }
        return captions;
    }

    /**
     * 将自定义字段添加到属性集合中
     *
     * @param properties 属性集合
     * @param cusFields  自定义字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    private static void addCustomFieldProperties(DataEntityPropertyCollection properties, List<DynamicObject> cusFields) {
        // 判断自定义字段列表是否为空，若为空则直接返回
        if (CollectionUtils.isEmpty(cusFields)) {
            // With no custom fields, the property collection is left as it was.
            return;
        }
        // 遍历自定义字段列表
        for (DynamicObject field : cusFields) {
            // Each custom field becomes a TextProp whose name is the field number, with the
            // configured localized name and mandatory flag. parse therefore treats it as a varchar
            // column.
            TextProp tp = new TextProp();
            // 设置属性编号
            tp.setName(field.getString("fieldnumber"));
            LocaleString displyName = new LocaleString();
            // 设置属性展示名
            displyName.setLocaleValue(field.getLocaleString("fieldname").getLocaleValue());
            tp.setDisplayName(displyName);
            // 设置属性是否必填
            tp.setMustInput(field.getBoolean("ismustinput"));
            // 将属性添加到属性集合中
            properties.add(tp);
        }
    }

    /**
     * 准备导入的基础数据属性
     *
     * @param templateRow 模板字段行
     * @param prop        数据实体属性对象
     * @param currLang    当前语言
     * @return 返回一个映射，值是包含列标识、显示文本和对应字段的映射
     */
    @ExcludeFromJacocoGeneratedReport
    private static LinkedHashMap<String, Map<String, String>> prepareImptBasedataProps(DynamicObject templateRow, IDataEntityProperty prop, String currLang) {
        // The result map can hold the keys "number", "name", "id" and "number_name", in that
        // order. Each value holds the column key (name), the title (text) and the base-data field
        // that supplies dropdown values (key).
        LinkedHashMap<String, Map<String, String>> ret = Maps.newLinkedHashMapWithExpectedSize(2);
        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";
        String imptProp = "";
        boolean isHrQueryBd = false;
        boolean isItemClassBd = false;
        String baseinfoformat = templateRow.getString("imptattr");// 获取导入格式
        BasedataEntityType refPropType = (BasedataEntityType)((IBasedataField)prop).getComplexType();// 获取基础数据字段的复杂类型
        DataEntityPropertyCollection properties = refPropType.getProperties();// 获取基础数据实体的属性集合
        String nameField;
        String numberField;
        // HR query and item-class base data use the fixed field names "name" and "number". Other
        // base data takes its name and number properties from the referenced entity type.
        if (prop instanceof IQueryProp || prop instanceof ItemClassProp) {// 判断是否为HR查询基础数据或多类别基础资料
            if (prop instanceof IQueryProp) {
                isHrQueryBd = true;// 标记为HR查询基础数据
            } else if (prop instanceof ItemClassProp) {
                isItemClassBd = true;// 标记为多类别基础资料
            }
            nameField = "name";
            numberField = "number";
        } else {
            nameField = refPropType.getNameProperty();// 获取名称字段
            numberField = refPropType.getNumberProperty();// 获取编号字段
        }
        // The "number" format yields a number column plus a name column, unless the name and
        // number fields are the same field. "name" yields only a name column. "number_name" yields
        // one combined column. "id" yields an id column. Any other value yields no column.
        switch (baseinfoformat) {// 根据导入格式设置导入属性
            case "number":
                // 编码
                imptPropNumber = numberField;
                if(!numberField.equalsIgnoreCase(nameField)) {
                    imptPropName = nameField;
                }
                break;
            case "name":
                // 名称
                imptPropName = nameField;
                break;
            case "number_name":
                // 编码##名称
                imptProp = "number_name";
                break;
            case "id":
                // 内码
                imptPropId = "id";
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(imptPropNumber)) {// 判断编码字段是否存在
            IDataEntityProperty refprop = properties.get(imptPropNumber);
            Map<String, String> attr = ret.computeIfAbsent("number", val -> new HashMap<>(6));// 创建或获取编码属性映射
            attr.put("name", prop.getName() + "." + imptPropNumber);// 设置属性名称
            String text = getDisplayName(refprop);
            if (isHrQueryBd) {
                text = ResManager.loadKDString("工号", HiesEntryRes.EntryExcelCfgTplGenerator_13.resId(), "hrmp-hies-entry"); // 工号
            } else if (isItemClassBd) {
                text = ResManager.loadKDString("编码", HiesEntryRes.EntryExcelCfgTplGenerator_14.resId(), "hrmp-hies-entry"); // 编码
            } else {
                // Titles join the field's display name and the referenced property's name with no
                // separator, so "Dept" and "Code" give "DeptCode". When the property is missing,
                // the raw field name is used.
                text = ((refprop != null) ? getDisplayName(prop) + getDisplayName(refprop) : imptPropNumber);// 设置属性文本
            }
            attr.put("text", text);
            attr.put("key", numberField);// 设置属性键
        }
        if (StringUtils.isNotEmpty(imptPropName)) {// 判断名称字段是否存在
            IDataEntityProperty refprop = properties.get(imptPropName);
            Map<String, String> attr = ret.computeIfAbsent("name", val -> new HashMap<>(6));// 创建或获取名称属性映射
            attr.put("name", prop.getName() + "." + imptPropName);// 设置属性名称
            String text = getDisplayName(refprop);
            if (isHrQueryBd) {
                text = ResManager.loadKDString("姓名", HiesEntryRes.EntryExcelCfgTplGenerator_19.resId(), "hrmp-hies-entry");
            } else if (isItemClassBd) {
                text = ResManager.loadKDString("名称", HiesEntryRes.EntryExcelCfgTplGenerator_15.resId(), "hrmp-hies-entry");
            } else {
                text = ((refprop != null) ? getDisplayName(prop) + getDisplayName(refprop) : imptPropName);// 设置属性文本
            }
            attr.put("text", text);
            attr.put("key", nameField);// 设置属性键
        }
        if (StringUtils.isNotEmpty(imptPropId)) {// 判断id字段是否存在
            IDataEntityProperty refprop = properties.get("id");
            Map<String, String> attr = ret.computeIfAbsent("id", val -> new HashMap<>(6));// 创建或获取id属性映射
            attr.put("name", prop.getName() + '.' + imptPropId);// 设置属性名称
            attr.put("text", ((refprop != null) ? getDisplayName(prop) + getDisplayName(refprop) : imptPropId));// 设置属性文本
            attr.put("key", "id");// 设置属性键
        }
        if (StringUtils.isNotEmpty(imptProp)) {// 判断imptProp字段是否存在
            Map<String, String> attr = Maps.newHashMapWithExpectedSize(2);
            // The combined column uses the field name itself as its key and the field's display
            // name as its title. Its dropdown values come from the number field's list.
            attr.put("name", prop.getName());// 设置属性名称
            attr.put("text", prop.getDisplayName().getLocaleValue());// 设置属性文本
            attr.put("key", numberField);// 设置属性键
            ret.put("number_name", attr);
        }
        return ret;
    }

    /**
     * 获取属性的显示名称
     *
     * @param prop 获取显示名称的属性
     * @return 属性的显示名称
     */
    private static String getDisplayName(IDataEntityProperty prop) {
        // null yields an empty string, and the "id" property always shows the localized id
        // caption. A blank localized name falls back to the property key.
        if (prop == null) {
            return "";
        }
        if ("id".equals(prop.getName())) {
            return ResManager.loadKDString("内码", HiesEntryRes.EntryExcelCfgTplGenerator_16.resId(), "hrmp-hies-entry");
        }
        LocaleString displayName = prop.getDisplayName();// 获取属性的显示名称
        if (StringUtils.isBlank(displayName.getLocaleValue())) {// 如果名称为空
            return prop.getName();// 返回属性的键
        }
        return displayName.getLocaleValue();// 返回属性的名称
    }

    /**
     * 获取f7基础资料页签名称
     *
     * @param sheetName        名称
     * @param sheetNumber      编码
     * @param f7BDSheetNameSet 集合
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static String getF7bdSheetName(String sheetName, String sheetNumber, Set<String> f7BDSheetNameSet) {
        // The first sheet name is always accepted. A repeated name gets the field number appended,
        // so a second "Org" for field "org2" becomes "Orgorg2".
        if (f7BDSheetNameSet.isEmpty()) {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
        if (f7BDSheetNameSet.contains(sheetName)) {
            // sheet名称追加编码
            f7BDSheetNameSet.add(sheetName + sheetNumber);
            return sheetName + sheetNumber;
        } else {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
    }

    /**
     * 根据实体名称和基础数据实体名称获取基础数据
     *
     * @param entityName   实体名称
     * @param bdEntityName 基础数据实体名称
     * @param prop         实体属性
     * @param maxshownum   最大显示数量
     * @param mapParam     参数映射
     * @param hasPermOrg   有权限的组织
     * @param checkCount   是否检查数量
     * @param sheetBDFields 码表页展示的字段
     * @return 包含基础数据信息的映射
     */
    private static Map<String, Object> getBaseDataFromDB(String entityName, String bdEntityName, IDataEntityProperty prop, int maxshownum, Map<String, Object> mapParam,
                                                         HasPermOrgResult hasPermOrg, boolean checkCount, String sheetBDFields) {
        // The main name and number properties of the base entity are loaded first. They also feed
        // the permission filter below.
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdEntityName);
        // checkCount separates dropdown loading from code-table loading. The source value reported
        // to plugins differs for each.
        String tplSource = checkCount ? "dropdownList" : "sheetList";
        String extParam = (String)mapParam.get("extParam");
        String source = (String)mapParam.get("source");
        // userPlugins must be the List stored by getSXSSFWorkbook. entryKey and view are taken
        // from mapParam as well.
        List userPlugins = (List)mapParam.get("userPlugins");
        String entryKey = (String)mapParam.get("entryKey");
        IFormView view = (IFormView)mapParam.get("view");
        String nameField = null;
        boolean isHrPersonField = false;
        String numberField;
        // HR person fields resolve their name and number fields through their own main-property
        // lookup.
        if (prop instanceof IQueryProp) {// 如果是HR人员字段
            isHrPersonField = true;
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(bdEntityName);
            nameField = (String)hrPersonMainProp.get("name");
            numberField = (String)hrPersonMainProp.get("number");
        } else {
            nameField = (String)bdMainProp.get("name");
            numberField = (String)bdMainProp.get("number");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(bdEntityName);
        Set<String> fields;
        // Configured sheet fields are split on commas and keep their order. Without them, only the
        // name and number fields are selected.
        if(StringUtils.isNotBlank(sheetBDFields)){
            fields = Arrays.stream(sheetBDFields.split(",")).collect(Collectors.toCollection(LinkedHashSet::new));
        }else{
            fields = new LinkedHashSet<>(16);// 选择的字段集合
            if (StringUtils.isNotEmpty(nameField)) {
                fields.add(nameField);// 添加名称字段
            }
            if (StringUtils.isNotEmpty(numberField)) {
                fields.add(numberField);// 添加编号字段
            }
        }
        List<QFilter> qFilterList = new ArrayList<>(3);// 查询过滤器列表
        // The constant "1 = 1" filter keeps the filter array non-empty even when neither the
        // permission filter nor the F7 condition filter applies.
        qFilterList.add(new QFilter("1", "=", 1));
        QFilter f7BdAuthQFilter = DataValidateServiceHelper.getF7BdQFilter(entityName, (String)mapParam.get("entityRightAppPkId"), prop, hasPermOrg, bdMainProp);
        if (!ObjectUtils.isEmpty(f7BdAuthQFilter)) {// 如果有权限过滤器，添加过滤器
            qFilterList.add(f7BdAuthQFilter);
        }
        QFilter f7BdCondQFilter = MethodUtil.getF7BdCondQFilter(entityName, prop);
        if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {// 如果有F7条件过滤器，添加过滤器
            qFilterList.add(f7BdCondQFilter);
        }
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);

        EntryBaseBeforeQueryRefBdEventArgs args;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            args = new BeforeQueryRefBdEventArgs(extParam, entityName, entryKey, view, "config");
            args.setBaseDataName(bdEntityName);// 设置基础数据实体名称
            args.setFieldId(prop.getName());// 设置字段id
            args.setFilters(qFilters);// 设置过滤条件
            args.setSelectFields(fields);// 设置选择的字段
            args.setSource(tplSource);// 设置数据来源
            // The entity's F7 sort order is appended to any order already on the args. For
            // example, "number" plus ["createtime desc"] gives "number,createtime desc".
            String orderbys = args.getOrderbys();
            List<String> sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
            if (StringUtils.isNotBlank(orderbys)) {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
                    args.setOrderbys(orderbys);
                }
            } else if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                orderbys = String.join(",", sortF7OrderBys);
                args.setOrderbys(orderbys);
            }
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
        } else {
            args = new kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam, entityName, entryKey, view, "config");
            args.setBaseDataName(bdEntityName);// 设置基础数据实体名称
            args.setFieldId(prop.getName());// 设置字段id
            args.setFilters(qFilters);// 设置过滤条件
            args.setSelectFields(fields);// 设置选择的字段
            args.setSource(tplSource);// 设置数据来源
            String orderbys = args.getOrderbys();
            List<String> sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
            if (StringUtils.isNotBlank(orderbys)) {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
                    args.setOrderbys(orderbys);
                }
            } else if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                orderbys = String.join(",", sortF7OrderBys);
                args.setOrderbys(orderbys);
            }
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
        }
        // Filters and select fields are read back after the plugin event, so a plugin can change
        // both.
        qFilters = args.getFilters();
        // 输出过滤条件
        MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + bdEntityName + "_filter");
        // The count uses the final filters. With checkCount set, more than maxshownum records
        // returns null, and the field then gets no dropdown values.
        int count = helper.count(bdEntityName, qFilters);// 获取满足过滤条件的基础数据总数
        if (checkCount) {// 如果需要检查总数
            log.info("getBaseDataFromDB.count=" + count + ",bdEntityName=" + bdEntityName);// 输出总数信息
            if (count > maxshownum) {// 如果总数超过最大显示数量
                return null;
            }
        }
        String selectFields = String.join(",", args.getSelectFields());// 获取选择的字段
        log.info("getBaseDataFromDB.selectFields=" + selectFields + ",bdEntityName=" + bdEntityName);
        DynamicObject[] dynamicObjects;
        if (StringUtils.isNotEmpty(selectFields)) {
            String orderBys = args.getOrderbys();
            // Above 10000 records the query service is used with a cap of 100000 rows, and
            // order-by items containing a dot are dropped; "org.number,number" keeps only
            // "number". Smaller results use the helper.
            if (count > 10000) {
                // 超过1万条时用QueryServiceHelper查询，最多取10万条，去掉多级排序字段
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    Set<String> clearMultLevelOrderBys =
                        Arrays.stream(orderBys.split(",")).filter(item -> !item.contains(".")).collect(Collectors.toSet());
                    orderBys = String.join(",", clearMultLevelOrderBys);
                    args.setOrderbys(orderBys);
                }
                DynamicObjectCollection collection = QueryServiceHelper.query(helper.getEntityName(), selectFields, qFilters, orderBys, 100000);
                dynamicObjects = collection.toArray(new DynamicObject[0]);// 将查询结果转换为动态对象数组
            } else {
                // 1万条以内用helper查询
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    dynamicObjects = helper.query(selectFields, qFilters, orderBys);// 查询结果转换为动态对象数组
                } else {
                    DynamicObjectCollection collection = helper.queryOriginalCollection(selectFields, qFilters, orderBys);
                    dynamicObjects = collection.toArray(new DynamicObject[0]);
                }
            }
        } else {
            // When no fields are selected, the query is skipped and an empty array is passed on.
            dynamicObjects = new DynamicObjectCollection().toArray(new DynamicObject[0]);
        }
        log.info("getBaseDataFromDB.bdEntityName:{} count:{}", bdEntityName, dynamicObjects.length);
        // The after-query event receives the result rows with the same source. A plugin can
        // replace the rows, and the replacement is what goes into the result.
        EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new AfterQueryRefBdEventArgs(extParam, entityName, entryKey, view, "config");
            afterArgs.setBaseDataName(bdEntityName);// 设置基础数据实体名称
            afterArgs.setDatas(dynamicObjects);// 设置查询结果
            afterArgs.setSource(tplSource);// 设置数据来源
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        } else {
            afterArgs = new kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, entityName, entryKey, view, "config");
            afterArgs.setBaseDataName(bdEntityName);// 设置基础数据实体名称
            afterArgs.setDatas(dynamicObjects);// 设置查询结果
            afterArgs.setSource(tplSource);// 设置数据来源
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        }
        Map<String, Object> result = new HashMap<>(4);// 创建返回结果映射
        result.put(BASEDATA_KEY_NAME_FIELD, nameField);// 存放名称字段
        result.put(BASEDATA_KEY_NUMBER_FIELD, numberField);// 存放编号字段
        result.put(BASEDATA_KEY_IS_HR_PERSON, isHrPersonField);// 存放是否为HR人员字段标志
        // afterArgs is assigned on both branches, so the stored result is always the data held by the
        // after-query args.
        result.put(BASEDATA_KEY_RESULT_DY_OBJS, afterArgs != null ? afterArgs.getDatas() : null);// 存放查询结果
        result.put(BASEDATA_KEY_SELECTFIELDS, selectFields);// 存放选择的字段
        return result;// 返回结果映射
    }

    /**
     * 准备大文本的字段属性
     *
     * @param prop          数据实体属性对象
     * @param propName      字段属性名
     * @param mustInput     字段属性是否必填
     * @param columnIndex   字段在表头列的位置
     * @param entityDescKey 字段描述映射
     * @return 返回大文本字段的键值对列表
     */
    private static List<KeyValue> prepareLargeTextProps(IDataEntityProperty prop, String propName, boolean mustInput, AtomicInteger columnIndex, Map<String, String> entityDescKey) {
        // The main column and its "_tag" companion take consecutive column numbers. Both are
        // mandatory and marked with "*" when mustInput is true.
        List<KeyValue> list = new ArrayList<>(2);

        // 处理生成一个字段（大文本）
        FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
        format1.setProp(prop);// 设置字段属性

        format1.setMustInput(mustInput);// 设置字段属性是否必填项
        format1.setInputType("largetext");// 设置字段输入类型

        // Both columns look up the entity description under propName. When a description exists,
        // both titles therefore show the same text.
        String displayTxt = getfinalDisplayName(entityDescKey, propName, prop, getDisplayName(prop), format1);// 获取最终显示名称

        if (mustInput) {
            displayTxt = "*" + displayTxt;// 设置标签前添加星号
        }
        KeyValue keyValue = new KeyValue(propName, displayTxt, new Object[] {format1}, columnIndex.incrementAndGet());

        // 处理生成另一个字段（大文本标签）
        FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
        format2.setProp(prop);// 设置字段属性

        format2.setMustInput(mustInput);// 设置字段属性是否必填项
        format2.setInputType("largetext");// 设置字段输入类型

        // The tag column takes its title from the "<name>_tag" property of the parent entity.
        String displayTxt2 =
            getfinalDisplayName(entityDescKey, propName, prop, getDisplayName(prop.getParent().getProperties().get(propName + "_tag")), format2);// 获取最终显示名称

        if (mustInput) {
            displayTxt2 = "*" + displayTxt2;// 设置标签前添加星号
        }
        KeyValue keyValue2 = new KeyValue(propName + "_tag", displayTxt2, new Object[] {format2}, columnIndex.incrementAndGet());

        // 将生成的字段添加到列表中
        list.add(keyValue);
        list.add(keyValue2);
        return list;
    }

    /**
     * 从数据库获取基础数据
     *
     * @param entityName        实体名称
     * @param bdEntityName      基础数据实体名称
     * @param prop              基础数据字段对象
     * @param baseinfoformat    基础数据格式
     * @param maxshownum        最大显示数量
     * @param mapParam          参数映射表
     * @param hasPermOrg        有权限的组织
     * @return 基础数据映射表
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, List<String>> getTopBaseData(String entityName, String bdEntityName, IDataEntityProperty prop, String baseinfoformat, int maxshownum, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg) {
        // The "id" format needs no preset values, so the map stays empty and no query runs.
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        if ("id".equalsIgnoreCase(baseinfoformat)) {
            return map;
        }
        // 获取数据库中的基础数据
        Map<String, Object> result = getBaseDataFromDB(entityName, bdEntityName, prop, maxshownum, mapParam, hasPermOrg, true, null);
        // A null result means the count exceeded maxshownum. The empty map then gives the column
        // no dropdown.
        if (ObjectUtils.isEmpty(result)) {// 如果基础数据为空，则返回空映射表
            return map;
        }
        // 获取名称字段、编号字段、是否为HR人员、基础数据列表
        String nameField = (String)result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String)result.get(BASEDATA_KEY_NUMBER_FIELD);
        boolean isHrPersonField = (Boolean)result.get(BASEDATA_KEY_IS_HR_PERSON);
        DynamicObject[] dynamicObjects = (DynamicObject[])result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        // 如果基础数据列表为空，则返回null
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return null;
        }
        // 初始化编号列表和名称列表
        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);
        // 遍历基础数据列表，将编号和名称添加到相应的列表中
        for (DynamicObject item : dynamicObjects) {
            // "number" fills both lists. "name" fills only names. "number_name" fills numbers with
            // "code##name" strings such as "T002##Design", skipping them when either field is
            // unknown.
            switch (baseinfoformat) {
                case "number":
                    if (StringUtils.isNotEmpty(numberField)) {
                        numbers.add(item.getString(numberField));
                    }
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "name":
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "number_name":
                    if (StringUtils.isNotEmpty(numberField) && StringUtils.isNotEmpty(nameField)) {
                        numbers.add(item.getString(numberField).concat("##").concat(item.getString(nameField)));
                    }
                    break;
                default:
                    break;
            }
        }
        // 将编号和名称列表添加到映射表中
        map.put(isHrPersonField ? "number" : numberField, numbers);
        map.put(isHrPersonField ? "name" : nameField, names);
        return map;// 返回映射表
    }

    /**
     * The instruction text is split on "\n" and rejoined with "\r\n". The row height becomes the
     * line count times the default row height, so three lines at 15 points give 45 points.
     */
    private static StringBuilder buildTips(String instruction, SXSSFRow commentRow, List<String> maxLineStr) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        String[] split = instruction.split("\n");
        for (String line : split) {
            tips.add(line);
        }
        int lineCount = addTips(strb, tips);
        // The comparator picks the longest line, and it is stored in maxLineStr for the caller.
        Optional<String> maxLengthStr = tips.stream().max(((o1, o2) -> {
            // 取最长的一行
            if (o1.length() > o2.length()) {
                return 1;
            } else {
                return -1;
            }
        }));
        maxLineStr.add(maxLengthStr.orElse(""));
        commentRow.setHeightInPoints(lineCount * commentRow.getSheet().getDefaultRowHeightInPoints());
        return strb;
    }

    /**
     * split always returns at least one element, so there is always a trailing "\r\n" to strip,
     * which leaves the lines joined by separators.
     */
    private static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }

    /**
     * The highlight style object is changed in place to top alignment and wrapping, so cells that
     * share it take on these settings too.
     */
    private static SXSSFCell writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, String instruction, ExportSheetStyle styles, List<String> maxLineStr) {
        StringBuilder tips = buildTips(instruction, commentRow, maxLineStr);
        // 单元格的样式
        CellStyle textHighLightStyle = styles.getTextHighLightStyle();
        textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
        textHighLightStyle.setWrapText(true);
        // 为第一列写备注
        SXSSFCell cell = ExcelUtil.createCell(wb, commentRow, 0, textHighLightStyle);
        cell.setCellValue(tips.toString());
        return cell;
    }

    /**
     * Values go down column offSet of the hidden sheet, starting at row 0. A list constraint then
     * points at that block, for example rows 1 to 4 for four values.
     */
    private static void fillDropDownList(List<String> inputValuesList, int offSet, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }
        for (int k = 0; k < inputValuesList.size(); k++) {
            ExcelUtil.getRow(dropdownSheet, k).createCell(offSet).setCellValue(inputValuesList.get(k));
        }
        // The formula references the hidden sheet by name, with absolute column and row bounds.
        String formatString = dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d";
        // 获取当前列英文简写
        String currColLabel = GenImportTplHeaderWriter.getColumnLabel(offSet + 1);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        int firstRow = 5;
        // 10000行
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, 10000, offSet, offSet);
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);

        // XSSF validations also show an error box, so values that are not in the list are
        // rejected.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    private static void setDropDownList(KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        // Item-class fields get no validation. Base-data fields use the values preloaded in parse,
        // and a null or empty list adds nothing.
        FieldHeaderWriterFormat format = (FieldHeaderWriterFormat)kv.extend[0];
        IDataEntityProperty field = format.getProp();
        if (field instanceof ItemClassProp) {
            return;
        }
        if (field instanceof BasedataProp) {
            fillDropDownList((List<String>)format.getDropdownValues(), kv.seq, sheet, dropdownSheet);
        } else if (field instanceof ComboProp) {
            setCombo(field, kv, sheet, dropdownSheet);
        } else if (field instanceof BooleanProp) {
            setBoolean(kv, sheet, dropdownSheet);
        }
    }

    /**
     * The list is built from the localized name of every combo item on the property. Multi-select
     * combos get no list validation, since parse gives them a comment instead.
     */
    private static void setCombo(IDataEntityProperty field, KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        ComboProp comboProp = (ComboProp)field;
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(comboItems.size());// 创建inputValuesList来存储转换后的值
        for (ValueMapItem comboItem : comboItems) {
            inputValuesList.add(comboItem.getName().getLocaleValue());// 将每个值转换为字符串并添加到inputValuesList
        }
        if (!(field instanceof MulComboProp)) {
            fillDropDownList(inputValuesList, kv.seq, sheet, dropdownSheet);
        }
    }

    /**
     * The same localized yes and no texts as in parse, so a typed value can match the list.
     */
    private static void setBoolean(KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(2);
        inputValuesList.add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCfgTplGenerator_17.resId(), "hrmp-hies-entry"));
        inputValuesList.add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCfgTplGenerator_18.resId(), "hrmp-hies-entry"));
        fillDropDownList(inputValuesList, kv.seq, sheet, dropdownSheet);
    }

    @ExcludeFromJacocoGeneratedReport
    private static Map<String, List<String>> getSheetBaseData(String entityName, F7BdWriteFormat f7BdWriteFormat, IDataEntityProperty prop, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg, String sheetBDFields) {
        // maxshownum is passed as 0, but checkCount is false, so the count is never compared. The
        // values are attached to f7BdWriteFormat, and the map returned stays empty.
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        String baseEntityId = f7BdWriteFormat.getBaseEntityId();
        Map<String, Object> result = getBaseDataFromDB(entityName, baseEntityId, prop, 0, mapParam, hasPermOrg, false,sheetBDFields);
        if (ObjectUtils.isEmpty(result)){
            return new HashMap<>();
        }
        String nameField = (String)result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String)result.get(BASEDATA_KEY_NUMBER_FIELD);
        String selectFields = (String)result.get(BASEDATA_KEY_SELECTFIELDS);
        // Selected fields other than the name and number fields become extra columns on the
        // code-table sheet.
        String[] selectFieldArray = selectFields.split(",");
        List<String> extSelectFields = Arrays.stream(selectFieldArray)
                .filter(item -> !item.equals(nameField) && !item.equals(numberField))
                .collect(Collectors.toList());
        boolean isExistExtCol = false;
        Map<String, IDataEntityProperty> allFields = new HashMap<>(0);
        HashMap<String, String> marksMap = new HashMap<>(0);
        Map<String, String> sortF7fields = new HashMap<>(0);
        if (!CollectionUtils.isEmpty(extSelectFields)) {
            isExistExtCol = true;
            // Extra-column titles come from the F7 sort field names when defined, and otherwise
            // from the field's display name in the base entity metadata.
            allFields = EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
            sortF7fields = MethodUtil.getSortF7fields(baseEntityId);
        }
        boolean isShowNumberAndName = (StringUtils.isNotEmpty(f7BdWriteFormat.getHeadNumberAndNameText()));
        DynamicObject[] dynamicObjects = (DynamicObject[])result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        boolean noDatas = kd.bos.dataentity.utils.ObjectUtils.isEmpty(dynamicObjects);
        int dynSize = noDatas ? 0 : dynamicObjects.length;
        List<String> numbers = new ArrayList<>(dynSize);
        List<String> names = new ArrayList<>(dynSize);
        List<String> numberAndNames = new ArrayList<>(dynSize);
        Map<String, String> fieldMappingName = new HashMap<>(extSelectFields.size());
        Map<String, IDataEntityProperty> fieldMappingProperty = new HashMap<>(extSelectFields.size());
        LinkedHashMap<String, List<Object>> extColMap = new LinkedHashMap<>(extSelectFields.size());
        // The value lists are attached to the format before they are filled, so they are filled in
        // place. With no data, the extra column titles still exist, and the sheet gets headers
        // only.
        f7BdWriteFormat.setNameValList(names);
        f7BdWriteFormat.setNumberValList(numbers);
        f7BdWriteFormat.setNumberAndNameValList(numberAndNames);
        f7BdWriteFormat.setExtColMap(extColMap);
        for (String extSelectField : extSelectFields) {
            IDataEntityProperty property = allFields.get(extSelectField);
            String fieldName = sortF7fields.get(extSelectField);
            if (StringUtils.isBlank(fieldName)) {
                fieldName = property.getDisplayName().getLocaleValue();
            }
            extColMap.put(fieldName, new ArrayList<>(dynSize));
            fieldMappingName.put(extSelectField, fieldName);
            fieldMappingProperty.put(extSelectField, property);
        }
        if (noDatas) {
            return new HashMap<>(0);
        }
        DataTypeHelper dataTypeHelper = new DataTypeHelper();
        // In combined mode, nulls are replaced by "" only in the "number##name" string. The number
        // and name lists may still hold nulls.
        if (isShowNumberAndName) {
            // 编码 编码##名称 名称
            for (DynamicObject item : dynamicObjects) {
                String numberValue = "";
                String nameValue = "";
                if (StringUtils.isNotEmpty(numberField)) {
                    numberValue = item.getString(numberField);
                }
                if (StringUtils.isNotEmpty(nameField)) {
                    nameValue = item.getString(nameField);
                }
                numbers.add(numberValue);
                names.add(nameValue);
                numberValue = numberValue == null ? "" : numberValue;
                nameValue = nameValue == null ? "" : nameValue;
                numberAndNames.add(numberValue.concat("##").concat(nameValue));
                if (isExistExtCol) {
                    for (String extSelectField : extSelectFields) {
                        // 字段值转换成导入可识别的格式
                        extColMap.get(fieldMappingName.get(extSelectField))
                                .add(dataTypeHelper.formatValidate(extSelectField, item.getString(extSelectField),
                                        fieldMappingProperty.get(extSelectField), marksMap));
                    }
                }
            }

        } else {
            for (DynamicObject item : dynamicObjects) {
                String numberValue = "";
                String nameValue = "";
                if (StringUtils.isNotEmpty(numberField)) {
                    numberValue = item.getString(numberField);
                }
                if (StringUtils.isNotEmpty(nameField)) {
                    nameValue = item.getString(nameField);
                }
                numbers.add(numberValue);
                names.add(nameValue);
                if (isExistExtCol) {
                    for (String extSelectField : extSelectFields) {
                        // 字段值转换成导入可识别的格式
                        extColMap.get(fieldMappingName.get(extSelectField))
                                .add(dataTypeHelper.formatValidate(extSelectField, item.getString(extSelectField),
                                        fieldMappingProperty.get(extSelectField), marksMap));
                    }
                }
            }
        }
        return map;
    }

    @ExcludeFromJacocoGeneratedReport
    public static void writeHeaderForBaseDataF7(SXSSFWorkbook wb, F7BdWriteFormat f7Format, ExportSheetStyle styles) {
        // The sheet name comes from the code-table resource pattern. It is then made legal and
        // de-duplicated against the workbook's existing sheets.
        String nameBaseData = f7Format.getSheetName();
        // 写编码表 格式为 名称码表
        nameBaseData = String.format(Locale.ROOT, ResManager.loadKDString("%s码表", HiesEntryRes.EntryExcelCfgTplGenerator_20.resId(), "hrmp-hies-entry"),
            nameBaseData);
        nameBaseData = HIESUtil.getLegalSheetName(nameBaseData, null);
        nameBaseData = MethodUtil.checkSheetRepeatName(nameBaseData, nameBaseData, 0, wb);
        SXSSFSheet sheetBD = wb.createSheet(nameBaseData);
        // A width of 10000 in POI's 1/256-character units is about 39 characters per column.
        sheetBD.setColumnWidth(0, 10000);
        sheetBD.setColumnWidth(1, 10000);
        SXSSFRow entityRow = ExcelUtil.getRow(sheetBD, 0);
        // A separate bold header style is cloned from the export title style, so the shared style
        // stays unchanged.
        CellStyle headStyle = wb.createCellStyle();
        headStyle.cloneStyleFrom(styles.getExportTitleStyle());
        Font font = wb.createFont();
        font.setBold(true);
        headStyle.setFont(font);
        String numberHeadTitle = f7Format.getHeadNumberText();
        if (StringUtils.isEmpty(numberHeadTitle)) {
            numberHeadTitle = ResManager.loadKDString("编码", HiesEntryRes.EntryExcelCfgTplGenerator_14.resId(), "hrmp-hies-entry");
        }
        String nameHeadTitle = f7Format.getHeadNameText();
        if (StringUtils.isEmpty(nameHeadTitle)) {
            nameHeadTitle = ResManager.loadKDString("名称", HiesEntryRes.EntryExcelCfgTplGenerator_15.resId(), "hrmp-hies-entry");
        }
        LinkedHashMap<String, List<Object>> extColMap = f7Format.getExtColMap();
        boolean isExistExtCol = MapUtils.isNotEmpty(extColMap);
        String numberAndNameHeadTitle = f7Format.getHeadNumberAndNameText();
        boolean isShowNumberAndName = StringUtils.isNotEmpty(numberAndNameHeadTitle);
        // In combined mode the columns are combined, number, name and then extras from column 3.
        // Otherwise they are number, name and then extras from column 2.
        if (isShowNumberAndName) {
            numberAndNameHeadTitle = numberHeadTitle.concat("##").concat(nameHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 0, headStyle).setCellValue(numberAndNameHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 1, headStyle).setCellValue(numberHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 2, headStyle).setCellValue(nameHeadTitle);
            sheetBD.setColumnWidth(2, 10000);
            if (isExistExtCol) {
                int currentCol = 3;
                for (String name : extColMap.keySet()) {
                    int columnNumber = currentCol++;
                    ExcelUtil.createCell(wb, entityRow, columnNumber, headStyle).setCellValue(name);
                    sheetBD.setColumnWidth(columnNumber, 10000);
                }
            }
        } else {
            ExcelUtil.createCell(wb, entityRow, 0, headStyle).setCellValue(numberHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 1, headStyle).setCellValue(nameHeadTitle);
            if (isExistExtCol) {
                int currentCol = 2;
                for (String name : extColMap.keySet()) {
                    int columnNumber = currentCol++;
                    ExcelUtil.createCell(wb, entityRow, columnNumber, headStyle).setCellValue(name);
                    sheetBD.setColumnWidth(columnNumber, 10000);
                }
            }
        }
        List<String> numberValList = f7Format.getNumberValList();
        // Without number values only the header row is written.
        if (ObjectUtils.isEmpty(numberValList)) {
            return;
        }
        List<String> nameValList = f7Format.getNameValList();
        CellStyle contentStyle = wb.createCellStyle();
        contentStyle.cloneStyleFrom(styles.getTextStyle());
        contentStyle.setBorderTop(BorderStyle.THIN);
        contentStyle.setBorderRight(BorderStyle.THIN);
        contentStyle.setBorderBottom(BorderStyle.THIN);
        contentStyle.setBorderLeft(BorderStyle.THIN);
        // floatMark counts the skipped rows so that later rows move up. If item 1 of three is
        // empty, item 0 lands on sheet row 1 and item 2 on sheet row 2.
        int floatMark = 0;
        // 直接写入编码表
        if (isShowNumberAndName) {
            List<String> numberAndNameValList = f7Format.getNumberAndNameValList();
            for (int i = 0; i < numberAndNameValList.size(); i++) {
                int sheetRowIndex = i - floatMark;
                String numberVal = numberValList.get(i);
                String nameVal = nameValList.get(i);
                // In combined mode a row is skipped when both the number and the name are empty,
                // extra values included.
                if (StringUtils.isEmpty(numberVal) && StringUtils.isEmpty(nameVal)) {
                    floatMark++;
                    continue;
                }
                SXSSFRow dataRow = ExcelUtil.getRow(sheetBD, sheetRowIndex + 1);
                ExcelUtil.createCell(wb, dataRow, 0, contentStyle).setCellValue(numberAndNameValList.get(i));
                ExcelUtil.createCell(wb, dataRow, 1, contentStyle).setCellValue(numberVal);
                ExcelUtil.createCell(wb, dataRow, 2, contentStyle).setCellValue(nameVal);
                if (isExistExtCol) {
                    int currentCol = 3;
                    for (List<Object> values : extColMap.values()) {
                        ExcelUtil.createCell(wb, dataRow, currentCol++, contentStyle).setCellValue((String)values.get(i));
                    }
                }
            }
        } else {
            // In plain mode a row stays when any of the number, name or extra values is non-blank.
            // The extra columns start at column 2 because the counter is incremented before each
            // use.
            for (int i = 0; i < numberValList.size(); i++) {
                int sheetRowIndex = i - floatMark;
                SXSSFRow dataRow = ExcelUtil.getRow(sheetBD, sheetRowIndex + 1);
                String numberVal = numberValList.get(i);
                String nameVal = nameValList.get(i);
                boolean isBlankRow = true;
                if (StringUtils.isNotBlank(numberVal) || StringUtils.isNotBlank(nameVal)) {
                    isBlankRow = false;
                    ExcelUtil.createCell(wb, dataRow, 0, contentStyle).setCellValue(numberVal);
                    ExcelUtil.createCell(wb, dataRow, 1, contentStyle).setCellValue(nameVal);
                }
                if (isExistExtCol) {
                    int currentCol = 1;
                    for (List<Object> values : extColMap.values()) {
                        currentCol++;
                        String value = (String)values.get(i);
                        if (!StringUtils.isNotBlank(value) && isBlankRow) {
                            continue;// 空
                        }
                        ExcelUtil.createCell(wb, dataRow, currentCol, contentStyle).setCellValue(value);
                        isBlankRow = false;
                    }
                }
                if (isBlankRow) {
                    floatMark++;
                }
            }
        }
    }

    /**
     * The entity description is a JSON object that maps field keys to serialized LocaleStrings.
     * Without one, null is returned and callers skip the lookup.
     */
    private static Map<String, String> getEntityDescription(DynamicObject fieldInfo) {
        Map<String, String> map = null;
        String entityDescription = fieldInfo.getString("EntityDescription");
        if (StringUtils.isNotEmpty(entityDescription)) {
            map = SerializationUtils.fromJsonString(entityDescription, Map.class);
        }
        return map;
    }

    /**
     * A matching entry sets the format's entity description, and a missing key is only logged. The
     * display name is always stored, and the description wins whenever it is non-empty.
     */
    private static String getfinalDisplayName(Map<String, String> entityDescriptionMap, String lastKey, IDataEntityProperty prop, String displayName, FieldHeaderWriterFormat format) {
        if (ObjectUtils.isNotEmpty(entityDescriptionMap)) {
            if (entityDescriptionMap.containsKey(lastKey)) {
                LocaleString lang = SerializationUtils.fromJsonString(entityDescriptionMap.get(lastKey), LocaleString.class);
                format.setEntityDescription(lang.getLocaleValue());
            } else {
                log.error("parse_entityDescription_exception.prop:{}", prop.getName());
            }

        }
        format.setDisplayName(displayName);
        return StringUtils.isEmpty(format.getEntityDescription()) ? format.getDisplayName() : format.getEntityDescription();
    }

}
