// Stand-in for the host platform: what goes into the code-table sheet of one base data field (titles and value columns).
package kd.hr.hies.business.export;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

public class F7BdWriteFormat implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sheetName;
    private String number;
    private String baseEntityId;
    private int seq;
    private String headNameText;
    private String headNumberText;
    private String headNumberAndNameText;
    private List<String> numberValList;
    private List<String> nameValList;
    private List<String> numberAndNameValList;
    private LinkedHashMap<String, List<Object>> extColMap;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /** Key of the base data field. */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getHeadNameText() {
        return headNameText;
    }

    public void setHeadNameText(String headNameText) {
        this.headNameText = headNameText;
    }

    public String getHeadNumberText() {
        return headNumberText;
    }

    public void setHeadNumberText(String headNumberText) {
        this.headNumberText = headNumberText;
    }

    public String getHeadNumberAndNameText() {
        return headNumberAndNameText;
    }

    public void setHeadNumberAndNameText(String headNumberAndNameText) {
        this.headNumberAndNameText = headNumberAndNameText;
    }

    public List<String> getNumberValList() {
        return numberValList;
    }

    public void setNumberValList(List<String> numberValList) {
        this.numberValList = numberValList;
    }

    public List<String> getNameValList() {
        return nameValList;
    }

    public void setNameValList(List<String> nameValList) {
        this.nameValList = nameValList;
    }

    public List<String> getNumberAndNameValList() {
        return numberAndNameValList;
    }

    public void setNumberAndNameValList(List<String> numberAndNameValList) {
        this.numberAndNameValList = numberAndNameValList;
    }

    public LinkedHashMap<String, List<Object>> getExtColMap() {
        return extColMap;
    }

    public void setExtColMap(LinkedHashMap<String, List<Object>> extColMap) {
        this.extColMap = extColMap;
    }
}
