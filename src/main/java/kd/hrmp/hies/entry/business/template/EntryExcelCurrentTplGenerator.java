/*
 * Builds an .xlsx workbook for one entry grid of a form, in one of two modes: an import template
 * with header rows only, or an export that also writes the grid's rows under the header. Both
 * public entry points run the same steps: load the entry's field properties, write the header rows
 * with merged fused-column titles, then fill a hidden companion sheet with dropdown values and
 * attach list validations to the main sheet. The dropdown values are combo names, yes/no, and base
 * data numbers and names. Base data lists are queried with permission and condition filters, and
 * user plugins may change the filters, selected fields and results before and after each query.
 * Before either entry point runs, the entry key, sheet style and export context must be set
 * through the setters, and the parameter map too when base data fields are present.
 */
package kd.hrmp.hies.entry.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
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
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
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
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * excel导入当前列表模板生成器
 */
public class EntryExcelCurrentTplGenerator extends ExcelWriter {
    private static final Log LOGGER = LogFactory.getLog(EntryExcelCurrentTplGenerator.class);

    /**
     * Form view used to look up the entry's field properties in initFields and handed to plugin
     * events when display sheets are built.
     */
    private IFormView parentView;
    /**
     * Main sheet named from the entry name. Header rows run from 0 down to rowCount, and data rows
     * start at startRowNum + 1.
     */
    private SXSSFSheet sheet;
    /**
     * Hidden helper sheet named after the main sheet plus "DDM". Each dropdown's values go down
     * the column whose index equals the target column in the main sheet, starting at row 0, so
     * every validation formula points at its own column.
     */
    private SXSSFSheet dropdownSheet;
    /**
     * Column tree of the header. Each KeyValue has the field key as key and the column index as
     * seq. Its value is either the title string or, for a fused column, a KeyValue whose value is
     * a List<KeyValue> of child columns. extend[0] holds the FieldHeaderWriterFormat read by
     * createFieldTitleRow.
     */
    private List<KeyValue> fieldCaptions;
    /**
     * Index of the last used data row. It starts at startRowNum and is raised before each exported
     * row, so the first data row is startRowNum + 1, which is also the first row that dropdown
     * validations cover.
     */
    private int rowNum = 0;
    /**
     * Deepest row index reached by title cells. createFieldTitleRow raises it, and genHeader uses
     * it as the bottom of vertical merges.
     */
    private int rowCount = 0;
    private String fileName;
    /**
     * 导出任务状态的缓存
     */
    private IHRAppCache cache;
    private EntryExportContext entryExportContext;
    private ExportSheetStyle exportSheetStyle;

    private String entryKey;
    private String entityId;
    private String entryName;
    private String appIdPkid;
    /**
     * Field key to property map filled by initFields. It is looked up with the caption key cut
     * before its first '.', and with the raw keys of displayBdSheets.
     */
    private Map<String, IDataEntityProperty> fields;
    private FieldControlRules fieldControlRules;
    private SensitiveArgs sensitiveArgs;
    /**
     * Only the keys "source", "extParam" and "userPlugins" are read, all when base data lists are
     * queried.
     */
    private Map<String, Object> mapParam;
    private HasPermOrgResult hasPermOrg;
    private DynamicObject sysparam;
    /**
     * Upper bound from the system parameter maxshownum. A base data field whose query returns more
     * records than this gets no dropdown.
     */
    private int maxShowNum;

    /**
     * Rejects forList == false with a KDBizException before any sheet exists. Otherwise it creates
     * the main sheet and then the DDM sheet on the inherited workbook and resolves the permission
     * app id. It reads maxshownum directly from getSysparam()'s result, so that call must return
     * an object.
     */
    public EntryExcelCurrentTplGenerator(String entryName, List<KeyValue> fieldCaptions, int startRowNum,
                                         boolean forList, String entityId, String fileName, IFormView parentView, String appId) {
        if (!forList) {
            throw new KDBizException(ResManager.loadKDString("单据体暂时不支持融合列导出。",
                HiesEntryRes.EntryExcelCurrentTplGenerator_0.resId(), "bos-export"));
        }
        String sheetName = HIESUtil.getLegalSheetName(entryName, null);
        this.parentView = parentView;
        this.sheet = wb.createSheet(sheetName);
        this.entryName = entryName;
        this.entityId = entityId;
        this.appIdPkid = DataValidateServiceHelper.getPermAppIdPkid(appId, entityId, true);
        this.dropdownSheet = wb.createSheet(sheetName + "DDM");
        this.fieldCaptions = fieldCaptions;
        this.rowNum = startRowNum;
        this.fileName = fileName;
        this.cache = HRAppCache.get("hies");
        this.sysparam = ExportEntryDataHelper.getSysparam();
        this.maxShowNum = sysparam.getInt("maxshownum");
        this.fieldControlRules = SensitiveFiledUtil.getFieldControlRulesByForm(this.appIdPkid, this.entityId);
        this.sensitiveArgs = new SensitiveArgs(this);
    }

