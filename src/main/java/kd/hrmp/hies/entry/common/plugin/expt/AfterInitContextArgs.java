/*
 * Carries the download file name, the base-data sheets to display and the F7 export configuration
 * as editable fields on top of the export base args, for a plugin's afterInitContext hook.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.Map;
import java.util.Set;

import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * The engine copies fileName, displayBdSheets and f7formatCfg in before the plugin runs, then
 * writes them back to the context.
 */
@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends EntryExportBaseEventArgs{

    private static final long serialVersionUID = -672650961715806499L;
    //下载文件名称
    private String fileName;

    //需要展示的基础资料sheet
    private Set<String> displayBdSheets;

    /**
     * F7字段导出配置
     */
    private Map<String,String> f7formatCfg;

    /**
     * Only the base fields are set here; the three fields of this class stay null until they are
     * assigned.
     */
    public AfterInitContextArgs(EntryExportContext context) {
        super(context);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Set<String> getDisplayBdSheets() {
        return displayBdSheets;
    }

    public void setDisplayBdSheets(Set<String> displayBdSheets) {
        this.displayBdSheets = displayBdSheets;
    }

    /**
     * Returns the map as stored. A replacement map passed to setF7formatCfg is what the engine
     * reads back afterwards.
     */
    public Map<String, String> getF7formatCfg() {
        return f7formatCfg;
    }

    public void setF7formatCfg(Map<String, String> f7formatCfg) {
        this.f7formatCfg = f7formatCfg;
    }
}
