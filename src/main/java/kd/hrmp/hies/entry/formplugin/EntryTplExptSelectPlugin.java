/*
 * Lists enabled import templates for one form and entry type in a pick window opened from a parent
 * page. setFilter narrows the rows using the custom params. beforeCreateListColumns drops the
 * scope, description and operation columns. packageData preselects the row when the list holds
 * exactly one template. Clicking the OK button returns the primary key of the first selected
 * template to the parent and closes the window.
 */
package kd.hrmp.hies.entry.formplugin;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.business.templateConf.EntryTplApplyScopeServiceHelper;
import kd.hrmp.hies.entry.common.HiesEntryRes;

/**
 * description: 按导入模板导出时选择入职模板的列表插件，选中模板的主键返回给父页面
 */

public class EntryTplExptSelectPlugin extends HRDataBaseList {

    private static Log log = LogFactory.getLog(EntryTplExptSelectPlugin.class);

    /**
     * Row count of the list, read lazily in packageData. Zero means it has not been read yet, so
     * an empty list is read again on every packageData call.
     */
    private int billDataCount;

    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a click listener here, so click acts on that key alone.
        this.addClickListeners("btnok");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption comes from the localized resource keyed EntryTplExptSelectPlugin_2 rather
        // than from the form's own title.
        e.getFormShowParameter().setCaption(ResManager.loadKDString("按导入模板导出","EntryTplExptSelectPlugin_2","hrmp-hies-entry",new Object[0]));
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        // Matching columns are collected first and removed after the loop, so the column list is
        // not changed while it is being iterated.
        List<IListColumn> deletes = new LinkedList<>();
        for (IListColumn iListColumn : columns) {
            if("applyscope".equals(iListColumn.getListFieldKey()) || "description".equals(iListColumn.getListFieldKey())
            || "listoperationcolumnap".equals(iListColumn.getListFieldKey())){
                deletes.add(iListColumn);
            }
        }
        deletes.forEach(co ->{
            columns.remove(co);
        });
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList list = this.getControl("billlistap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if("btnok".equals(key)){
            IListView listView = (IListView)getView();
            ListSelectedRowCollection listSelectedData = listView.getSelectedRows();
            // With nothing selected, the user is asked to pick a template and the window stays
            // open.
            if (listSelectedData.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择模板。",HiesEntryRes.EntryTplExptSelectPlugin_1.resId(), "hrmp-hies-entry",new Object[0]));
                return;
            }
            // Only the first selected row counts, even if several are selected. The template is
            // loaded by that row's key, and its own primary key is what the parent receives.
            DynamicObject tpl = EntryTemplateConfService.load(listSelectedData.get(0).getPrimaryKeyValue());
            this.getView().returnDataToParent(tpl.getPkValue());
            this.getView().close();
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        BillList billList = this.getView().getControl("billlistap");
        // The count is read from the list model once, on the first packaged row that finds it
        // still zero.
        if (billDataCount == 0) {
            billDataCount = billList.getListModel().getBillDataCount();
        }
        // Preselects the sole template so the user can press OK at once. For example, a count of 1
        // selects that row, while a count of 3 leaves the selection empty.
        if (billDataCount == 1) {
            ListSelectedRowCollection collection = new ListSelectedRowCollection();
            collection.add(new ListSelectedRow(e.getRowData().getPkValue()));
            billList.putSelectedRows(collection);
        }
    }

    /**
     * Templates are limited to the form and entry type passed in the custom params and to enabled
     * import templates. When the helper returns a filter, they are also limited to the current user's
     * scope; a null result adds no scope limit. Highest numbers are listed first.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object formId = customParams.get("formId");
        List<QFilter> list = new LinkedList<>();
        QFilter currentUserRightTpt = EntryTplApplyScopeServiceHelper.getCurrentUserTemplate();
        if(currentUserRightTpt!=null){
            list.add(currentUserRightTpt);
        }
        QFilter filter = new QFilter("entity.id","=",formId);
        filter.and(new QFilter("entrytype","=",customParams.get("entryKey")));
        filter.and(new QFilter("tmpltype","=","IMPT"));
        list.add(filter);
        list.add(HRQFilterHelper.buildEnable());
        e.setCustomQFilters(list);
        e.setOrderBy("number desc");
    }

}