    /**
     * description: 列备注(批注形式)
     *
     * @param sheet
     * @param cell
     * @param colSeq
     * @param rowSeq
     * @param tip
     * @return void
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq,
                                    String tip) {
        // A blank tip creates no comment, so columns without a comment add nothing to the sheet's
        // drawing.
        if (StringUtils.isBlank(tip)) {
            return;
        }
        // The anchor starts and ends on the same column and row with zero offsets, which ties the
        // comment to the title cell at (rowSeq, colSeq).
        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing
            .createCellComment(new XSSFClientAnchor(0, 0, 0, 0, colSeq, rowSeq, colSeq, rowSeq));
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);
        // The comment's VML shape is found by row and column, and its first text box gets
        // mso-fit-shape-to-text. Excel then sizes the popup to fit the tip text instead of using a
        // fixed box. The lookup relies on the shape created along with the comment above.
        XSSFVMLDrawing vmlDrawing = ((OoxmlSheetExtensions) sheet).getVMLDrawing(false);
        CTShape commentShape = vmlDrawing.findCommentShape(rowSeq, colSeq);
        CTTextbox textBox = commentShape.getTextboxArray()[0];
        textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");
    }

    public SXSSFWorkbook getWb() {
        return wb;
    }

    public HasPermOrgResult getHasPermOrg() {
        return hasPermOrg;
    }

    public void setHasPermOrg(HasPermOrgResult hasPermOrg) {
        this.hasPermOrg = hasPermOrg;
    }

    public Map<String, Object> getMapParam() {
        return mapParam;
    }

    public void setMapParam(Map<String, Object> mapParam) {
        this.mapParam = mapParam;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public SXSSFSheet getSheet() {
        return sheet;
    }

    public ExportSheetStyle getExportSheetStyle() {
        return exportSheetStyle;
    }

    public void setExportSheetStyle(ExportSheetStyle exportSheetStyle) {
        this.exportSheetStyle = exportSheetStyle;
    }

    /**
     * The held export context supplies the task id, the save context from getRc(), the default
     * base data format, F7 format settings and display sheet names.
     */
    public EntryExportContext getEntryExpStarter() {
        return entryExportContext;
    }

    public void setEntryExpStarter(EntryExportContext entryExportContext) {
        this.entryExportContext = entryExportContext;
    }

    /**
     * 导出数据
     *
     * @param entryKey
     * @param customParams
     * @param view
     * @return 导出结果（总行数、文件地址）
     * @throws Exception
     */
    public Map<String, Object> genExportExcel(String entryKey, Map<String, Object> customParams, IFormView view)
        throws Exception {
        // Any Throwable, Errors included, disposes the streaming workbook's temporary data before
        // being rethrown. On success nothing here disposes it.
        try {
            return generateExportExcelFile(entryKey, customParams, view);
        } catch (Throwable e) {
            wb.dispose();
            throw e;
        }
    }

