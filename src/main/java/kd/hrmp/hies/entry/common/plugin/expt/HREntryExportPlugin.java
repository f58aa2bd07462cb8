/*
 * Declares the hooks an export plugin can implement. Each hook has an empty default body, so an
 * implementer overrides only the events it needs and the other calls have no effect.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR分录导出插件接口")
public interface HREntryExportPlugin {

    //系统加载用户插件后
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args){}
    //初始化完上下文后
    default void afterInitContext(AfterInitContextArgs args){}
    //创建表体标题列前
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args){}
    //F7查询前
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args){}
    //基础资料查询后
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args){}
    //数据写入前
    default void beforeWriteData(BeforeWriteDataEventArgs args){}
}
