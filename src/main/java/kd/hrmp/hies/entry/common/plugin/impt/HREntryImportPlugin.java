package kd.hrmp.hies.entry.common.plugin.impt;

import kd.sdk.annotation.SdkPlugin;

/**
 * HR分录导入插件接口
 *
 */
@SdkPlugin(
        name = "HR分录导入插件接口"
)
public interface HREntryImportPlugin {

	/**
	 * 加载所有的用户插件后触发
	 * @param args
	 */
	default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args) {

	}

	/**
	 * 上传文件后触发
	 * @param args
	 */
	default void afterUploadFile(AfterUploadFileEventArgs args) {

	}

	/**
	 * 模板下载列表前触发
	 * @param args
	 */
	default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {

	}

	/**
	 * 创建模板前触发
	 * @param args
	 */
	default void beforeCreateTemplate(BeforeCreateTemplateEventArgs args) {

	}

	/**
	 * 创建表头列前触发
	 * @param args
	 */
	default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {

	}
	/**
	 * 模板校验前触发
	 * @param args
	 */
	default void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {

	}

	/**
	 * 模板校验后触发
	 * @param args
	 */
	default void afterTemplateValidate(AfterTemplateValidateEventArgs args) {

	}

	/**
	 * 初始化导入上下文后触发
	 * @param args
	 */
	default void afterInitContext(AfterInitContextArgs args) {

	}

	/**
	 * 解析单据Excel数据后触发
	 * @param args
	 */
	default void afterParseBillData(AfterParseBillDataEventArgs args) {

	}

	/**
	 * 数据校验前触发
	 * @param args
	 */
	default void beforeValidate(BeforeValidateEventArgs args) {

	}

	/**
	 * 初始化校验器前触发
	 * @param args
	 */
	default void beforeInitValidator(BeforeInitValidatorEventArgs args) {

	}

	/**
	 * 查询F7基础资料前触发
	 * @param args
	 */
	default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {

	}

	/**
	 * 查询F7基础资料后触发
	 * @param args
	 */
	default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {

	}

	/**
	 * F7匹配后触发
	 * @param args
	 */
	default void afterF7Matched(AfterF7MatchedEventArgs args) {

	}

	/**
	 * 数据校验后触发
	 * @param args
	 */
	default void afterValidate(AfterValidateEventArgs args) {

	}

	/**
	 * 回填数据前触发
	 * @param args
	 */
	default void beforeBackFillData(BeforeBackFillDataEventArgs args) {

	}

	/**
	 * 回填数据后触发
	 * @param args
	 */
	default void afterBackFillData(AfterBackFillDataEventArgs args) {

	}
}
