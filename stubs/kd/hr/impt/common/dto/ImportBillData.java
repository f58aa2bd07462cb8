// Stand-in for the host platform: one parsed bill of an import sheet (its JSON data, sheet and 1-based Excel row range).
package kd.hr.impt.common.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mainEntityId;
    private JSONObject data;
    private String sheetName;
    private int billIndex;
    private int startIndex;
    private int endIndex;
    private String opType;

    public ImportBillData() {
    }

    public ImportBillData(String mainEntityId, JSONObject data, String sheetName, int billIndex, int startIndex,
            int endIndex, String opType) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.sheetName = sheetName;
        this.billIndex = billIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.opType = opType;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    @Override
    public String toString() {
        return "ImportBillData{sheet=" + sheetName + ", rows=" + startIndex + "-" + endIndex + ", data=" + data + "}";
    }
}
