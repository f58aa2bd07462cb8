/*
 * Import-side helpers. They request a stop and read task messages through the "hies" app cache,
 * under paths built from the task id. They also collect, recursively, the keys of base-data,
 * multi-select base-data and bill-reference fields. Finally, they choose each field's base-data
 * format by the same rules as export, except that an unconfigured field falls back to "number".
 */
package kd.hrmp.hies.entry.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.common.enu.TplTypeConstant;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

import org.apache.commons.lang3.StringUtils;

public class EntryImportUtil {

    private static Log LOGGER = LogFactory.getLog(EntryImportUtil.class);

    /**
     * Writes "stop" under the task's import "status" cache path. The method only records the
     * request; it does not wait or end anything itself.
     */
    public static void triggerTerminate(String taskId) {
        LOGGER.info("EntryImportUtil_triggerTerminate() taskId:{},thread name:{}", taskId, Thread
            .currentThread().getName());
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "status"), "stop");
    }

    /**
     * type selects the leaf of the task's import cache path, and the stored value is read back as
     * a Map.
     */
    public static Map<String, Object> readImportTaskMsg(String taskId, String type) {
        IHRAppCache cache = HRAppCache.get("hies");
        return (Map<String, Object>)cache.get(
            MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, type), Map.class);
    }

    /**
     * 递归收集基础资料、多选基础资料和单据引用字段标识，包括子分录中的字段
     */
    public static void getAllBDFieldKeys(Collection<IDataEntityProperty> properties,
        Set<String> allKeys, Set<String> allMulKeys,Set<String> allRefBillFieldKeys) {
        // The first matching branch wins, so each property lands in at most one set. An entry
        // property adds no key of its own; instead its row properties are walked recursively, so
        // fields in nested sub-entries are included. The caller supplies the sets, and repeated
        // names collapse.
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                allKeys.add(property.getName());
            } else if (property instanceof MulBasedataProp) {
                allMulKeys.add(property.getName());
            }else if (property instanceof RefBillProp) {
                allRefBillFieldKeys.add(property.getName());
            } else if (property instanceof EntryProp) {
                DataEntityPropertyCollection entryProperties =
                    ((EntryProp)property).getDynamicCollectionItemPropertyType().getProperties();
                getAllBDFieldKeys(entryProperties, allKeys, allMulKeys, allRefBillFieldKeys);
            }
        }
    }

    public static String getF7ImptBaseDataFormat(EntryImportContext importContext, String key) {
        String baseDataFormat = importContext.getDefaultBaseinfoformat();
        if(importContext.getTplType().equals(TplTypeConstant.CONFIG)){
            DynamicObject fieldDy = importContext.getTplFieldConfig().get(key);
            // A key with no template field row yields "number" instead of failing, which differs
            // from the export version.
            if(fieldDy==null){
                return "number";
            }else{
                baseDataFormat = StringUtils.isBlank(fieldDy.getString("imptattr")) ? "number" :
                        fieldDy.getString("imptattr");
            }
        }else{
            // Outside config mode this uses a per-field override from f7formatCfg, else the
            // context default.
            baseDataFormat = importContext.getF7formatCfg().getOrDefault(key,importContext.getDefaultBaseinfoformat());
        }
        return baseDataFormat;
    }

}
