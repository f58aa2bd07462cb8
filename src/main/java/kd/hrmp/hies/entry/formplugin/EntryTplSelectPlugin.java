/*
 * Lists enabled import templates for a form and entry type, lets the user pick one, and downloads
 * a template file generated for it. setFilter and beforeCreateListColumns shape the list.
 * packageData preselects the sole row when exactly one exists and hides a row's operation-column
 * items when that template has no attachments. On OK, click checks the user's permission on the
 * form, returns the chosen key to the parent, has a remote service generate the file and downloads
 * it. The donothing_downattach operation instead downloads the template's first stored attachment.
 */
package kd.hrmp.hies.entry.formplugin;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hrmp.hies.entry.business.templateConf.EntryTemplateConfService;
import kd.hrmp.hies.entry.business.templateConf.EntryTplApplyScopeServiceHelper;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.mservice.api.IEntryTemplateService;

/**
 * description: 选择入职模板并下载生成的模板文件的列表插件
 */

public class EntryTplSelectPlugin extends HRDataBaseList {

    private static Log log = LogFactory.getLog(EntryTplSelectPlugin.class);

    /**
     * Cached row count of the list. Zero means not read yet, so packageData reads it again while
     * it stays zero.
     */
    private int billDataCount;

    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btnok is the only control given a click listener here.
        this.addClickListeners("btnok");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }



    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        // Columns are gathered first and removed after the loop so the list is not modified during
        // iteration. The operation column is kept, because packageData hides its items row by row.
        List<IListColumn> deletes = new LinkedList<>();
        for (IListColumn iListColumn : columns) {
            if("applyscope".equals(iListColumn.getListFieldKey()) || "description".equals(iListColumn.getListFieldKey())){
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
        FormShowParameter parentP = this.getView().getFormShowParameter();
        String formId = (String)parentP.getCustomParam("formId");
        // This check runs before the clicked key is examined, so a refusal ends any click. It uses
        // the current user, the app of this window, the formId custom param and the given
        // permission item id.
        boolean checkPermission = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), parentP.getAppId(), formId, "4730fc9f000003ae");
        if(!checkPermission){
            // The ListName custom param is passed as a format argument to the localized message
            // before it is shown.
            this.getView().showErrorNotification(String.format(Locale.ROOT,ResManager.loadKDString("无导入权限，如需导入，请联系管理员。",HiesEntryRes.EntryTplSelectPlugin_0.resId(), "hrmp-hies-entry",new Object[0]),(String) parentP.getCustomParam("ListName")));
            return ;
        }
        String key = ((Control) evt.getSource()).getKey();
        if("btnok".equals(key)){
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            IListView listView = (IListView)getView();
            ListSelectedRowCollection listSelectedData = listView.getSelectedRows();
            // With no selection, a tip is shown and the window stays open.
            if (listSelectedData.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择模板。",HiesEntryRes.EntryTplSelectPlugin_1.resId(),"hrmp-hies-entry",new Object[0]));
                return;
            }
            // Only the first selected row is used. Its key is returned to the parent before the
            // file is generated, so the parent has it even if generation fails below.
            DynamicObject tpl = EntryTemplateConfService.load(listSelectedData.get(0).getPrimaryKeyValue());
            this.getView().returnDataToParent(tpl.getPkValue());
            // These parameters tell the generating service which form, app, import plugin, extra
            // parameters and page the file is for.
            Map<String,Object> map = Maps.newHashMapWithExpectedSize(3);
            map.put("formId",formId);
            map.put("appId",showParameter.getAppId());
            map.put("importPlugin",showParameter.getCustomParam("importPlugin"));
            map.put("extParam",showParameter.getCustomParam("extParam"));
            map.put("pageId",showParameter.getCustomParam("pageId"));
            // The service call is routed to the app derived from the ServiceAppId custom param.
            String routeAppId = MethodUtil.getRouteAppId((String) this.getView().getFormShowParameter().getCustomParam("ServiceAppId"));
            // genPreView on IEntryTemplateService receives the loaded template object and the
            // parameter map and answers with a Result.
            Result result = (Result) DispatchServiceHelper.invokeService("kd.hrmp.hies.entry.servicehelper", routeAppId, IEntryTemplateService.class.getSimpleName(), "genPreView", new Object[]{tpl, map});
            // On failure, the service message is shown and the window stays open so another
            // template can be tried.
            if(!result.isSuccess()){
                this.getView().showErrorNotification(result.getMsg());
                return;
            }
            // The result data is used as the download address, and the window closes only after a
            // successful download request.
            this.getView().download((String) result.getData());
            this.getView().close();
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        BillList billList = this.getView().getControl("billlistap");
        if (billDataCount == 0) {
            billDataCount = billList.getListModel().getBillDataCount();
        }
        // When the list holds exactly one template, each packaged row's key is put as the
        // selection, preselecting it.
        if (billDataCount == 1) {
            ListSelectedRowCollection collection = new ListSelectedRowCollection();
            collection.add(new ListSelectedRow(e.getRowData().getPkValue()));
            billList.putSelectedRows(collection);
        }
        // The event's source is the column descriptor of the cell being packaged, so the steps
        // below apply only to operation-column cells.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        if (fieldKey.equalsIgnoreCase("listoperationcolumnap")) {
            Object pkValue = e.getRowData().getPkValue();
            // Attachments are looked up for this template in the attachmentpanelap panel of
            // hies_entry_tpl, the same place beforeDoOperation downloads from.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_entry_tpl", pkValue,
                    "attachmentpanelap");
            // When the template has no stored attachment, every operation item in this row is
            // hidden, so no download is offered for it.
            if (CollectionUtils.isEmpty(attachments)) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
                for (OperationColItem item : operationColItems) {
                    item.setVisible(false);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("donothing_downattach".equals(formOperate.getOperateKey())) {
            // Acts on the first selected row only, whose primary key is expected to be a Long.
            long pkId = (Long) args.getListSelectedData().get(0).getPrimaryKeyValue();
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_entry_tpl", pkId,
                    "attachmentpanelap");
            // If the template has no attachment, the operation does nothing.
            if (CollectionUtils.isNotEmpty(attachments)) {
                try {
                    // Downloads the first attachment under its stored name rather than the name in
                    // its URL.
                    String downUrl = ImportFileUtil.downloadRenameFile((String) attachments.get(0).get("url"), (String) attachments.get(0).get("name"));
                    this.getView().download(downUrl);
                } catch (IOException e) {
                    log.error(e);
                    this.getView().download((String) attachments.get(0).get("url"));
                }

            }
        }
    }

    /**
     * The filter matches the form and entry type from the custom params and enabled import templates. It
     * adds the user's scope only when the helper returns a filter. Highest numbers come first.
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
