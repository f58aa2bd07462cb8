// Stand-in for the host platform: the error messages logged for one rejected bill (1-based Excel rows start..end).
package kd.hr.impt.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImportRowErrorLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int startIndex;
    private final int endIndex;
    private final List<String> errorMsgs = new ArrayList<>(2);

    public ImportRowErrorLog(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /** Adds a message once; the same text logged twice for a row is kept once. */
    public synchronized void addErrorMsg(String msg) {
        if (msg != null && !errorMsgs.contains(msg)) {
            errorMsgs.add(msg);
        }
    }

    public synchronized List<String> getErrorMsgs() {
        return new ArrayList<>(errorMsgs);
    }

    /** All messages of the row, one per line. */
    public String getErrorMsg() {
        return String.join("\n", getErrorMsgs());
    }
}
