/*
 * Checks an uploaded entry-import spreadsheet before import and reports what it found. The file is
 * downloaded and streamed through a SAX sheet handler that passes on only the first rows of each
 * sheet, reads the template number from row 0, looks up a configured template by that number, adds
 * up the sheets' declared row counts and keeps the early rows. Import plugins are then loaded and
 * may adjust F7 format settings and ignored fields in beforeTemplateValidate.
 * EntryTemplateValidator checks the kept rows, and plugins may rewrite its message afterwards. The
 * returned map carries the data row total, the recognised sheet names, the message and, for a
 * configured template, its id.
 */
package kd.hrmp.hies.entry.core.validate.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.parse.ExcelImportSheetHandler;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.core.parse.EntryExcelReader;
import kd.hrmp.hies.entry.core.validate.EntryTemplateValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntryTemplateUtils {

    /**
     * 校验模板
     *
     * @param params 参数
     * @return map
     * @throws Exception
     */
    public static Map<String, Object> checkTemplate(Map<String, Object> params) throws Exception {
        String formId = (String) params.get("formId");
        String entryKey = (String) params.get("entryKey");
        String pageId = (String) params.get("pageId");
        String oPlugin = (String) params.get("importPlugin");
        String extParam = (String) params.get("extParam");
        String serverPath = (String) params.get("serverPath");
        String defautBaseinfoformat = (String) params.get("defautBaseinfoformat");
        String localPath = ImportFileUtil.downloadFile(serverPath);
        IFormView iFormView = MethodUtil.initFormView(pageId);

        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        // One-element arrays let the anonymous handler write these results, because locals it
        // captures must be effectively final.
        final int[] totalRow = {0};
        final String[] templateNumber = {""};
        final DynamicObject[] tplDys = {null};
        File file = new File(localPath);
        // Sheets recognised as the template: one whose row-0 number matches exactly one configured
        // template, or equals formId. Only the first entry reaches the validator.
        List<String> effectSheetList = new ArrayList<>(1);
        Map<Integer, Collection<String>> templateValidaterParams = new HashMap<>();
        // startRowNum must be present in params, since unboxing a missing value throws
        // NullPointerException.
        int startRowNum = (Integer) params.get("startRowNum");
        try {
            // startRowNum is reassigned after parsing, so the handler captures this fixed copy.
            final int finalStartRowNum = startRowNum;
            new EntryExcelReader(null).read(file, new ExcelImportSheetHandler() {
                // Rows passed on per sheet: 15 when the start row is 5, shifted with it; for
                // example startRowNum 7 gives 17, so rows 0 to 16 are read.
                private final int parseCount = 15 + (finalStartRowNum - 5);
                private final Pattern upperCasePattern = Pattern.compile("[A-Z]");

                protected boolean isSkipEmptyRow() {
                    return false;
                }

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                    int curRowNum = getRowHolder().getRowNum();
                    if (curRowNum < parseCount) {
                        super.startElement(uri, localName, name, attributes);
                        // The dimension element holds the sheet's used range; for ref "A1:D17" the
                        // part after the colon is "D17", letters are stripped to leave 17, and
                        // that is added to the running total. A ref with no colon adds nothing.
                        if ("dimension".equals(name)) {
                            String refdata = attributes.getValue("ref");
                            if (!refdata.contains(":")) {
                                return;
                            }
                            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();// 去掉列字母取出行号,如D17中的17
                            int sheetCountRow = Integer.parseInt(upperCasePattern.matcher(rowCountStr).replaceAll(""));
                            totalRow[0] += sheetCountRow;
                        }
                    } else if (!effectSheetList.isEmpty()) {
                        // Code "999" aborts parsing once the row limit is reached on the template's
                        // sheet. It is swallowed below, while any other code is rethrown. A sheet
                        // before it (a description sheet) only skips its remaining rows.
                        throw new KDBizException(new ErrorCode("999", ""));//中断解析
                    }
                }

                // Row 0 holds the template number. The configured lookup runs on each sheet until
                // a template is found; more than one match raises code 998, which the outer catch
                // rethrows.
                public void handleRow(SheetHandler.ParsedRow row) {
                    if (row.getRowNum() == 0) {
                        templateNumber[0] = HIESUtil.getSplitValue(row.getData());
                        if (tplDys[0] == null) {
                            DynamicObject[] byNumber = EntryTemplateConfService.getTplByNumber(templateNumber[0]);
                            if (byNumber != null && byNumber.length > 1) {
                                throw new KDBizException(new ErrorCode("998", String.format(Locale.ROOT, ResManager.loadKDString("上传文件中模板编码“%1$s”在系统中不唯一无法导入,请检查模板配置。", HiesEntryRes.EntryTemplateUtils_0.resId(), "hrmp-hies-entry"), templateNumber[0])));
                            }
                            if (byNumber != null && byNumber.length == 1) {
                                tplDys[0] = byNumber[0];
                                effectSheetList.add(getCurrentSheetName());
                            }
                            if (formId.equals(templateNumber[0])) {
                                effectSheetList.add(getCurrentSheetName());
                            }
                        }
                    }
                    // The map is keyed by row number alone, so a later sheet's row replaces an
                    // earlier sheet's row with the same number.
                    if (row.getRowNum() < parseCount) {
                        //把前parseCount行解析到的数据放入到校验的数据里面
                        templateValidaterParams.put(row.getRowNum(), row.getData().values());
                    }
                }

                @Override
                public void endElement(String uri, String localName, String name) throws SAXException {
                    // Mirrors startElement: elements past the row limit are not passed to the
                    // parent handler.
                    if (getRowHolder().getRowNum() < parseCount) {
                        super.endElement(uri, localName, name);
                    }
                }

                @Override
                public void endDocument() {
                    if (tplDys[0] != null) {
                        setInterrupt(true);
                    } else {
                        setInterrupt(false);
                    }
                }
            });
        } catch (KDBizException kdBizException) {
            // Any other code, 998 included, reaches the caller wrapped in a plain Exception.
            if (!kdBizException.getErrorCode().getCode().equals("999")) {//code为999时为中断标识
                throw new Exception(kdBizException);
            }
        }
        String tplPlugins = null;
        if (tplDys[0] != null) {
            map.put("tplpkid", tplDys[0].getString("id"));
            tplPlugins = tplDys[0].getString("plugin");
            // A configured template fixes the data start row at 5 in place of the passed value,
            // for both the total and the validator.
            startRowNum = 5;
        }
        // For example one sheet with ref "A1:D17" and start row 5 gives 12. With several sheets
        // the sum covers every sheet whose dimension element was read.
        int total = totalRow[0] - startRowNum;
        map.put("totalrow", total);
        map.put("effectSheetNames", JSONObject.toJSONString(effectSheetList));
        String tplType = null;
        if (tplDys[0] != null) {
            tplType = "config";
        } else {
            tplType = "current";
        }
        // tplType is "config" when a configured template was found and "current" otherwise; that
        // template's own plugins are passed only in the first case.
        List<HREntryImportPlugin> hrImportPlugin = UserEntryImportPluginUtil.getHREntryImportPlugin(oPlugin, tplPlugins, extParam, null, formId, entryKey, null, null, tplType);
        //模板校验前事件，插件可设置F7格式化配置及忽略校验的字段
        BeforeTemplateValidateEventArgs args = new BeforeTemplateValidateEventArgs(extParam, null, formId, entryKey, iFormView, iFormView.getModel(), tplType);
        // The event starts with an empty, non-null F7 format map, and whatever it holds afterwards
        // goes to the validator.
        args.setF7formatCfg(Maps.newHashMapWithExpectedSize(6));
        HREntryImpPluginEngine.fireImptPluginEvent(hrImportPlugin, "beforeTemplateValidate", args);
        Collection<String> entryFields = new LinkedList<>();
        // Uses the first recognised sheet name, or "" when none was found; entryFields is handed
        // to validate and then to the after-event.
        String msg = new EntryTemplateValidator(effectSheetList.size() == 0 ? "" : effectSheetList.get(0), formId, entryKey, startRowNum, defautBaseinfoformat,
                args.getF7formatCfg(), iFormView).validate(templateValidaterParams, args.getIgnoreValidateField(), entryFields, tplDys[0]);
        //校验完触发后事件，用户可对合并后的单元格字段名做处理后返回
        msg = EntryTemplateValidator.fireAfterTemplateValidateEvent(entryFields, msg, extParam, hrImportPlugin, formId, entryKey, iFormView, tplType);
        // tplpkid is set only for a configured template, while totalrow, effectSheetNames and msg
        // are set on every normal return.
        map.put("msg", msg);
        return map;
    }
}
