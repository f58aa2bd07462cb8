/*
 * Carries the field captions as KeyValue pairs and the F7 base-data write formats for the
 * beforeCreateHeaderColumn hook. The engine hands this same object to every plugin in list order,
 * so a later plugin sees the lists as earlier ones left them. Both lists stay null until set.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "创建模板字段列前事件参数")
public class BeforeCreateHeaderColumnEventArgs extends EntryExportBaseEventArgs{

    private static final long serialVersionUID = -1122498328874442082L;

    private List<KeyValue> fieldCaptions;

    private List<F7BdWriteFormat> f7BdWriteFormats;

    public BeforeCreateHeaderColumnEventArgs(EntryExportContext context) {
        super(context);
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public void setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
    }


    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }
}
