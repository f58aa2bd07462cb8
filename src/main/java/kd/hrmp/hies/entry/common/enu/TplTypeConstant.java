package kd.hrmp.hies.entry.common.enu;

import kd.sdk.annotation.SdkPublic;

/**
 * 模板类型常量
 */
@SdkPublic(scriptName = "前导入模板类型")
public interface TplTypeConstant {
    /**
     * 当前模板
     */
    String CURRENT = "current";
    /**
     * 配置模板
     */
    String CONFIG = "config";
}
