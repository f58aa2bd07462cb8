/*
 * Helpers for entry Excel export. One picks the display format of a base-data field, and the other
 * builds the download file name. Both branch on the template type: a configured template
 * ("config") supplies per-field settings or the template name, and any other type uses the
 * context's per-field map or the entity and sheet names.
 */
package kd.hrmp.hies.entry.common.util;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.enu.TplTypeConstant;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.commons.lang3.StringUtils;

public class EntryExportUtil {

  /**
   * In config mode the field's "imptattr" is used, and a blank value becomes "number", so the
   * context default is not consulted. The looked-up row is read directly, so the key must exist in
   * the template field config.
   */
  public static String getF7ExptBaseDataFormat(EntryExportContext exportContext, String key) {
    String baseDataFormat = exportContext.getDefaultBaseinfoformat();
    if(exportContext.getTplType().equals(TplTypeConstant.CONFIG)){
      DynamicObject fieldDy = exportContext.getTplFieldConfig().get(key);
      baseDataFormat = StringUtils.isBlank(fieldDy.getString("imptattr")) ? "number" :
              fieldDy.getString("imptattr");
    }else{
      // A per-field override from f7formatCfg is used if present, otherwise the context default
      // ("number_name" unless changed).
      baseDataFormat = exportContext.getF7formatCfg().getOrDefault(key,exportContext.getDefaultBaseinfoformat());
    }
    return baseDataFormat;
  }


  /**
   * 获得导出模板文件名
   */
  public static String getExptFileName(String tplType,String sheetName,String entityName,String tplName,String tplpkid,boolean isTpldown) {
    String downLoadFileName = "";
    // A localized prefix is placed before the name only when a data template is being downloaded.
    if (isTpldown){
      downLoadFileName =
              ResManager.loadKDString("数据模板_",
                      HiesEntryRes.EntryExcelCfgTplGenerator_2.resId(), "hrmp-hies-entry",
                      new Object[] {});
    }
    if (tplType.equals(TplTypeConstant.CONFIG)) {
      LocalDate now = LocalDate.now();
      // A blank name is filled from the template record loaded by tplpkid.
      if (StringUtils.isEmpty(tplName)) {
        DynamicObject templateData = EntryTemplateConfService.load(tplpkid);
        tplName = templateData.getString("name");
      }
      // For example, tplName "Staff" on 5 March gives "Staff_0305", after any prefix.
      downLoadFileName += tplName.concat("_")
              .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()));
      // Characters matching SpecCharPattern are stripped from the whole name, prefix included.
      // Only the config branch strips them.
      downLoadFileName=HIESConstant.SpecCharPattern.matcher(downLoadFileName).replaceAll("");
    } else {
      downLoadFileName +=
              entityName + "_" + sheetName;
    }
    return downLoadFileName;
  }
}
