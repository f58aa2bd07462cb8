// Stand-in for the host platform: import log of row errors, keyed by sheet name and the bill's 1-based start row.
package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class ImportLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors =
            new ConcurrentHashMap<>();

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        String sheet = sheetName == null ? "" : sheetName;
        rowErrors.computeIfAbsent(sheet, key -> new ConcurrentHashMap<>())
                .computeIfAbsent(startIndex, key -> new ImportRowErrorLog(startIndex, endIndex))
                .addErrorMsg(msg);
    }
}
