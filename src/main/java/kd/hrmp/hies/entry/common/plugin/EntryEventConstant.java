/*
 * Defines the string keys that name plugin events. UserEntryExportPluginEngine registers handlers
 * under AFTER_LOAD_USER_PLUGIN, AFTER_INIT_CONTEXT, BEFORE_CREATE_HEADER_COLUMN and
 * BEFORE_WRITE_DATA. The other keys here have no entry in its map, and keys are matched as exact
 * strings.
 */
package kd.hrmp.hies.entry.common.plugin;

public interface EntryEventConstant {
    //载入自定义导入Or导出插件后
    String AFTER_LOAD_USER_PLUGIN = "afterLoadUserPlugin";

    //上传文件后
    String AFTER_UPLOAD_FILE = "afterUploadFile";

    String BEFORE_SHOW_TEMPLATE_SELECT_LIST = "beforeShowTemplateSelectList";

    //解析完单据数据后
    String AFTER_PARSE_BILL_DATA = "afterParseBillData";

    //前校验
    String BEFORE_VALIDATE = "beforeValidate";
    //初始化校验器前
    String BEFORE_INIT_VALIDATOR = "beforeInitValidator";
    //后校验
    String AFTER_VALIDATE = "afterValidate";

    //初始化上下文信息后
    String AFTER_INIT_CONTEXT = "afterInitContext";
    //模板校验前
    String BEFORE_TEMPLATE_VALIDATE = "beforeTemplateValidate";
    //模板校验后
    String AFTER_TEMPLATE_VALIDATE = "afterTemplateValidate";
    //创建模板前
    String BEFORE_CREATE_TEMPLATE = "beforeCreateTemplate";
    //创建表体标题前
    String BEFORE_CREATE_HEADER_COLUMN = "beforeCreateHeaderColumn";
    //写入数据前事件
    String BEFORE_WRITE_DATA = "beforeWriteData";


    //数据回填前事件
    String BEFORE_BACK_FILL_DATA = "beforeBackFillData";

    //数据回填后事件
    String AFTER_BACK_FILL_DATA = "afterBackFillData";
}
