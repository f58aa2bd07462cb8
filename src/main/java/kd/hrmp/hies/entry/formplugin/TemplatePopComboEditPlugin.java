/*
 * Multi-select popup for combo options. The caller passes "items" (caption/value pairs), "values"
 * (preselected values), "maxselect" and "templatetype" as custom parameters. afterCreateNewData
 * builds one entry row per item, and afterBindData selects the rows whose value is in "values". On
 * "btnok", click returns the selected values to the parent and closes the popup, after its checks
 * pass.
 */
package kd.hrmp.hies.entry.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hrmp.hies.entry.common.HiesEntryRes;

/**
 * 模板配置 - 下拉选项多选弹窗插件
 *
 */
public class TemplatePopComboEditPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";
    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter params = this.getView().getFormShowParameter();
        JSONArray items = (JSONArray) params.getCustomParam("items");
        if (items == null || items.isEmpty()) {
            return;
        }
        // One row is created per item so that the loop can pair row i with item i.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, items.size());
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity(ENTRYENTITY);
        int i = 0;
        String lang = RequestContext.get().getLang().name();
        for (DynamicObject dyn : dynColl) {
            JSONObject item = items.getJSONObject(i);
            Object caption = item.get("caption");
            // A caption given as a map is resolved by the current request language's enum name;
            // any other caption is stored as is.
            dyn.set("name", caption instanceof Map ? ((Map<?, ?>) caption).get(lang) : caption);
            dyn.set(VALUE, item.getString(VALUE));

            i++;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter params = this.getView().getFormShowParameter();
        JSONArray values = (JSONArray) params.getCustomParam("values");
        // If no items were passed, there are no rows and nothing is selected.
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity(ENTRYENTITY);
        int i = 0;
        List<Integer> selectRowKeys = new ArrayList<>(10);
        for (DynamicObject dyn : dynColl) {
            Object val = dyn.getString(VALUE);
            // Row positions become grid selection indexes because rows were created in item order.
            if (values != null && values.contains(val)) {
                selectRowKeys.add(i);
            }
            i++;
        }
        if (!selectRowKeys.isEmpty()) {
            EntryGrid grid = this.getControl(ENTRYENTITY);
            int[] selRks = new int[selectRowKeys.size()];
            i = 0;
            for (Integer rk : selectRowKeys) {
                selRks[i++] = rk;
            }
            grid.selectRows(selRks, selectRowKeys.get(0));
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        IFormView view = this.getView();
        FormShowParameter params = view.getFormShowParameter();
        // The cast unboxes the parameter, so the caller must supply maxselect.
        int maxselect = (int) params.getCustomParam("maxselect");
        List<String> values = new ArrayList<>(10);
        AbstractGrid grid = this.getControl(ENTRYENTITY);
        IDataModel model = this.getModel();
        // Values are read from the model at each selected row index.
        for (int i : grid.getEntryState().getSelectedRows()) {
            values.add((String) model.getValue(VALUE, i));
        }
        // An empty selection is rejected only for export templates; other types may return an
        // empty list.
        if ("EXPT".equals(params.getCustomParam("templatetype")) && values.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请至少选择一条数据。", HiesEntryRes.TemplatePopComboEditPlugin_0.resId(), "hrmp-hies-entry", new Object[0]));
            return;
        }
        // E.g. with maxselect 3, four selected rows show a tip and the popup stays open.
        if (values.size() > maxselect) {
            String msgfmt = ResManager.loadKDString("最多支持选择%s条数据。", HiesEntryRes.TemplatePopComboEditPlugin_1.resId(), "hrmp-hies-entry", new Object[0]);
            view.showTipNotification(String.format(msgfmt, maxselect));
            return;
        }
        // The value list goes to the parent before the popup closes.
        view.returnDataToParent(values);
        view.close();
    }

}
