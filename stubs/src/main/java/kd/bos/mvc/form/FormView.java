// Stand-in for the host platform's form view: one open page with its model, controls and plug-ins. Besides what
// plug-ins call, it has the client methods a person's actions come through (click, itemClick, doOperation, confirm),
// and keeps what it would show a person in a list (printed to standard output too).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.ext.fi.ai.operate.PreviewVoucherOp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Vouchers;

public class FormView implements IFormView {

    private static int pageSeq;
    private static int requestDepth;
    /** What the client does once the current request is answered (such as selecting a tab a plug-in asked for). */
    private static final List<Runnable> CLIENT_ACTIONS = new ArrayList<>();

    protected FormShowParameter parameter;
    protected JSONObject meta;
    protected FormView parent;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final String pageId = "page" + (++pageSeq);
    private final List<String> shown = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;
    private Map<Integer, String> confirmButtons = new HashMap<>();
    private Object returnData;
    private boolean closed;

    /** Called by the host when it opens the form. */
    public void init(FormShowParameter parameter, JSONObject meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        Consumer<kd.bos.entity.datamodel.events.PropertyChangedArgs> fire = e -> {
            request(() -> {
                for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                    p.propertyChanged(e);
                }
            });
        };
        this.model = new AbstractFormDataModel(new DynamicObject(Metadata.entityType(getEntityId())), fire);
    }

    public JSONObject getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public AbstractFormDataModel getFormModel() {
        return model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        String entity = meta == null ? null : meta.getString("entity");
        return entity != null ? entity : parameter.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject declared = meta == null ? null : meta.getJSONObject("controls");
            if (declared != null && declared.containsKey(key) && declared.get(key) == null) {
                // declared as null: the form has no such control
                return null;
            }
            Object declaredType = declared == null ? null : declared.get(key);
            // a control is declared by its class name, or by {"type": class name, ...its own settings}
            String type = declaredType instanceof JSONObject ? ((JSONObject) declaredType).getString("type") : (String) declaredType;
            if (type == null) {
                DynamicProperty p = model.getDataEntity().getDynamicObjectType().getProperty(key);
                if (p == null) {
                    for (DynamicProperty e : model.getDataEntity().getDynamicObjectType().getProperties()) {
                        if (e.getItemType() != null && e.getItemType().getProperty(key) != null) {
                            p = e.getItemType().getProperty(key);
                        }
                    }
                }
                type = p == null ? "Control" : p.isReference() ? "BasedataEdit" : "combo".equals(p.getFieldType()) ? "ComboEdit" : "FieldEdit";
            }
            control = Host.newControl(type);
            control.init(key, this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    /** Records what the page shows a person, and prints it. */
    public void show(String kind, String text) {
        String line = kind + ": " + text;
        shown.add(line);
        System.out.println("[" + parameter.getFormId() + "] " + line);
    }

    /** What the page has shown a person, in order ("tip: ...", "error: ...", "confirm: ...", "form: ..."). */
    public List<String> getShown() {
        return shown;
    }

    /** The forms this page opened, in order. */
    public List<FormView> getChildren() {
        return children;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        show("form", parameter.getFormId());
        children.add(Host.open(parameter, this));
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        show("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, "", options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                            Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, types, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                            Map<Integer, String> btnNameMaps, String customValue) {
        pendingConfirm = listener;
        pendingCustomValue = customValue;
        confirmButtons = btnNameMaps == null ? new HashMap<>() : btnNameMaps;
        show("confirm", message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    /** The names the last confirm box gave its buttons (by MessageBoxResult value), where it renamed them. */
    public Map<Integer, String> getConfirmButtons() {
        return confirmButtons;
    }

    /** The person answers the open confirm box; its plug-in hears confirmCallBack. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(
                    new MessageBoxClosedEvent(this, listener.getCallBackId(), result, pendingCustomValue));
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        show("operation", String.valueOf(result));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Whether a control shows (true unless a plug-in hid it). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "#" + rowIndex, enable);
        }
    }

    /** Whether a control (or an entry cell, with "#row") is enabled (true unless a plug-in locked it). */
    public boolean isEnabled(String key) {
        return enable.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    /** The last control metadata (style) a plug-in set on a control. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public void refresh() {
        Host.bindData(this);
    }

    /** Sets up the page's controls once the data is there, before binding (a filter panel the plug-ins use is drawn). */
    public void initControls() {
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof FilterContainer) {
                ((FilterContainer) control).init();
            }
        }
    }

    /** Loads the page's data after binding (a list loads its rows). */
    public void loadData() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The person clicks a button (or any control with click listeners); a button bound to an operation then runs it. */
    public void click(String key) {
        request(() -> {
            ((Control) getControl(key)).click();
            Object declared = meta == null || meta.getJSONObject("controls") == null ? null : meta.getJSONObject("controls").get(key);
            if (declared instanceof JSONObject && ((JSONObject) declared).getString("operation") != null) {
                doOperation(((JSONObject) declared).getString("operation"));
            }
        });
    }

    /** The person clicks an item of the toolbar; an item bound to an operation then runs it. */
    public void itemClick(String toolbarKey, String itemKey) {
        request(() -> runItemClick(toolbarKey, itemKey));
    }

    private void runItemClick(String toolbarKey, String itemKey) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject entityMeta = Metadata.get(getEntityId());
        JSONObject entityOps = entityMeta == null ? null : entityMeta.getJSONObject("operations");
        boolean bound = ops != null && ops.containsKey(itemKey) || entityOps != null && entityOps.containsKey(itemKey);
        String opKey = bound ? itemKey : null;
        if (((Control) getControl(toolbarKey)).itemClick(itemKey, opKey) && opKey != null) {
            doOperation(opKey);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return doOperation(operateKey);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return doOperation(operateKey);
    }

    /** Runs an operation as the form does: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult doOperation(String operateKey) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        Object declared = ops == null ? null : ops.get(operateKey);
        String type = declared instanceof JSONObject && ((JSONObject) declared).getString("type") != null ? ((JSONObject) declared).getString("type") : operateKey;
        FormOperate operate = "previewvoucher".equals(type) ? new PreviewVoucherOp(operateKey) : new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        // a form operation of type donothing runs nothing on the server; its plug-ins act in afterDoOperation
        if ("close".equals(type)) {
            close();
        }
        OperationResult result = "donothing".equals(type) || "close".equals(type) ? new OperationResult()
                : "tracevoucher".equals(type) ? Vouchers.trace(this, operationBillIds()) : executeOperation(operateKey, operate.getOption());
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        }
        if (!result.isSuccess() || result.getMessage() != null) {
            showOperationResult(result);
        }
        return result;
    }

    /** The records an operation of the page works on: the form's record. */
    protected Collection<Object> operationBillIds() {
        return Collections.singletonList(model.getDataEntity().getPkValue());
    }

    /** The operation on the form's record. */
    protected OperationResult executeOperation(String operateKey, OperateOption option) {
        return Operations.execute(operateKey, getEntityId(), new DynamicObject[]{model.getDataEntity()}, option);
    }

    /** The page's services: its controller (IFormController). */
    @Override
    public <T> T getService(Class<T> type) {
        if (type != IFormController.class) {
            return null;
        }
        return type.cast(new IFormController() {
            @Override
            public void postData(List<Map<String, Object>> postData) {
                // the stand-in's client posts field values as {field: value} maps
                for (Map<String, Object> field : postData == null ? new ArrayList<Map<String, Object>>() : postData) {
                    field.forEach(model::setValue);
                }
            }

            @Override
            public void registerListener() {
                fire(p -> p.registerListener(event(FormView.this)));
            }
        });
    }

    @Override
    public String toString() {
        return "FormView[" + parameter.getFormId() + "]";
    }

    /**
     * Runs one request of the person's (opening the form, a click, a field change): a business exception that a
     * plug-in throws ends the whole request and shows as an error.
     */
    public void request(Runnable action) {
        requestDepth++;
        try {
            action.run();
        } catch (KDBizException e) {
            if (requestDepth > 1) {
                throw e;
            }
            show("error", e.getMessage());
        } finally {
            requestDepth--;
        }
        while (requestDepth == 0 && !CLIENT_ACTIONS.isEmpty()) {
            request(CLIENT_ACTIONS.remove(0));
        }
    }

    /** Queues what the client does once the current request is answered; each runs as a request of its own. */
    public void afterRequest(Runnable action) {
        CLIENT_ACTIONS.add(action);
    }

    /** Fires an event on every plug-in. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public static EventObject event(Object source) {
        return new EventObject(source);
    }
}
