// Stand-in for the host platform: an open list page over the records of a bill/base data entity: columns,
// filters (opening parameter + plug-ins' setFilter), rows formatted through packageData, row selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private static final String LIST_KEY = "billlistap";
    private final ListShowParameter listParameter;
    private final FormMetadata billMetadata;
    private final List<Map<String, Object>> shownRows = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
        this.listParameter = parameter;
        this.billMetadata = EntityMetadataCache.findDescription(parameter.getBillFormId()) == null ? null
                : new FormMetadata(parameter.getBillFormId());
    }

    /** The entity whose records are listed: the "listEntity" setting of the list or bill form, else the bill form. */
    private String rowEntity() {
        String fromList = metadata == null ? null : metadata.getSetting("listEntity");
        String fromBill = billMetadata == null ? null : billMetadata.getSetting("listEntity");
        return fromList != null ? fromList : fromBill != null ? fromBill : listParameter.getBillFormId();
    }

    private String setting(String name) {
        String fromList = metadata == null ? null : metadata.getSetting(name);
        return fromList != null || billMetadata == null ? fromList : billMetadata.getSetting(name);
    }

    @Override
    protected IDataModel createModel() {
        return new FormDataModel(EntityMetadataCache.getDataEntityType(rowEntity()));
    }

    /** The list form's "plugins" and the bill form's "listPlugins". */
    @Override
    protected List<String> pluginClassNames() {
        List<String> names = super.pluginClassNames();
        if (billMetadata != null) {
            names.addAll(billMetadata.getSettingList("listPlugins"));
        }
        return names;
    }

    @Override
    public String getEntityId() {
        return listParameter.getBillFormId();
    }

    /** A list page always has its list grid, even when the description does not name it. */
    @Override
    protected void buildControls() {
        super.buildControls();
        if (!(getControl(LIST_KEY) instanceof BillList)) {
            ((Container) getRootControl()).getItems().add(addControl(LIST_KEY, "BillList"));
        }
    }

    @Override
    protected void bindData() {
        columns = buildColumns();
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        firePlugins(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).beforeCreateListColumns(args);
            }
        });
        firePlugins(p -> p.beforeBindData(new EventObject(this)));
        refresh();
        firePlugins(p -> p.afterBindData(new EventObject(this)));
    }

    private List<IListColumn> buildColumns() {
        List<String> keys = metadata == null ? new ArrayList<>() : metadata.getSettingList("listColumns");
        if (keys.isEmpty() && billMetadata != null) {
            keys = billMetadata.getSettingList("listColumns");
        }
        if (keys.isEmpty()) {
            keys = new ArrayList<>(EntityMetadataCache.getDataEntityType(rowEntity()).getFields().keySet());
        }
        List<IListColumn> result = new ArrayList<>();
        for (String key : keys) {
            result.add(new ListColumn(key));
        }
        if (metadata != null) {
            for (ControlAp<?> ap : metadata.getItems()) {
                if ("OperationColumn".equals(ap.getType())) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> items = (List<Map<String, Object>>) ap.getDescription().getOrDefault("items", new ArrayList<>());
                    result.add(new ListOperationColumn(ap.getKey(), items));
                }
            }
        }
        return result;
    }

    /** Loads the rows again (filters from the opening parameter and setFilter) and formats every cell. */
    public void refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        firePlugins(p -> {
            if (p instanceof IListPlugin) {
                ((IListPlugin) p).setFilter(filterEvent);
            }
        });
        List<QFilter> filters = new ArrayList<>();
        ListFilterParameter opening = listParameter.getListFilterParameter();
        if (opening != null) {
            filters.addAll(opening.getQFilters());
            if (opening.getFilter() != null) {
                filters.add(opening.getFilter());
            }
        }
        filters.addAll(filterEvent.getCustomQFilters());
        ListDataProvider provider = createProvider();
        provider.setEntityId(rowEntity());
        provider.setQFilters(filters);
        provider.setOrderBy(filterEvent.getOrderBy() != null || opening == null ? filterEvent.getOrderBy() : opening.getOrderBy());
        // Loads every matching row in one call, with no page limit, whereas the platform's list
        // grid fetches its rows from the provider one page at a time.
        DynamicObjectCollection rows = provider.getData(0, -1);
        BillList list = getControl(LIST_KEY);
        list.getListModel().setData(rows);
        list.putSelectedRows(new ListSelectedRowCollection());
        shownRows.clear();
        List<AbstractColumnDesc> descs = new ArrayList<>();
        for (IListColumn column : columns) {
            descs.add(column.createColumnDesc());
        }
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (AbstractColumnDesc desc : descs) {
                PackageDataEvent evt = new PackageDataEvent(desc, rows.get(i), i, desc.getFormatValue(rows.get(i)));
                firePlugins(p -> {
                    if (p instanceof IListPlugin) {
                        ((IListPlugin) p).packageData(evt);
                    }
                });
                cells.put(desc.getFieldKey(), evt.getFormatValue());
            }
            shownRows.add(cells);
        }
    }

    private ListDataProvider createProvider() {
        String className = setting("listDataProvider");
        return className == null ? new ListDataProvider() : TypesContainer.createInstance(className);
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    /** The formatted cells of the listed rows, by column key. */
    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }

    public DynamicObjectCollection getRows() {
        BillList list = getControl(LIST_KEY);
        return list.getListModel().getData();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getControl(LIST_KEY);
        return list.getSelectedRows();
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return getSelectedRows();
    }

    /** Driver: the user selects the listed rows at these indexes. */
    public void select(int... rowIndexes) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        DynamicObjectCollection rows = getRows();
        for (int index : rowIndexes) {
            DynamicObject row = rows.get(index);
            selected.add(new ListSelectedRow(row.getPkValue()));
        }
        BillList list = getControl(LIST_KEY);
        list.putSelectedRows(selected);
    }

    /** Driver: the user confirms a lookup list: the selected rows go back to the opener and the list closes. */
    public void confirmSelection() {
        returnDataToParent(getSelectedRows());
        close();
    }
}
