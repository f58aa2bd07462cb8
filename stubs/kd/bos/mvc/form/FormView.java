// Stand-in for the host platform: an open page. It builds the model and controls from the form description,
// binds the plug-ins named there, fires their events in platform order, records what the page shows the user,
// and offers a few driver methods that play the user's browser (open, click, upload, poll progress, operate,
// answer a message box, pick from a lookup, close).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.RangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

public class FormView implements IFormView, IDataModelChangeListener {
    private static final String F7_ACTION = "f7select_";

    protected final FormShowParameter parameter;
    protected final FormMetadata metadata;
    private final FormView parent;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final FormRoot root = new FormRoot();
    private final IPageCache pageCache = new PageCache();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private final Map<String, Boolean> rowEnable = new HashMap<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();
    private final List<String> downloads = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> tipNotifications = new CopyOnWriteArrayList<>();
    private final List<String> errorNotifications = new CopyOnWriteArrayList<>();
    private final List<String> successNotifications = new CopyOnWriteArrayList<>();
    private final List<String> updatedKeys = new CopyOnWriteArrayList<>();
    private IDataModel model;
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.metadata = EntityMetadataCache.findDescription(parameter.getFormId()) == null ? null : new FormMetadata(parameter.getFormId());
    }

    /** Driver: opens a top-level page (no parent) and returns it after its opening events ran. */
    public static FormView open(FormShowParameter parameter) {
        return openPage(parameter, null);
    }

    private static FormView openPage(FormShowParameter requested, FormView parent) {
        if (requested.getPageId() == null) {
            requested.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (requested.getRootPageId() == null) {
            requested.setRootPageId(parent == null ? requested.getPageId() : parent.parameter.getRootPageId());
        }
        FormShowParameter own = requested.createCopy();
        FormView view = own instanceof ListShowParameter ? new ListView((ListShowParameter) own, parent) : new FormView(own, parent);
        if (parent != null) {
            parent.children.add(view);
        }
        SessionManager.getCurrent().put(view);
        view.start();
        return view;
    }

    private void start() {
        model = createModel();
        if (model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).addDataModelChangeListener(this);
        }
        root.setKey(parameter.getFormId());
        root.setView(this);
        buildControls();
        for (String className : pluginClassNames()) {
            IFormPlugin plugin = TypesContainer.createInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        firePlugins(IFormPlugin::initialize);
        fireRegisterListener();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(this, parameter);
        firePlugins(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            closed = true;
            SessionManager.getCurrent().remove(getPageId());
            return;
        }
        bindData();
    }

    protected IDataModel createModel() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        String modelType = metadata == null ? null : metadata.getSetting("modelType");
        boolean bill = parameter instanceof BillShowParameter || "BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType);
        return bill ? new BillModel(type) : new FormDataModel(type);
    }

    protected List<String> pluginClassNames() {
        return metadata == null ? new ArrayList<>() : metadata.getSettingList("plugins");
    }

    /** Loads the bill named by the parameter's pk or starts new data, then binds. */
    protected void bindData() {
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pkId != null) {
            DynamicObject[] found = DataStore.loadByPks(parameter.getFormId(), pkId);
            if (found.length == 0) {
                throw new KDBizException("No " + parameter.getFormId() + " with id " + pkId);
            }
            ((AbstractFormDataModel) model).setDataEntity(found[0]);
            firePlugins(p -> p.afterLoadData(new EventObject(this)));
            fireBindEvents();
        } else {
            newData();
        }
    }

    /** Starts a new blank data object on this page (as after "new" or "save and new"). */
    public void newData() {
        ((AbstractFormDataModel) model).createNewData();
        firePlugins(p -> p.afterCreateNewData(new EventObject(this)));
        fireBindEvents();
    }

    protected void fireBindEvents() {
        firePlugins(p -> p.beforeBindData(new EventObject(this)));
        firePlugins(p -> p.afterBindData(new EventObject(this)));
    }

    /** Lets every plug-in (again) register its listeners. */
    public void fireRegisterListener() {
        firePlugins(p -> p.registerListener(new EventObject(this)));
    }

    protected void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    protected List<IFormPlugin> getPlugins() {
        return plugins;
    }

    protected void buildControls() {
        if (metadata == null) {
            return;
        }
        for (ControlAp<?> ap : metadata.getItems()) {
            Control control = ControlTypes.create(controlType(ap));
            control.setKey(ap.getKey());
            control.setView(this);
            describe(control, ap);
            controls.put(ap.getKey(), control);
        }
        for (ControlAp<?> ap : metadata.getItems()) {
            Control owner = ap.getParentId() == null ? null : controls.get(ap.getParentId());
            Container container = owner instanceof Container ? (Container) owner : root;
            container.getItems().add(controls.get(ap.getKey()));
        }
    }

    private String controlType(ControlAp<?> ap) {
        if (ap.getType() != null || !(ap instanceof FieldAp)) {
            return ap.getType();
        }
        IDataEntityProperty property = model.getProperty(ap.getKey());
        if (property instanceof IQueryProp) {
            return "QueryEdit";
        }
        if (property instanceof IBasedataField) {
            return "BasedataEdit";
        }
        if (property instanceof ComboProp || property instanceof MulComboProp) {
            return "ComboEdit";
        }
        return property instanceof TextProp ? "TextEdit" : "FieldEdit";
    }

    private void describe(Control control, ControlAp<?> ap) {
        if (control instanceof FieldEdit) {
            IDataEntityProperty property = model.getProperty(ap.getKey());
            ((FieldEdit) control).setProperty(property);
            ((FieldEdit) control).setMustInput(Boolean.TRUE.equals(ap.getDescription().get("mustInput")));
            if (property != null && property.getParent() instanceof EntryType) {
                control.setEntryKey(property.getParent().getName());
            }
        }
        if (control instanceof RangeEdit) {
            ((RangeEdit) control).setStartDateFieldKey((String) ap.getDescription().get("startDateFieldKey"));
            ((RangeEdit) control).setEndDateFieldKey((String) ap.getDescription().get("endDateFieldKey"));
        }
    }

    /** Adds a control of the given type at run time (e.g. a tab page pushed to the client). */
    public Control addControl(String key, String type) {
        Control control = ControlTypes.create(type == null ? "Control" : type);
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        return control;
    }

    public void removeControl(String key) {
        controls.remove(key);
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control with this key; a key the description does not name gives a plain Control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = new Control();
            control.setKey(key);
            control.setView(this);
            Control raced = controls.putIfAbsent(key, control);
            control = raced != null ? raced : control;
        }
        return (T) control;
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) clientProxy;
        }
        if (serviceClass == IFormController.class) {
            return (T) (IFormController) this::fireRegisterListener;
        }
        return null;
    }

    /** Opens a child page whose parent is this page; the parameter gets its page id. */
    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        if (child.getAppId() == null) {
            child.setAppId(parameter.getAppId());
        }
        openPage(child, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the page (plug-ins may refuse in beforeClosed) and calls back the parent's plug-in named by the CloseCallBack. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        for (FormView child : new ArrayList<>(children)) {
            child.close();
        }
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.closedCallBack(callBack, returnData);
        }
    }

    private void closedCallBack(CloseCallBack callBack, Object data) {
        String actionId = callBack.getActionId();
        if (actionId != null && actionId.startsWith(F7_ACTION)) {
            applyLookupResult(actionId.substring(F7_ACTION.length()), data);
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, actionId, data);
        firePlugins(p -> {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(evt);
            }
        });
    }

    /**
     * In this stub the URL is only recorded in the downloads list. The platform instead has the
     * user's browser download it.
     */
    @Override
    public void download(String url) {
        downloads.add(url);
    }

    /**
     * In this stub the text is only appended to the messages list. The platform's showMessage
     * shows a message box in the user's browser.
     */
    @Override
    public void showMessage(String msg) {
        messages.add(msg);
    }

    /**
     * In this stub no box appears: the detail is joined to the text after a newline, and the
     * listener is only queued for answerConfirm. The platform opens a message box on the client,
     * and the user's answer there triggers the callback.
     */
    @Override
    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(detail == null ? msg : msg + "\n" + detail);
        if (listener != null) {
            pendingConfirms.add(listener);
        }
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showMessage(msg, null, MessageTypes.Default, options, listener);
    }

    /**
     * In this stub tip, error and success notifications are only collected, each kind in its own
     * list. The platform shows them to the user on the client.
     */
    @Override
    public void showTipNotification(String msg) {
        tipNotifications.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        errorNotifications.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        successNotifications.add(msg);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            rowEnable.put(key + "#" + row, Boolean.TRUE.equals(enable));
        }
    }

    /** Whether the control is enabled on that entry row. */
    public boolean isEnable(String key, int row) {
        return rowEnable.getOrDefault(key + "#" + row, getControl(key).isEnable());
    }

    /** The page's status lives in its show parameter, so both report the same. */
    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    /**
     * In this stub updateView only records what was refreshed: the form id when no key is given,
     * the key alone, or key#row. The platform sends the model's current values to the client.
     */
    @Override
    public void updateView() {
        updatedKeys.add(parameter.getFormId());
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key + "#" + row);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadataChanges) {
        getControl(key).getMetadata().putAll(metadataChanges);
    }

    /** Sends the other page's pending client actions along with this page's answer. */
    @Override
    public void sendFormAction(IFormView view) {
        updatedKeys.add("action:" + view.getPageId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        firePlugins(p -> p.propertyChanged(e));
    }

    // ---------------------------------------------------------------- driver methods (the user's browser)

    /** Driver: the user clicks the control (its click listeners get beforeClick, then click). */
    public void click(String key) {
        getControl(key).fireClick();
    }

    /** Driver: the user clicks a toolbar item (plug-ins get beforeItemClick / itemClick), then its operation runs. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(getControl(itemKey), itemKey, operationKey);
        firePlugins(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(getControl(itemKey), itemKey, operationKey);
        firePlugins(p -> p.itemClick(evt));
        if (operationKey != null && !operationKey.isEmpty()) {
            invokeOperation(operationKey);
        }
    }

    /** Driver: runs an operation (save, saveandnew, or any key doing nothing else) with before/after events. */
    public OperationResult invokeOperation(String operationKey) {
        FormOperate operate = "save".equals(operationKey) ? new Save(operationKey)
                : "saveandnew".equals(operationKey) ? new SaveAndNew(operationKey) : new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRowsForOperation());
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false, "cancelled");
        }
        OperationResult result = operate.execute(this);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** Driver: files (URL strings or maps url/name/size) arrive at an upload control. */
    public void upload(String key, Object... urls) {
        getControl(key).fireUpload(urls);
    }

    /** Driver: one poll of a started progress bar; returns whether it still runs (a closed page's bar no longer does). */
    public boolean tickProgress(String key) {
        return !closed && ((ProgressBar) getControl(key)).poll() && !closed;
    }

    /** Driver: polls the progress bar every 200 ms until it stops; returns false on timeout. */
    public boolean runProgress(String key, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (tickProgress(key)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(200L);
        }
        return true;
    }

    /** Driver: the user answers the latest message box that has a callback. */
    public void answerConfirm(MessageBoxResult result) {
        if (pendingConfirms.isEmpty()) {
            throw new IllegalStateException("No message box is waiting for an answer");
        }
        ConfirmCallBackListener listener = pendingConfirms.remove(pendingConfirms.size() - 1);
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        firePlugins(p -> {
            if (p.getClass().getName().equals(listener.getClassName())) {
                p.confirmCallBack(evt);
            }
        });
    }

    /**
     * Driver: the user opens the lookup of a base data field: listeners may adjust or cancel it; the lookup list
     * is returned (null when cancelled). Its confirmSelection() writes the chosen record into the field.
     */
    public ListView openLookup(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter lookup = new ListShowParameter();
        lookup.setFormId("bos_listf7");
        lookup.setBillFormId(((IBasedataField) edit.getProperty()).getBaseEntityId());
        lookup.setLookUp(true);
        lookup.setMultiSelect(edit.getProperty() instanceof MulBasedataProp);
        lookup.setListFilterParameter(new ListFilterParameter());
        lookup.getOpenStyle().setShowType(ShowType.Modal);
        lookup.setCloseCallBack(new CloseCallBack(FormView.class.getName(), F7_ACTION + fieldKey));
        int row = edit.getEntryKey() == null ? 0 : model.getEntryCurrentRowIndex(edit.getEntryKey());
        BeforeF7SelectEvent evt = edit.fireBeforeF7Select(lookup, row);
        if (evt.isCancel()) {
            return null;
        }
        showForm(lookup);
        return (ListView) SessionManager.getCurrent().getView(lookup.getPageId());
    }

    private void applyLookupResult(String fieldKey, Object data) {
        if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : (ListSelectedRowCollection) data) {
            pks.add(row.getPrimaryKeyValue());
        }
        boolean multi = model.getProperty(fieldKey) instanceof MulBasedataProp;
        model.setValue(fieldKey, multi ? pks.toArray() : pks.get(0));
    }

    /** The latest child page opened with that form (it may be closed since; see isClosed()). */
    public FormView findChild(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            FormView child = children.get(i);
            if (formId.equals(child.parameter.getFormId())) {
                return child;
            }
        }
        return null;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    /** Keys refreshed with updateView (key, key#row) and pages whose actions were sent (action:pageId). */
    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
