// Stand-in host runtime: opens a form from its show parameter the way the platform does (metadata, view, model,
// controls, plug-ins and their lifecycle), and runs import plug-ins on imported rows.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public final class Host {

    /** The view class for each form type; forms of other types open as a plain FormView. */
    private static final String[][] VIEWS = {{"list", "kd.bos.mvc.list.ListView"}, {"report", "kd.bos.mvc.report.ReportView"}};
    /** Where control classes named in the metadata are looked for. */
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.field", "kd.bos.form.container",
            "kd.bos.list", "kd.bos.form.chart", "kd.bos.report", "kd.bos.filter"};

    private Host() {
    }

    /** Opens a form as the person's first page. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form the way IFormView.showForm opens a child: the custom parameters arrive through JSON. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(plain(parameter.getCustomParams()))));
        String metaId = parameter.getFormId();
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            String bill = ((ListShowParameter) parameter).getBillFormId();
            metaId = Metadata.get(bill + "_list") != null ? bill + "_list" : bill;
        }
        JSONObject meta = Metadata.get(metaId);
        if (meta == null) {
            meta = new JSONObject();
        }
        FormView view = newView(meta.getString("type") == null && parameter instanceof ListShowParameter ? "list" : meta.getString("type"));
        view.init(parameter, meta, parent);
        JSONArray pluginNames = meta.getJSONArray("plugins");
        if (pluginNames != null) {
            for (Object name : pluginNames) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(name.toString());
                plugin.setView(view);
                view.getPlugins().add(plugin);
            }
        }
        view.request(() -> start(view, parameter));
        return view;
    }

    /** The opening lifecycle: initialize, registerListener, preOpenForm, new or loaded data, binding. */
    private static void start(FormView view, FormShowParameter parameter) {
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(FormView.event(view)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            return;
        }
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject saved = pkId == null ? null : Store.get(view.getEntityId(), pkId);
        if (saved != null) {
            view.getFormModel().setDataEntity(saved);
            view.fire(p -> p.afterLoadData(FormView.event(view)));
        } else {
            JSONObject defaults = view.getMeta().getJSONObject("defaults");
            String mainOrg = view.getMeta().getString("mainorg");
            // the fields' default values in the metadata, and the main org field ("mainorg") the signed-in org, set
            // as new data is created (no change events)
            view.getModel().beginInit();
            if (defaults != null) {
                defaults.forEach((field, value) -> view.getModel().setValue(field, value));
            }
            if (mainOrg != null && RequestContext.get().getOrgId() != 0) {
                view.getModel().setValue(mainOrg, RequestContext.get().getOrgId());
            }
            view.getModel().endInit();
            view.fire(p -> p.afterCreateNewData(FormView.event(view)));
        }
        view.initControls();
        bindData(view);
        selectFirstTabs(view);
    }

    /** The page shows the first page of each tab control whose pages the metadata lists: that page is selected. */
    private static void selectFirstTabs(FormView view) {
        JSONObject controls = view.getMeta().getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            Object declared = controls.get(key);
            if (declared instanceof JSONObject && ((JSONObject) declared).getJSONArray("tabs") != null) {
                ((Tab) view.getControl(key)).selectTab(((JSONObject) declared).getJSONArray("tabs").getString(0));
            }
        }
    }

    /** Binds the data to the page: beforeBindData, afterBindData (a list then loads its rows). */
    public static void bindData(FormView view) {
        view.fire(p -> p.beforeBindData(FormView.event(view)));
        view.fire(p -> p.afterBindData(FormView.event(view)));
        view.loadData();
    }

    private static FormView newView(String type) {
        for (String[] v : VIEWS) {
            if (v[0].equals(type)) {
                return (FormView) newInstance(v[1]);
            }
        }
        return new FormView();
    }

    /** A control of the class the metadata names (simple name), or a plain control. */
    public static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + "." + type).newInstance();
            } catch (ClassNotFoundException e) {
                // look in the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new Control();
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** A value as JSON carries it: a record becomes the map of its values. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).getValues());
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return out;
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                out.add(plain(o));
            }
            return out;
        }
        return value;
    }

    /**
     * Runs an import plug-in on imported rows the way the host does: init, getImportMainEntityType, then per row beforeImportData and
     * importData; a row whose beforeImportData passes is saved to the entity (logs alone do not stop it); then afterImportData.
     * Returns every log.
     */
    public static List<ImportLog> importData(String entity, IImportPlugin plugin, List<Map<String, Object>> rows, Map<String, Object> option) {
        List<ImportLog> all = new ArrayList<>();
        List<Object> pkIds = new ArrayList<>();
        plugin.init(new JSONObject(option));
        plugin.getImportMainEntityType(entity);
        for (Map<String, Object> source : rows) {
            JSONObject row = JSON.parseObject(JSON.toJSONString(source));
            List<ImportLog> logs = new ArrayList<>();
            boolean pass = plugin.beforeImportData(row, new JSONObject(option), logs);
            if (pass) {
                List<Object> ids = plugin.importData(row, new JSONObject(option), logs);
                if (ids == null) {
                    DynamicObject obj = toRecord(entity, row);
                    Store.save(new DynamicObject[]{obj});
                    pkIds.add(obj.getPkValue());
                } else if (ids != null) {
                    pkIds.addAll(ids);
                }
            }
            for (ImportLog log : logs) {
                System.out.println("[import " + entity + "] " + log.getMsg());
            }
            all.addAll(logs);
        }
        plugin.afterImportData(pkIds, all);
        return all;
    }

    /** A new record of the entity from an imported row: fields converted to their types, entries row by row. */
    public static DynamicObject toRecord(String entity, Map<String, Object> row) {
        return fill(new DynamicObject(Metadata.entityType(entity)), row);
    }

    private static DynamicObject fill(DynamicObject obj, Map<String, Object> row) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p != null && "entry".equals(p.getFieldType()) && e.getValue() instanceof Collection) {
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (Collection<?>) e.getValue()) {
                    fill(entry.addNew(), (Map<String, Object>) r);
                }
            } else {
                obj.set(e.getKey(), convert(p, e.getValue()));
            }
        }
        return obj;
    }

    /**
     * Converts a value the way a field of its type holds it: numbers, dates, a loaded record for a reference, rows of
     * them for a multi-select reference.
     */
    public static Object convert(DynamicProperty p, Object value) {
        if (p == null || value == null) {
            return value;
        }
        String text = value.toString().trim();
        switch (p.getFieldType()) {
            case "decimal":
                return text.isEmpty() ? null : new BigDecimal(text);
            case "integer":
                return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
            case "long":
                return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return value instanceof Date || text.isEmpty() ? (text.isEmpty() ? null : value) : parseDate(value);
            case "text":
            case "combo":
                return value instanceof Date ? value : text;
            default:
                break;
        }
        if (p.getFieldType().endsWith("[]")) {
            return multi(p, value);
        }
        if (p.isReference() && !(value instanceof DynamicObject)) {
            Object id = value;
            if (value instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) value;
                id = m.get("id");
                // an imported reference names the property it is matched by (importprop), by default its number
                String by = m.get("importprop") != null ? m.get("importprop").toString() : "number";
                if (id == null && m.get(by) != null) {
                    List<DynamicObject> found = Store.find(p.getFieldType(), new QFilter[]{new QFilter(by, "=", m.get(by))});
                    return found.isEmpty() ? null : found.get(0);
                }
            }
            if (id == null || id.toString().trim().isEmpty() || "0".equals(id.toString().trim())) {
                return null;
            }
            DynamicObject ref = Store.get(p.getFieldType(), id);
            if (ref == null) {
                ref = new DynamicObject(new DynamicObjectType(p.getFieldType()));
                ref.set("id", Long.parseLong(id.toString().trim()));
            }
            return ref;
        }
        return value;
    }

    /** A multi-select reference ("entity[]") holds one row per record, the record under "fbasedataid". */
    private static Object multi(DynamicProperty p, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicProperty ref = new DynamicProperty("fbasedataid", p.getFieldType().replace("[]", ""), null);
        DynamicObjectType rowType = new DynamicObjectType(p.getName());
        rowType.addProperty(ref);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value.getClass().isArray() ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : items) {
            Object record = convert(ref, item);
            if (record != null) {
                rows.addNew().set("fbasedataid", record);
            }
        }
        return rows;
    }

    private static Date parseDate(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(value.toString().trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + value);
    }
}
