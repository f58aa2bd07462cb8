/*
 * Shared key strings and a default starting row value for entry handling.
 */
package kd.hrmp.hies.entry.common;

public interface EntryConstant {

    String DEFAULT_BASEINFO_FORMAT = "defaultBaseinfoFormat";

    String START_ROWNUM = "startRowNum";

    // 起始行号为4
    int START_ROWNUM_EXPDEF = 4;

    String ENTRY_KEY = "entryKey";

}
