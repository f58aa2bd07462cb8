/*
 * Carries two format lists to the event fired before the import template's field columns are
 * created. The object is built from raw values, with parentView in the form-view position.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.form.IFormView;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 创建模板字段列前事件参数
 */
@SdkPublic(scriptName = "创建模板字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = -1067078639900239058L;

    /**
     * @Description 可以设置格式数据<br/>
     * key:格式化范围(对应数据库字段)<br/>
     * value:格式名称
     */
    private List<KeyValue> headerWriterFormats;

    /**
     * @Description 在创建导入模板的过程中, 对基础资料的一些格式化配置, don't edit
     */
    private List<F7BdWriteFormat> f7BdWriteFormats;

    /**
     * Both lists start null, so a plugin that wants to add formats has to pass in its own list
     * through the setter.
     */
    public BeforeCreateHeaderColumnEventArgs(String extParams, String entityId, String entryKey, IFormView parentView, String tplType) {
        super(extParams, entityId, entryKey, parentView, tplType);
    }

    public List<KeyValue> getHeaderWriterFormats() {
        return headerWriterFormats;
    }

    public void setHeaderWriterFormats(List<KeyValue> headerWriterFormats) {
        this.headerWriterFormats = headerWriterFormats;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}
