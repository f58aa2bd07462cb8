package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.List;
import java.util.Map;

import kd.hrmp.hies.entry.core.init.EntryExportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * Carries the rows built for the sheet just before they are written. Each row is a map with
 * "rowNum" (Integer, the sheet row to write) and "cells" (Map of column key to a cell map with
 * "val", "style" and "seq"). Plugins get the generator's own list, so their changes are what is
 * written.
 */
@SdkPublic(scriptName = "数据写入前事件参数")
public class BeforeWriteDataEventArgs extends EntryExportBaseEventArgs {

    private static final long serialVersionUID = -3180625474380592417L;

    /**
     * 待写入的行数据
     */
    private List<Map<String, Object>> rows;

    public BeforeWriteDataEventArgs(EntryExportContext context) {
        super(context);
    }

    /**
     * This is the generator's own list, not a copy, so changes to its rows or cell maps are what
     * gets written.
     */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /**
     * Null until the generator sets it, so a plugin sees rows only after this call.
     */
    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