    /**
     * description: 根据单据体标识生成导出数据的excel文件
     *
     * @param entryKey
     * @param customParams
     * @param view
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private Map<String, Object> generateExportExcelFile(String entryKey, Map<String, Object> customParams, IFormView view)
        throws Exception {
        // initFields reads this.entryKey, set by setEntryKey, not the entryKey parameter. The
        // parameter only feeds header row 1 and the grid and model lookups, so both must name the
        // same entry.
        initFields();
        genHeader(entryKey, customParams, null, view);
        // 处理列表基础资料默认display格式。
        setDropdownSheet(entryExportContext.getDefaultBaseinfoformat(), entryExportContext.getF7formatCfg(), view,
            "current");
        int startIndex = 0;
        // 2.查询所有分录行数据;
        int total = view.getModel().getEntryRowCount(entryKey);
        int row = 0;
        EntryGrid grid = view.getControl(entryKey);
        // When rows are selected and their count does not exceed the entry row count, only those
        // rows are exported, in selection order. Otherwise the model's getEntryEntity is asked
        // for all total rows, which is the path taken when nothing is selected.
        if (grid.getEntryState().getSelectedRows().length > 0) {
            row = grid.getEntryState().getSelectedRows().length;
        }
        DynamicObject[] entryEntity = null;
        // The selected indices index into the grid's entry data array. For example, with total 8
        // and selection {5, 1, 6}, the rows at positions 5, 1 and 6 are collected in that order.
        if (row > 0 && row <= total) {
            DynamicObject[] data = grid.getEntryData().getDataEntitys();
            int[] sel = grid.getEntryState().getSelectedRows();
            List<DynamicObject> lst = Lists.newArrayListWithExpectedSize(sel.length);
            for (int idx : sel) {
                lst.add(data[idx]);
            }
            entryEntity = lst.toArray(new DynamicObject[0]);
        } else {
            entryEntity = view.getModel().getEntryEntity(entryKey, startIndex, total);
        }
        // 导出进度
        Map<String, Object> statusMap = new HashMap<>(2);
        List<Map<String, Object>> rows = new ArrayList<>(entryEntity.length);
        // The count of rows chosen for export, reported as "total" in the result even when the
        // stop flag ends the loop early.
        int totalCount = entryEntity.length;
        for (int idx = 0; idx < entryEntity.length; idx++) {
            // rowNum is raised before the stop check, so each collected row lands one row below
            // the previous one. A stop leaves rowNum one past the last collected row.
            rowNum++;
            DynamicObject obj = entryEntity[idx];
            Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(fields.size());
            rowMap.put("obj", obj);
            rowMap.put("rowNum", rowNum);
            // 获取status
            String taskCachePath = MethodUtil.getTaskCachePath(this.entryExportContext.getTaskId(),
            ImportCacheKeyType.EXPORT, "status");
            // status为【stop】则跳出循环
            String status = this.cache.get(taskCachePath, String.class);
            if (HRStringUtils.equals("stop", status)) {
                break;
            }
            // Progress is published every 20 rows with integer division. With 45 rows it reports 0
            // at idx 0, 44 at idx 20 and 88 at idx 40. This loop never writes 100.
            if (idx % 20 == 0) {
                int progress = idx * 100 / totalCount;
                statusMap.put("progress", progress);
                taskCachePath = MethodUtil.getTaskCachePath(this.entryExportContext.getTaskId(),
                ImportCacheKeyType.EXPORT, "processing");
                this.cache.put(taskCachePath, statusMap);
            }
            // 获取生成行数据
            DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
            Map<String, Object> cellsMap = Maps.newHashMapWithExpectedSize(fields.size());
            /** 获取列数据 **/
            for (int i = 0; i < fieldCaptions.size(); i++) {
                KeyValue colInfo = fieldCaptions.get(i);
                if (colInfo.value instanceof KeyValue) {
                    /** 标题为融合列标题的数据 **/
                    List<KeyValue> level2KeyValue = (List<KeyValue>)((KeyValue)colInfo.value).value;
                    for (KeyValue level2Kv : level2KeyValue) {
                        Object value = level2Kv.value;
                        if (value instanceof KeyValue) {
                            /** 标题为融合列标题的数据 **/
                            List<KeyValue> level3KeyValue = (List<KeyValue>)((KeyValue)value).value;
                            for (KeyValue level3Kv : level3KeyValue) {
                                Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj,
                                    level3Kv.key, level3Kv.seq, properties, exportSheetStyle, fieldControlRules,
                                    sensitiveArgs, entityId, entryExportContext);
                                cellsMap.put(level3Kv.key, convertData);
                            }
                        } else {
                            Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, level2Kv.key,
                                level2Kv.seq, properties, exportSheetStyle, fieldControlRules, sensitiveArgs, entityId,
                                entryExportContext);
                            cellsMap.put(level2Kv.key, convertData);
                        }
                    }
                } else {
                    Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, colInfo.key, colInfo.seq,
                        properties, exportSheetStyle, fieldControlRules, sensitiveArgs, entityId, entryExportContext);
                    cellsMap.put(colInfo.key, convertData);
                }
            }
            rowMap.put("cells", cellsMap);
            rows.add(rowMap);
        }
        // All rows stay in memory until now, so the BEFORE_WRITE_DATA plugin can edit the row list
        // and each row's cells before any data cell is created.
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(entryExportContext);
        args.setRows(rows);
        UserEntryExportPluginEngine.fireUserPluginEvent(entryExportContext, EntryEventConstant.BEFORE_WRITE_DATA, args);
        // Rows are written from the possibly modified list. Each row's position comes from its own
        // "rowNum" entry and each cell's column from its "seq", so the map's iteration order does
        // not affect where cells land.
        rows.forEach(rowData -> {
            Integer rowNum = (Integer)rowData.get("rowNum");
            SXSSFRow erow = ExcelWriter.getRow(sheet, rowNum);
            Map<String, Object> rowCells = (Map<String, Object>)rowData.get("cells");
            rowCells.values().forEach(cellMap -> {
                writeDataCell(erow, (Map<String, Object>)cellMap);
            });
        });

        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // 2、导出隐藏数据sheet
        wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
        // The sheet's dimension is reached through the underlying XSSF workbook by sheet name,
        // because the streaming sheet does not expose its CTWorksheet.
        CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        // 用户手动设置了需要在excel中展示名称的基础资料字段
        Set<String> displayBdSheets = getEntryExpStarter().getDisplayBdSheets();
        // Display sheets for user-chosen base data fields are added after the data rows, as extra
        // sheets on the same workbook.
        processDisplayBdSheets(displayBdSheets);
        // Sets the used range from A1 to the column label for the count of leaf columns and the
        // physical row count. With 6 leaf columns and 40 physical rows, the range ends at row 40
        // of the sixth column's label.
        ctSheet.getDimension().setRef("A1:"
            + ExcelTemplateGenerate.getColumnLabel(EntryExcelGenerateHelper.statisticsColumnCount(fieldCaptions))
            + sheet.getPhysicalNumberOfRows());
        // The saved file's address and the row total form the two-entry result.
        String url = saveExcelFile(this.fileName, entryExportContext.getRc());
        result.put("total", totalCount);
        result.put("url", url);
        return result;
    }

    /**
     * description: 生成导入模板头部(分录)
     *
     * @param entryKey
     * @param customParams
     * @param plugin
     * @param parentView
     * @return java.lang.String
     */
    public String generateEntryImportExcelTemplate(String entryKey, Map<String, Object> customParams,
                                                   IFormView parentView, IExportEntryPlugin plugin, String defaultBaseinfoformat,
                                                   Set<String> displayBdSheets, Map<String, String> f7formatCfg) throws IOException {
        // Runs the same header and dropdown steps as the export path but writes no data rows.
        // rowNum therefore stays at startRowNum, and validations start at the row just below it.
        initFields();
        genHeader(entryKey, customParams, plugin, parentView);
        // 设置下拉数据sheet
        setDropdownSheet(defaultBaseinfoformat, f7formatCfg, parentView, "current");
        // 2、设置隐藏数据sheet
        wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);
        CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        // Here the display sheet names come from the argument, not from the export context.
        processDisplayBdSheets(displayBdSheets);
        ctSheet.getDimension().setRef("A1:"
            + ExcelTemplateGenerate.getColumnLabel(EntryExcelGenerateHelper.statisticsColumnCount(fieldCaptions))
            + sheet.getPhysicalNumberOfRows());
        return saveExcelFile(this.fileName, entryExportContext.getRc());
    }

    /**
     * 处理用户手动设置了需要在excel中展示名称的基础资料字段
     *
     * @param displayBdSheets
     * @return void
     */
    private void processDisplayBdSheets(Set<String> displayBdSheets) {
        // A null or empty set adds no extra sheets.
        if (ObjectUtils.isEmpty(displayBdSheets)) {
            return;
        }
        for (String fieldStr : displayBdSheets) {
            // A key absent from fields yields null, which fails the BasedataProp check and is
            // skipped.
            IDataEntityProperty property = this.fields.get(fieldStr);
            if (!(property instanceof BasedataProp) || (property instanceof ItemClassProp)) {
                continue;
            }
            BasedataProp baseProp = (BasedataProp)property;
            F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
            // The sheet takes the field's localized display name. The field key, base entity id
            // and the number and name header texts go into the same format object for the header
            // writer.
            f7BdWriteFormat.setSheetName(baseProp.getDisplayName().getLocaleValue());
            f7BdWriteFormat.setNumber(baseProp.getName());
            f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
            // 获取编码、名称的表头文本
            Map<String, String> propText = MethodUtil.getBdNumberNameText(baseProp);
            f7BdWriteFormat.setHeadNameText(propText.get("name"));
            f7BdWriteFormat.setHeadNumberText(propText.get("number"));
            // Fills the format's number and name value lists from the base data query before the
            // sheet is written.
            buildBaseDataForSheet(baseProp.getBaseEntityId(), baseProp, mapParam, hasPermOrg, f7BdWriteFormat,
                    this.parentView,"current");
            // 按基础资料组名生成相应sheet的表头。
            GenImportTplHeaderWriter.writeHeaderForBaseDataF7(this.wb, "", f7BdWriteFormat, exportSheetStyle);
        }
    }

    /**
     * Collects every permitted record of the base entity into parallel number and name lists for a
     * display sheet. Unlike setBaseDataDropdown, it has no 10,000 cutoff and no maxShowNum limit.
     * Above 10,000 matches it reads up to 100,000 rows through QueryServiceHelper.
     */
    private void buildBaseDataForSheet(String baseEntityId, IDataEntityProperty prop, Map<String, Object> mapParam,
                                                      HasPermOrgResult hasPermOrg, F7BdWriteFormat f7BdWriteFormat, IFormView view, String tplType) {
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
        // source decides which plugin engine and argument classes are used. Anything other than
        // the OprType.EXPORT value, compared case-insensitively, goes to the import classes, and a
        // null source does too.
        String source = (String) mapParam.get("source");
        String extParam = (String) mapParam.get("extParam");
        // 名称、编码。
        String nameField = null;
        boolean isHrPersonField = false;
        String numberField;
        // Fields that implement IQueryProp take their name and number field names from the HR
        // person main properties instead of the base data main properties.
        if (prop instanceof IQueryProp) {
            isHrPersonField = true;
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            nameField = (String)hrPersonMainProp.get("name");
            numberField = (String)hrPersonMainProp.get("number");
        } else {
            nameField = (String)bdMainProp.get("name");
            numberField = (String)bdMainProp.get("number");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
        // The select set holds whichever of the name and number fields exist. An empty set leads
        // to no query and an empty result.
        Set<String> fields = new HashSet<>(16);
        if (StringUtils.isNotEmpty(nameField)) {
            fields.add(nameField);
        }
        if (StringUtils.isNotEmpty(numberField)) {
            fields.add(numberField);
        }
        List<QFilter> qFilterList = new ArrayList<>(3);
        // The constant 1 = 1 filter keeps the filter array non-empty when neither the permission
        // filter nor the condition filter applies.
        qFilterList.add(new QFilter("1", "=", 1));//保证一个默认qfilter存在
        // The permission filter depends on hasPermOrg, so setHasPermOrg is expected before display
        // sheets are built.
        QFilter f7BdAuthQFilter = DataValidateServiceHelper.getF7BdQFilter(this.entityId, this.appIdPkid, prop, hasPermOrg, bdMainProp);
        if (!ObjectUtils.isEmpty(f7BdAuthQFilter)) {
            qFilterList.add(f7BdAuthQFilter);
        }
        QFilter f7BdCondQFilter = MethodUtil.getF7BdCondQFilter(this.entityId, prop);
        if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {
            qFilterList.add(f7BdCondQFilter);
        }
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        // 查询基础资料之前business可以进行过滤条件以及要查询的字段进行干涉
        // 二开适配扩展参数「基础资料名称，字段标识」
        List userPlugins = (List) mapParam.get("userPlugins");
        EntryBaseBeforeQueryRefBdEventArgs args;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            args = new BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            args.setBaseDataName(baseEntityId);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            args.setSource("sheetList");
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
        } else {
            args = new kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            args.setBaseDataName(baseEntityId);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            args.setSource("sheetList");
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
        }
        // The plugin may replace the filters, and a null keeps the built ones. The select fields
        // and the order-by text are also read back from the arguments, so a plugin can add columns
        // or set sorting.
        if (args.getFilters() != null) {
            qFilters = args.getFilters();
        }
        String selectFields = String.join(",", args.getSelectFields());
        MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + baseEntityId + "_filter");
        LOGGER.info("buildBaseDataForSheet.selectFields:{} ", selectFields);
        // The record count under the final filters chooses the query path below.
        int count = helper.count(baseEntityId, qFilters);
        DynamicObject[] dynamicObjects;
        if (StringUtils.isNotEmpty(selectFields)) {
            // 查询排序设置
            String orderBys = args.getOrderbys();
            // Order keys containing '.' are dropped on the large path. For example,
            // "number,createorg.number" becomes "number". The remaining keys are collected into a
            // set, so the order among several of them is not kept.
            if (count > 10_000) {
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    Set<String> clearMultLevelOrderBys = Arrays.stream(orderBys.split(",")).filter(item -> !item.contains(".")).collect(Collectors.toSet());
                    orderBys = String.join(",", clearMultLevelOrderBys);
                    args.setOrderbys(orderBys);
                }
                DynamicObjectCollection collection = QueryServiceHelper.query(helper.getEntityName(), selectFields, qFilters, orderBys, 100000);
                dynamicObjects = collection.toArray(new DynamicObject[0]);
            } else {
                // On the small path, a dotted order key goes through helper.query, and other order
                // settings use the original-collection query.
                if(StringUtils.isNotBlank(orderBys) && orderBys.contains(".")){
                    dynamicObjects = helper.query(selectFields, qFilters, orderBys);
                } else {
                    DynamicObjectCollection collection = helper.queryOriginalCollection(selectFields, qFilters, orderBys);
                    dynamicObjects = collection.toArray(new DynamicObject[0]);
                }
            }
        } else {
            dynamicObjects = new DynamicObjectCollection().toArray(new DynamicObject[0]);
        }
        LOGGER.info("buildBaseDataForSheet.baseEntityId:{} count:{}", baseEntityId, dynamicObjects.length);

        EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setDatas(dynamicObjects);
            afterArgs.setSource("sheetList");
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        } else {
            afterArgs = new kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setDatas(dynamicObjects);
            afterArgs.setSource("sheetList");
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        }
        // The after-query plugin may replace the records, and a null result is turned into an
        // empty array so the loop below always runs safely.
        if (afterArgs != null) {
            dynamicObjects = afterArgs.getDatas();
        }
        if (dynamicObjects == null) {
            dynamicObjects = new DynamicObject[0];
        }
        // 直接根据编码和名称生成基础资料list sheet了。
        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);
        // The two lists stay index-aligned. A missing number or name field leaves "" in that slot.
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
        }
        f7BdWriteFormat.setNumberValList(numbers);
        f7BdWriteFormat.setNameValList(names);
    }
    /**
     * description:生成表头
     *
     * @param entryKey
     * @param customParams
     * @param plugin
     * @param formView
     * @return void
     */
    private void genHeader(String entryKey, Map<String, Object> customParams, IExportEntryPlugin plugin,
                          IFormView formView) {
        /**设置列默认宽度**/
        EntryExcelGenerateHelper.setDefaultColumnStyle(this.sheet, fieldCaptions, entityId, this.exportSheetStyle);
        // Rows 0 to 2 hold the form caption, the entry caption and the mandatory-field tip. Field
        // keys go in row 3 and titles start at row 4.
        SXSSFRow entityRow = ExcelWriter.getRow(sheet, 0);
        SXSSFRow entryRow = ExcelUtil.getRow(sheet, 1);
        SXSSFRow commentRow = ExcelUtil.getRow(sheet, 2);
        // 1.创建第一行
        // 第1列：单据名称 # 标签 编码
        ExportEntryDataHelper.creatHeaderCell(customParams.get("ListName") + " # " + customParams.get("formId"),
            this.exportSheetStyle.getTplCodeRowTextStyle(), sheet, entityRow, 0);
        // The second cell of row 0 holds the localized import mode label.
        ExportEntryDataHelper.creatHeaderCell(
            ResManager.loadKDString("新增并更新", HiesEntryRes.EntryExcelCurrentTplGenerator_1.resId(),
                "hrmp-hies-entry"),
            this.exportSheetStyle.getTplCodeRowTextStyle(), sheet, entityRow, 1);
        // 第2列：新增#更新
        // 第2行：页签 编码
        String rowName = this.entryName + "#" + entryKey;
        // Row 1 holds "entryName#entryKey" with a fresh default cell style.
        ExportEntryDataHelper.creatHeaderCell(rowName, wb.createCellStyle(), sheet, entryRow, 0);
        // 第3行：必录提示
        String tip = ResManager.loadKDString("带星号（*）的字段为必录字段。", HiesEntryRes.EntryExcelCurrentTplGenerator_2.resId(),
            "hrmp-hies-entry");
        ExportEntryDataHelper.creatHeaderCell(tip + "\n", this.exportSheetStyle.getTextHighLightStyle(), sheet, commentRow, 0);
        // 5.创建行数据、(其中包含 字段名、字段Title)
        // 第4行：字段名
        createFieldNamesRow(fieldCaptions, 3);
        // 第5行：字段title生成。
        Map<Integer, Integer> titleRowMergedRegionInfo = Maps.newHashMapWithExpectedSize(fieldCaptions.size());
        // Titles start at row 4. Children of a fused column are written one row lower per nesting
        // level, and rowCount records the deepest row used.
        createFieldTitleRow(fieldCaptions, 4, titleRowMergedRegionInfo);
        // Each leaf column is merged from its own title row down to rowCount. For example, with a
        // fused column whose children sit in row 5, rowCount is 5 and a plain column titled in row
        // 4 is merged over rows 4 to 5.
        for (Map.Entry<Integer, Integer> entry : titleRowMergedRegionInfo.entrySet()) {
            int rowIndex = entry.getValue();
            int col = entry.getKey();
            // 合并
            if ((rowCount - rowIndex) > 0) {
                addMergedRegion(rowIndex, rowCount, col, col);
            }
        }
    }

    /**
     * 设置下拉数据sheet
     */
    private void setDropdownSheet(String defaultBaseinfoformat, Map<String, String> f7formatCfg, IFormView view, String tplType) {
        // Keys of base data fields already given a dropdown, so each base field is queried once.
        Set<String> bdSet = Sets.newHashSetWithExpectedSize(fields.size());
        for (KeyValue kv : fieldCaptions) {
            // Any caption key containing "_id" gets no dropdown.
            if (kv.key.contains("_id")) {
                continue;
            }
            // Only one level of children is examined here. Each direct child of a fused column is
            // passed to setField as it is.
            if (kv.value instanceof KeyValue) {
                //标题为融合列标题的数据
                List<KeyValue> values = (List<KeyValue>)((KeyValue)kv.value).value;
                for (KeyValue kvk : values) {
                    setField(fields, kvk, bdSet, defaultBaseinfoformat, f7formatCfg, view, tplType);
                }
            } else {
                setField(fields, kv, bdSet, defaultBaseinfoformat, f7formatCfg, view, tplType);
            }
        }
    }

    /**
     * Matches a caption to its property by the key part before the first '.', so "org.number"
     * looks up "org". ItemClassProp is tested first, so such a field never reaches the base data,
     * combo or boolean branches.
     */
    private void setField(Map<String, IDataEntityProperty> fields, KeyValue kv, Set<String> bdSet,
                          String defaultBaseinfoformat, Map<String, String> f7formatCfg, IFormView view, String tplType) {
        String key = kv.key;
        if (key.contains(".")) {
            key = key.substring(0, key.indexOf('.'));
        }
        IDataEntityProperty field = fields.get(key);
        if (field instanceof ItemClassProp) {
            return;
        } else if (field instanceof BasedataProp) {
            // A second caption of the same base field, such as "org.name" after "org.number", is
            // skipped because the key is already in bdSet.
            if (!bdSet.add(key)) {
                return;
            }
            // 自定义的基础资料字段的下拉数据单独设置
            String baseinfoformat = f7formatCfg.getOrDefault(key, defaultBaseinfoformat);
            setBaseDataDropdown(field, kv, baseinfoformat, view, tplType);
        } else if (field instanceof ComboProp) {
            setCombo(field, kv);
        } else if (field instanceof BooleanProp) {
            setBoolean(kv);
        }
    }

    /**
     * Boolean columns get a two-item list with the localized yes and no texts at the caption's
     * column.
     */
    private void setBoolean(KeyValue kv) {
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(2);
        inputValuesList.add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCurrentTplGenerator_3.resId(), "hrmp-hies-entry"));
        inputValuesList.add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCurrentTplGenerator_4.resId(), "hrmp-hies-entry"));
        createDropDownSheet(inputValuesList, kv.seq);
    }

    /**
     * Queries the permitted records of the base entity and writes them as a dropdown for the
     * caption's column or columns. It returns the lists keyed by format or field name. Nothing is
     * written when neither field exists, when more than 10,000 records match, or when the final
     * result exceeds maxShowNum.
     */
    private Map<String, List<String>> setBaseDataDropdown(IDataEntityProperty prop, KeyValue kv, String baseinfoformat,
                                                          IFormView view, String tplType) {

        Map<String, List<String>> ret = Maps.newHashMapWithExpectedSize(3);
        BasedataProp bd = ((BasedataProp)prop);
        String baseEntityId = bd.getBaseEntityId();
        String source = (String) mapParam.get("source");
        String extParam = (String) mapParam.get("extParam");
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
        // 名称、编码。
        String nameField;
        String numberField;
        if (prop instanceof IQueryProp) {
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            nameField = (String)hrPersonMainProp.get("name");
            numberField = (String)hrPersonMainProp.get("number");
        } else {
            nameField = (String)bdMainProp.get("name");
            numberField = (String)bdMainProp.get("number");
        }
        // 特殊情况：如果基础资料没有编码和名称字段，无法设置下来列表，直接返回。
        if (StringUtils.isEmpty(numberField) && StringUtils.isEmpty(nameField)) {
            // Without a number or a name field there is nothing to list, so no query runs.
            return Maps.newHashMapWithExpectedSize(0);
        }
        Set<String> fields = new HashSet<>(16);
        if (StringUtils.isNotEmpty(numberField)) {
            fields.add(numberField);
        }
        if (StringUtils.isNotEmpty(nameField)) {
            fields.add(nameField);
        }
        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("1", "=", 1));//保证一个默认qfilter存在
        QFilter f7BdAuthQFilter = DataValidateServiceHelper.getF7BdQFilter(this.entityId, this.appIdPkid, prop, hasPermOrg, bdMainProp);
        if (!ObjectUtils.isEmpty(f7BdAuthQFilter)) {
            qFilterList.add(f7BdAuthQFilter);
        }
        QFilter f7BdCondQFilter = MethodUtil.getF7BdCondQFilter(this.entityId, prop);
        if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {
            qFilterList.add(f7BdCondQFilter);
        }
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);

        // 查询基础资料之前business可以进行过滤条件以及要查询的字段进行干涉
        // 二开适配扩展参数「基础资料名称，字段标识」
        List userPlugins = (List) mapParam.get("userPlugins");
        EntryBaseBeforeQueryRefBdEventArgs args;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            args = new BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            args.setBaseDataName(baseEntityId);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            args.setSource("dropdownList");
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
        } else {
            args = new kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            args.setBaseDataName(baseEntityId);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            args.setSource("dropdownList");
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
        }
        if (args.getFilters() != null) {
            qFilters = args.getFilters();
        }
        String selectFields = String.join(",", args.getSelectFields());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
        MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + baseEntityId + "_filter");
        LOGGER.info("setBaseDataDropdown.selectFields:{}", selectFields);
        int count = helper.count(baseEntityId, qFilters);
        // 导入模板数据范围不应该超过10000行
        if (count > 10_000) {
            return ret;
        }
        DynamicObject[] dynamicObjects;
        if (StringUtils.isNotEmpty(selectFields)) {
            // 查询排序设置
            String orderBys = args.getOrderbys();
            if (count > 10_000) {
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    Set<String> clearMultLevelOrderBys = Arrays.stream(orderBys.split(",")).filter(item -> !item.contains(".")).collect(Collectors.toSet());
                    orderBys = String.join(",", clearMultLevelOrderBys);
                    args.setOrderbys(orderBys);
                }
                DynamicObjectCollection collection = QueryServiceHelper.query(helper.getEntityName(), selectFields, qFilters, orderBys, 100000);
                dynamicObjects = collection.toArray(new DynamicObject[0]);
            } else {
                if(StringUtils.isNotBlank(orderBys) && orderBys.contains(".")){
                    dynamicObjects = helper.query(selectFields, qFilters, orderBys);
                } else {
                    DynamicObjectCollection collection = helper.queryOriginalCollection(selectFields, qFilters, orderBys);
                    dynamicObjects = collection.toArray(new DynamicObject[0]);
                }
            }
        } else {
            dynamicObjects = new DynamicObjectCollection().toArray(new DynamicObject[0]);
        }

        LOGGER.info("setBaseDataDropdown.entityId:{} count:{}", baseEntityId, dynamicObjects.length);

        EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setDatas(dynamicObjects);
            afterArgs.setSource("dropdownList");
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        } else {
            afterArgs = new kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setDatas(dynamicObjects);
            afterArgs.setSource("dropdownList");
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        }
        if(ObjectUtils.isEmpty(afterArgs)) {
            LOGGER.error("tmpltype is null, mapParam:{}", this.mapParam);
            return ret;
        }
        // The records are taken from the event arguments, and the arguments' reference is then
        // cleared.
        if (afterArgs != null) {
            dynamicObjects = afterArgs.getDatas();
            afterArgs.setDatas(null);
        }
        if (dynamicObjects == null) {
            dynamicObjects = new DynamicObject[0];
        }
        // 直接根据编码和名称生成基础资料下拉了
        if (dynamicObjects.length > this.maxShowNum) {
            return ret;
        }
        List<String> numbers = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        List<String> names = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        List<String> number_names = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            // The "number_name" format puts number and name into one entry joined by "##", for
            // example "001##Sales". Other formats keep separate number and name lists.
            if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                number_names.add(dy.getString(numberField) + "##" + dy.getString(nameField));
            } else {
                if (StringUtils.isNotEmpty(numberField)) {
                    numbers.add(dy.getString(numberField));
                }
                if (StringUtils.isNotEmpty(nameField)) {
                    names.add(dy.getString(nameField));
                }
            }
        }
        dynamicObjects = null;
        // Any format value other than number_name, number or name leaves ret empty and writes no
        // dropdown.
        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
            ret.put("number_name", number_names);
        } else if ("number".equalsIgnoreCase(baseinfoformat)) {
            if (StringUtils.isNotEmpty(numberField)) {
                ret.put(numberField, numbers);
            }
            if (StringUtils.isNotEmpty(nameField)) {
                ret.put(nameField, names);
            }
        } else if ("name".equalsIgnoreCase(baseinfoformat)) {
            ret.put(nameField, names);
        }

        // With the "number" format and both fields present, numbers go to the caption's column and
        // names to the next one. For example, seq 3 puts numbers in column 3 and names in column 4
        // of both sheets. The lists placed in ret are the same objects that createDropDownSheet
        // empties.
        int index = kv.seq;
        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
            createDropDownSheet(number_names, index);
        } else if ("number".equalsIgnoreCase(baseinfoformat)) {
            if (StringUtils.isNotEmpty(numberField)) {
                createDropDownSheet(numbers, index);
                index++;
            }
            if (StringUtils.isNotEmpty(nameField)) {
                createDropDownSheet(names, index);
            }
        } else if ("name".equalsIgnoreCase(baseinfoformat)) {
            createDropDownSheet(names, index);
        }
        return ret;
    }

    /**
     * Writes the values down one DDM column and adds a list validation on the same column of the
     * main sheet. The range runs from the first data row through row 10000 (zero-based).
     */
    private void createDropDownSheet(List<String> inputValuesList, int offSet) {
        // An empty list adds no validation, so a base field with no records or a combo with no
        // items gets no dropdown.
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }
        Iterator<String> iterator = inputValuesList.iterator();
        int size = inputValuesList.size();
        int index = 0;
        while (iterator.hasNext()) {
            String next = iterator.next();
            ExcelUtil.getRow(this.dropdownSheet, index).createCell(offSet).setCellValue(next);
            // Each value is removed after it is written, so the caller's list is empty afterwards.
            iterator.remove();
            index++;
        }
        // The formula points at rows 1 to size of the DDM column. For example, 5 values at offSet
        // 2 give a range from row 1 to row 5 in the column whose one-based label is for column 3.
        String formatString = dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d";
        String currColLabel = GenImportTplHeaderWriter.getColumnLabel(offSet + 1);
        DataValidationHelper helper = this.sheet.getDataValidationHelper();
        // Validation starts just below the last row used at this moment, which matches the first
        // data row the export writes.
        int firstRow = this.rowNum + 1;
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, 10000, offSet, offSet);
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, size);
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // In the XSSF case, the error box is also switched on, so typed values outside the list
        // are rejected.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }

        this.sheet.addValidationData(dataValidation);
    }

    /**
     * Combo columns list the localized names of the combo items.
     */
    private void setCombo(IDataEntityProperty field, KeyValue kv) {
        ComboProp comboProp = (ComboProp)field;
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(comboItems.size());
        for (ValueMapItem comboItem : comboItems) {
            inputValuesList.add(comboItem.getName().getLocaleValue());
        }
        // Multi-select combos get no dropdown.
        if (!(field instanceof MulComboProp)) {
            createDropDownSheet(inputValuesList, kv.seq);
        }
    }

    /**
     * Loads every field of the entry named by this.entryKey into the map used for all property
     * lookups.
     */
    private void initFields() {
        fields = ExportEntryDataHelper.getEntryAllField(this.parentView, entryKey);
    }

    /**
     * 写单元值
     *
     * @param row
     * @param rowMap
     * @return void
     */
    private void writeDataCell(SXSSFRow row, Map<String, Object> rowMap) {
        // The cell map comes from convertData: "val" is the text, "seq" the column, "style" the
        // cell style, and "isNumber" equals "Y" for numeric columns.
        String val = (String)rowMap.get("val");
        SXSSFCell cell = EntryExcelGenerateHelper.createCell(row, (Integer)rowMap.get("seq"),
            (CellStyle)rowMap.get("style"));
        // 如果是数字格式按数字格式写入
        if (StringUtils.isNotBlank(val) && "Y".equals(rowMap.get("isNumber"))) {
            try {
                cell.setCellValue(new BigDecimal(val).doubleValue());
                return;
            } catch (Exception ex) {
                LOGGER.warn("tran BigDecimal fail", ex);
            }
        }
        cell.setCellValue(val);
    }

    /**
     * 生成字段名行
     *
     * @param captionList
     * @param rowIndex
     * @return org.apache.poi.xssf.streaming.SXSSFRow
     */
    private SXSSFRow createFieldNamesRow(List<KeyValue> captionList, int rowIndex) {
        // Every leaf key goes into the same row at its own seq. Fused columns only recurse, so
        // their own keys never appear in this row.
        SXSSFRow row = ExcelWriter.getRow(sheet, rowIndex);
        for (int i = 0; i < captionList.size(); i++) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.value instanceof KeyValue) {
                List<KeyValue> values = (List<KeyValue>)((KeyValue)colInfo.value).value;
                createFieldNamesRow(values, rowIndex);
            } else {
                String key = colInfo.key;
                ExportEntryDataHelper.creatHeaderCell(key, this.exportSheetStyle.getTextStyle(), sheet, row, colInfo.seq);
            }
        }
        return row;
    }

    /**
     * 生成字段标题行,当前字段列表排列:
     *
     * <pre>
     * 批量转换列 -&gt; 批量转换列  -&gt; -&gt;     字段A
     * 批量转换列 -&gt; 字段B
     * 字段C -&gt;     字段D -&gt;     字段E
     * 字段C -&gt; 字段F
     * </pre>
     *
     * @param captions
     * @param rowIndex
     * @param titleRowMergedRegionInfo
     * @return int[] 占用的行数、列数
     */
    private int[] createFieldTitleRow(List<KeyValue> captions, int rowIndex,
                                      Map<Integer, Integer> titleRowMergedRegionInfo) {
        // Holds {rows used, columns used}. It starts at one row, and columns are counted from the
        // leaves below.
        int[] tempColInfo = new int[] {1, 0};
        SXSSFRow row = ExcelWriter.getRow(sheet, rowIndex);
        for (int i = 0; i < captions.size(); i++) {
            KeyValue colInfo = captions.get(i);
            // Every caption, fused or leaf, must carry a FieldHeaderWriterFormat in extend[0].
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat)colInfo.extend[0];
            // 当前节点数据及为子节点
            if (!(colInfo.value instanceof KeyValue)) {
                // 由于列的排列有序性保证了同一父节点的子节点的行集合是相同的,可以直接用父表记录其表头行
                titleRowMergedRegionInfo.put(colInfo.seq, rowIndex);
                // The mandatory-field title style is used only when the field is mandatory and the
                // sheet style keeps the default title row style.
                SXSSFCell cell = ExportEntryDataHelper.creatHeaderCell((String)colInfo.value,
                    format.isMustInput() && this.exportSheetStyle.isTitleRowDefaultStyle()
                        ? this.exportSheetStyle.getTitleMustInputStyle() : this.exportSheetStyle.getGlobalHeadCellStyle(),
                    sheet, row, colInfo.seq);
                bindCellTip(this.sheet, cell, colInfo.seq, rowIndex, format.getComment());
                tempColInfo[1]++;
            } else {
                // 递归子节点,用于获取子节点的占用行/列数,融合列占用的列数为其子节点之和(最小为1),其占用的行数为其子节点中最大值
                ExportEntryDataHelper.creatHeaderCell(((KeyValue)colInfo.value).key,
                    format.isMustInput() && this.exportSheetStyle.isTitleRowDefaultStyle()
                        ? this.exportSheetStyle.getTitleMustInputStyle() : this.exportSheetStyle.getGlobalHeadCellStyle(),
                    sheet, row, colInfo.seq);
                int col = colInfo.seq;
                // A fused column's children are titled one row lower. For example, a fused column
                // at seq 2 with three leaf children returns {1, 3}. Its title is then merged over
                // columns 2 to 4, and this level's row count becomes 2.
                int[] subTempColInfo = createFieldTitleRow((List<KeyValue>)((KeyValue)colInfo.value).value, rowIndex + 1,
                    titleRowMergedRegionInfo);
                // 子节点所累积占用的行数+1
                if (tempColInfo[0] < subTempColInfo[0] + 1) {
                    tempColInfo[0] = subTempColInfo[0] + 1;
                }
                // 累计子节点占用的列数
                tempColInfo[1] += subTempColInfo[1];
                // 存在融合列，则列的起点为融合列的起点， 结束点为其子节点融合列双亲对应列的结束点
                if (subTempColInfo[1] > 1) {
                    // Only a fused column spanning more than one leaf column is merged across. The
                    // Math.max guard keeps the last column from falling before the first.
                    addMergedRegion(rowIndex, rowIndex, col, col + Math.max(0, subTempColInfo[1] - 1));
                }
            }
        }

        // rowCount keeps the deepest title row seen across all recursion levels.
        if (this.rowCount < rowIndex) {
            this.rowCount = rowIndex;
        }
        return tempColInfo;
    }

    /**
     * Merges the range, centers the style of its top-left cell and copies that cell's text and
     * style into the cell at (lastRow, firstCol). The top-left cell must already exist and hold a
     * string.
     */
    private void addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        this.sheet.addMergedRegion(cellRange);
        Cell cell = this.sheet.getRow(firstRow).getCell(firstCol);
        CellStyle cellstyle = cell.getCellStyle();
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellstyle.setAlignment(HorizontalAlignment.CENTER);
        // 同步行的样式
        int colStart = cellRange.getFirstColumn();
        // For a vertical merge, the bottom cell of the range repeats the title text and style. For
        // a single-row merge, the same cell is recreated with the same content.
        Row titleRow = CellUtil.getRow(firstRow, sheet);
        Cell cellUp = titleRow.getCell(colStart);
        String val = cellUp.getStringCellValue();
        CellStyle cellStyle = cellUp.getCellStyle();
        Row row = CellUtil.getRow(lastRow, sheet);
        cell = row.createCell(firstCol);
        cell.setCellValue(val);
        cell.setCellStyle(cellStyle);
    }

}
