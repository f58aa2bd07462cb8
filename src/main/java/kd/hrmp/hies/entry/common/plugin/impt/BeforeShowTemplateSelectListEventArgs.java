/*
 * Holds the arguments for the beforeShowTemplateSelectList event, passed as one object to each
 * plugin in turn, so a form id or filter list set by one plugin is what later plugins see. The
 * filters are held two ways: as QFilter objects, which both JSON libraries leave out when
 * serializing, and as a list of strings that only this class can assign.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 模板下载列表前事件参数
 *
 */
@SdkPublic(scriptName = "打开模板下载列表页面前事件参数")
public class BeforeShowTemplateSelectListEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 6443298767843295738L;
    private String showFormId;
    private String showBillFormId;
    /**
     * These two annotations keep the QFilter objects out of JSON output for Jackson and for
     * fastjson, so a serialized copy of these arguments carries no QFilter list.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private List<QFilter> qFilterList;
    private List<String> qFilterListStr;

    public BeforeShowTemplateSelectListEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams, entityId, entryKey, formView, tplType);
    }

    public String getShowFormId() {
        return showFormId;
    }

    public void setShowFormId(String showFormId) {
        this.showFormId = showFormId;
    }

    public String getShowBillFormId() {
        return showBillFormId;
    }

    public void setShowBillFormId(String showBillFormId) {
        this.showBillFormId = showBillFormId;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;

    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }

    public List<String> getqFilterListStr() {
        return qFilterListStr;
    }

    /**
     * Private, so code outside this class can read the string list through the getter but cannot
     * replace it.
     */
    private void setqFilterListStr(List<String> qFilterListStr) {
        this.qFilterListStr = qFilterListStr;
    }
}
