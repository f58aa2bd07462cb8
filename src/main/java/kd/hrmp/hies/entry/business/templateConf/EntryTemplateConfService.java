/*
 * Reads entry template records of hies_entry_tpl through HRBaseServiceHelper by primary key, by
 * number, or as the enabled import templates of one entity and entry type. It also extracts, from
 * a loaded template, the field rows that take part in import. The lookups are independent static
 * calls with no shared state.
 */
package kd.hrmp.hies.entry.business.templateConf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EntryTemplateConfService {

    public static DynamicObject load(Object pkid) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_entry_tpl");
        return helper.loadSingle(pkid);
    }


    /**
     * 根据模板编码获取模板
     */
    public static DynamicObject[] getTplByNumber(String number) {
        // Number is matched by equality, but every matching template is returned as an array, so
        // picking among several matches is left to the caller.
        return new HRBaseServiceHelper("hies_entry_tpl")
                .loadDynamicObjectArray(new QFilter[]{
                        new QFilter("number", "=", number)
                });
    }

    /**
     * 根据实体和引入类型查询已启用的模板
     */
    public static DynamicObject[] getEnabledTplByEntryKey(String entityId, String entryKey) {
        // The entity id is matched, not a template code. Only enabled import
        // templates of the given entry type are returned.
        return new HRBaseServiceHelper("hies_entry_tpl")
                .loadDynamicObjectArray(new QFilter[]{
                        new QFilter("entity.id", "=", entityId),
                        new QFilter("enable", "=", "1"),
                        new QFilter("entrytype", "=", entryKey),
                        new QFilter("tmpltype", "=", "IMPT")
                });
    }


    /**
     * 获取模板中需要引入或设有默认值的字段配置
     */
    public static Map<String, DynamicObject> getTplFieldConfig(DynamicObject tpl) {
        // 定义模板映射关系
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        //1、定义模板字段树
        Map<String, DynamicObject> fieldSet = new LinkedHashMap<>();
        // Keys are fieldnumber values in tree entry order. A repeated fieldnumber keeps its first
        // position, but the later row replaces the value.
        for (DynamicObject row : templateEntry) {
            // 取出字段名字
            String attr = row.getString("fieldnumber");
            long pid = row.getLong("pid");
            // Rows whose pid is 0 are skipped. For the rest, the condition reduces to: the field
            // is imported, or it is not imported but has a non-blank defvalprop.
            if (pid != 0 && (row.getBoolean("isimport") || (!row.getBoolean("isimport") && StringUtils.isNotBlank(row.getString("defvalprop"))))) {
                fieldSet.put(attr, row);
            }
        }
        return fieldSet;
    }
}
