// Stand-in for the form platform's page: builds a form from its metadata and raises its plug-ins' events.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MasterBasedataEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private final String pageId;
    private final FormShowParameter parameter;
    private final AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormShowParameter> children = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }
    };

    /** Builds the page from the form's metadata: its model, a control a field or toolbar, and the plug-ins it names. */
    public FormView(MainEntityType type, FormShowParameter parameter) {
        // Page ids here are page1, page2 and so on, taken from the size of the static registry, so
        // they restart after closeAll. The platform instead generates unique page ids.
        this.pageId = "page" + (PAGES.size() + 1);
        this.parameter = parameter;
        this.model = new AbstractFormDataModel(type) {
            /** The deleted rows' locks go with them. */
            @Override
            public void deleteEntryData(String entryKey) {
                super.deleteEntryData(entryKey);
                enabled.keySet().removeIf(key -> key.contains("#")
                        && entryKey.equals(field(key.substring(0, key.indexOf('#'))).getParent()));
            }
        };
        for (IDataEntityProperty field : type.getAllFields().values()) {
            addControl(field.getName(), ((FieldProp) field).getKind());
        }
        type.getToolbars().forEach(key -> addControl(key, "toolbar"));
        for (String className : type.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
                model.addDataModelListener(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        PAGES.put(pageId, this);
    }

    private void addControl(String key, String kind) {
        Control control;
        switch (kind) {
            case "basedata":
            case "mulbasedata":
                control = new BasedataEdit();
                break;
            case "masterbasedata":
                control = new MasterBasedataEdit();
                break;
            case "unit":
                control = new UnitEdit();
                break;
            case "qty":
                control = new QtyEdit();
                break;
            case "combo":
                control = new ComboEdit();
                break;
            case "entry":
                control = new EntryGrid();
                break;
            case "toolbar":
                control = new Toolbar();
                break;
            default:
                control = new FieldEdit();
        }
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    public static void closeAll() {
        PAGES.clear();
    }

    public static FormView page(String pageId) {
        return PAGES.get(pageId);
    }

    public static List<FormView> pages() {
        return new ArrayList<>(PAGES.values());
    }

    /** Opens the page on the stored row with that pk, or on new data when pk is null. */
    public void open(Object pk) {
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.registerListener(e));
        model.load(pk);
        if (pk == null) {
            plugins.forEach(plugin -> plugin.afterCreateNewData(e));
        } else {
            plugins.forEach(plugin -> plugin.afterLoadData(e));
        }
        plugins.forEach(plugin -> plugin.afterBindData(e));
    }

    /** The user edits a field; a row given also becomes the entry's current row. */
    public void set(String key, Object value, int row) {
        focus(field(key), row);
        model.setValue(key, value, row);
    }

    private void focus(FieldProp field, int row) {
        if (field.getParent() != null && row >= 0) {
            model.setEntryCurrentRowIndex(field.getParent(), row);
        }
    }

    /** The same edit, first through beforeFieldPostBack; false when a plug-in cancelled it. */
    public boolean post(String key, Object value) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key));
        plugins.forEach(plugin -> plugin.beforeFieldPostBack(e));
        if (!e.isCancel()) {
            model.setValue(key, value);
        }
        return !e.isCancel();
    }

    /** The user opens a basedata field's picker: the rows it lists under all filters set, or null when cancelled. */
    public DynamicObject[] f7(String key, int row) {
        FieldProp field = field(key);
        focus(field, row);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(field.getBaseEntityId());
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, field, list);
        edit.fireBeforeF7Select(e);
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        filters.addAll(e.getCustomQFilters());
        return BusinessDataServiceHelper.load(field.getBaseEntityId(), "id", filters.toArray(new QFilter[0]));
    }

    /** The user clicks a cell of an entry grid, which selects its row. */
    public void click(String key, int row) {
        EntryGrid grid = getControl(field(key).getParent());
        grid.selectRows(row, true);
        grid.fireCellClick(new CellClickEvent(grid, key, row));
    }

    /** The last child form closes with that value. */
    public void closeChild(Object value) {
        CloseCallBack callBack = children.remove(children.size() - 1).getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), value));
        }
    }

    public void customEvent(String key, String eventName) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName);
        plugins.forEach(plugin -> plugin.customEvent(e));
    }

    /** The user runs save, submit (required fields checked, failures shown), modify or newentry (on entryKey); false when a plug-in cancelled it. */
    public boolean operate(String operateKey, String entryKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        OperationResult result = null;
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            result = SaveServiceHelper.saveOperate(model.getDataEntityType().getName(), new DynamicObject[]{model.getDataEntity()}, null);
            if (result.isSuccess()) {
                model.setDataChanged(false);
            } else {
                showErrorNotification(result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
            }
        } else if ("newentry".equals(operateKey)) {
            model.setEntryCurrentRowIndex(entryKey, model.batchCreateNewEntryRow(entryKey, 1)[0]);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        plugins.forEach(plugin -> plugin.afterDoOperation(after));
        return true;
    }

    /** Imports rows into the page's new data: initImportData, then beforeImportData a row. */
    public List<BeforeImportDataEventArgs> importData(List<Map<String, Object>> rows) {
        InitImportDataEventArgs init = new InitImportDataEventArgs(model, rows);
        plugins.forEach(plugin -> plugin.initImportData(init));
        List<BeforeImportDataEventArgs> results = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(model, row);
            plugins.forEach(plugin -> plugin.beforeImportData(e));
            results.add(e);
        }
        return results;
    }

    public FieldProp field(String key) {
        return (FieldProp) model.getDataEntityType().getProperty(key);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key, true) && enabled.getOrDefault(key + "#" + row, true);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** The notifications and child forms raised since the last call. */
    public List<String> takeMessages() {
        List<String> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    public String getPageId() {
        return pageId;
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
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public Object getService(Class<?> type) {
        // Only the page cache is served here, and any other service type gives null, unlike the
        // platform's views, which also supply other services through this call.
        return type.isInstance(pageCache) ? pageCache : null;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public void showTipNotification(String message) {
        // The tip is only queued, with a tip prefix, for takeMessages to return, unlike the
        // platform, which shows it to the user in the client.
        messages.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        // The error is only queued, with an error prefix, for takeMessages to return, unlike the
        // platform, which shows it to the user in the client.
        messages.add("error: " + message);
    }

    @Override
    public void showForm(FormShowParameter child) {
        // The child is only recorded, so closeChild can later answer its callback, and noted as a
        // message. The platform instead opens the form in the client and calls the callback when
        // the user closes it.
        children.add(child);
        messages.add("form: " + child.getFormId() + (child.getAppId() == null ? "" : " app=" + child.getAppId())
                + " " + child.getCustomParams());
    }

    /** Nothing to push: the runner reads the model itself. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            // The state is only stored for isEnabled to read, whereas the platform sends it to the
            // controls in the client.
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            // Row states are kept under key#row, which the overridden deleteEntryData drops along
            // with their entry's rows; the platform applies them to the grid cells in the client.
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            // The state is only stored for isVisible to read, whereas the platform shows or hides
            // the controls in the client.
            visible.put(key, show);
        }
    }
}
