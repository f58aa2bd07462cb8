/*
 * Carries the parts of a reference base-data query as fields a handler can read or replace: the
 * target field id, the base-data name, the selected field names, the QFilter conditions, an
 * order-by string, a source and an import flag. It extends the import base args and can be built
 * from raw values or from an import context.
 */
package kd.hrmp.hies.entry.common.plugin;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.plugin.impt.EntryImportBaseEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

public class EntryBaseBeforeQueryRefBdEventArgs extends EntryImportBaseEventArgs {
    private static final long serialVersionUID = 2273555747549631541L;

    private String fieldId;

    private String baseDataName;

    private Set<String> selectFields;

    private QFilter[] filters;

    /**
     * 排序条件
     */
    private String orderbys;

    /**
     * Starts false; only setImportInvoke changes it.
     */
    private boolean isImportInvoke = false;

    private String source;

    public EntryBaseBeforeQueryRefBdEventArgs(String extParams, String entityId, String entryKey, IFormView formView, String tplType) {
        super(extParams,entityId,entryKey,formView,tplType);
    }

    public EntryBaseBeforeQueryRefBdEventArgs(EntryImportContext context){
        super(context);
    }


    /**
     * Null until set, and returned as stored, so adding names to the set changes these args.
     */
    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }


    /**
     * Returns the stored array itself; it is null until setFilters is called, so readers must
     * handle a missing filter set.
     */
    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }

    public String getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String orderbys) {
        this.orderbys = orderbys;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
