// Stand-in for the host platform's list view: the records of the list's entity that pass its filters, one cell per
// column (the metadata's "fields"; one line per entry row when they show entry fields), the selected rows (first
// those it opened with), the left tree of a tree list, the filter panel's filters, hyperlink clicks, and operations on
// the selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST = "billlistap";
    public static final String TOOLBAR = "toolbarap";
    public static final String FILTER_CONTAINER = "filtercontainerap";

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private TreeListModel treeModel;
    private final ControlFilters controlFilters = new ControlFilters();

    @Override
    public void init(FormShowParameter parameter, JSONObject meta, FormView parent) {
        super.init(parameter, meta, parent);
        if (meta.getString("tree") != null) {
            treeModel = new TreeListModel(meta.getString("tree"));
        }
        if (!controls.containsKey(BILL_LIST)) {
            BillList list = new BillList();
            list.init(BILL_LIST, this);
            controls.put(BILL_LIST, list);
        }
        if (meta.containsKey("filters") && !controls.containsKey(FILTER_CONTAINER)) {
            FilterContainer filter = new FilterContainer();
            filter.init(FILTER_CONTAINER, this);
            controls.put(FILTER_CONTAINER, filter);
        }
        if (parameter instanceof ListShowParameter) {
            selectedRows.addAll(((ListShowParameter) parameter).getListSelectedRowCollection());
        }
    }

    /**
     * A list with filters (the metadata's "filters" are the common columns) draws its filter container before its
     * data is bound, and opens filtered by the columns' default values.
     */
    @Override
    public void initControls() {
        if (controls.containsKey(FILTER_CONTAINER)) {
            FilterContainer filter = getControl(FILTER_CONTAINER);
            filter.init();
            ((BillList) getControl(BILL_LIST)).setFilterParameter(new FilterModel().getCommonFilterParameter(filter.getCommonFilterValues()));
        }
    }

    /** The person chooses values in a common filter column (none clears it) and clicks search. */
    public void search(String fieldName, Object... values) {
        request(() -> ((FilterContainer) getControl(FILTER_CONTAINER)).search(fieldName, values));
    }

    /** The person clicks the hyperlink of a field in the row of a record: the list's listeners, then billListHyperLinkClick. */
    public void hyperLinkClick(String fieldName, Object pk) {
        BillList list = getControl(BILL_LIST);
        list.setCurrentSelectedRowInfo(new ListSelectedRow(pk));
        DynamicObject row = Store.get(getEntityId(), pk);
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(list, fieldName, rows.indexOf(row), row, new ListSelectedRow(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(e, fieldName);
        request(() -> {
            list.getHyperLinkListeners().forEach(l -> l.hyperLinkClick(e));
            fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            });
        });
    }

    /** The filter panel's filters: a test sets one as a person choosing values in the panel. */
    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    public String getEntityId() {
        String entity = meta == null ? null : meta.getString("entity");
        return entity != null ? entity : getBillFormId();
    }

    @Override
    public String getBillFormId() {
        String bill = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return bill != null ? bill : meta.getString("entity");
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The person selects list rows by their primary keys (in a single-select list, only the first). */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
            if (parameter instanceof ListShowParameter && !((ListShowParameter) parameter).isMultiSelect()) {
                return;
            }
        }
    }

    /** The person clicks a button; OK in a lookup list returns the selected rows to the form that opened it. */
    @Override
    public void click(String key) {
        if ("btnok".equals(key) && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).isLookUp()) {
            returnDataToParent(selectedRows);
            close();
            return;
        }
        super.click(key);
    }

    /** The lines the list shows (records, or record and entry row). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The text a cell shows after packageData. */
    public Object getCell(int row, String column) {
        return cells.get(row).get(column);
    }

    /**
     * Reloads the list: setFilter on the plug-ins and the list's listeners (with the filters the list opened with, the
     * bill list's filter parameter), the query, then each cell's packageData.
     */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            if (((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
                filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
            }
        }
        for (Map.Entry<String, ControlFilter> f : controlFilters.getFilters().entrySet()) {
            if (!f.getValue().getValue().isEmpty()) {
                filters.add(new QFilter(f.getKey(), "in", f.getValue().getValue()));
            }
        }
        BillList list = getControl(BILL_LIST);
        filters.addAll(list.getFilterParameter().all());
        SetFilterEvent e = new SetFilterEvent(list, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        for (Consumer<SetFilterEvent> l : list.getSetFilterListeners()) {
            l.accept(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        list.getQueryFilterParameter().setQFilters(new ArrayList<>(all));
        list.getClientQueryFilterParameter().setQFilters(new ArrayList<>(all));
        rows = Store.find(getEntityId(), all.toArray(new QFilter[0]));
        cells.clear();
        JSONObject columns = meta.getJSONObject("fields");
        Map<String, String> entryPaths = entryPaths(columns == null ? Collections.<String>emptySet() : columns.keySet());
        if (!entryPaths.isEmpty()) {
            rows = lines(rows, entryPaths);
        }
        // the cells come from the data provider (a plug-in may put in its own), one flat row per line
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(providerArgs);
            }
        });
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.load(rows, columns == null ? Collections.<String>emptySet() : columns.keySet());
        DynamicObjectCollection data = provider.getData(0, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> rowCells = new LinkedHashMap<>();
            Map<String, Object> held = new HashMap<>();
            for (String column : columns == null ? Collections.<String>emptySet() : columns.keySet()) {
                held.put(column, first(Store.values(row, column, Collections.emptyMap())));
            }
            for (String column : columns == null ? Collections.<String>emptySet() : columns.keySet()) {
                Object packed = entryPaths.containsKey(column) ? row.get(entryPaths.get(column)) : data.get(i).get(column);
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column), row, packed);
                fire(p -> {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(cell);
                    }
                });
                for (Consumer<PackageDataEvent> l : list.getPackageDataListeners()) {
                    l.accept(cell);
                }
                Object now = first(Store.values(row, column, Collections.emptyMap()));
                // a plug-in may pack a cell by changing the row's value (in any cell's event) rather than the value shown
                rowCells.put(column, cell.getFormatValue() == packed && now != held.get(column) ? now : cell.getFormatValue());
            }
            cells.add(rowCells);
        }
    }

    /** The columns that show entry fields, with their paths ("entryentity.amount"). */
    private Map<String, String> entryPaths(Iterable<String> columns) {
        Map<String, String> paths = new LinkedHashMap<>();
        DynamicObjectType type = Metadata.entityType(getEntityId());
        for (String column : columns) {
            for (DynamicProperty p : type.getProperty(column) == null ? type.getProperties() : Collections.<DynamicProperty>emptyList()) {
                if (p.getItemType() != null && p.getItemType().getProperty(column) != null) {
                    paths.put(column, p.getName() + "." + column);
                }
            }
        }
        return paths;
    }

    /** One line per entry row (a record with none gives one line), its row data holding the entry fields by path. */
    private static List<DynamicObject> lines(List<DynamicObject> records, Map<String, String> entryPaths) {
        String entry = entryPaths.values().iterator().next().split("\\.")[0];
        List<DynamicObject> lines = new ArrayList<>();
        for (DynamicObject record : records) {
            List<DynamicObject> entryRows = record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                DynamicObject line = new DynamicObject(record.getDynamicObjectType());
                line.getValues().putAll(record.getValues());
                entryPaths.forEach((column, path) -> line.set(path, entryRow == null ? null : entryRow.get(column)));
                lines.add(line);
            }
        }
        return lines;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** The list's toolbar reaches every list plug-in, as the list registers them. */
    @Override
    public void itemClick(String toolbarKey, String itemKey) {
        for (AbstractFormPlugin p : plugins) {
            ((Control) getControl(toolbarKey)).addItemClickListener(p);
        }
        super.itemClick(toolbarKey, itemKey);
    }

    @Override
    protected Collection<Object> operationBillIds() {
        return Arrays.asList(selectedRows.getPrimaryKeyValues());
    }

    /** An operation on the selected rows, read from the store. */
    @Override
    protected OperationResult executeOperation(String operateKey, OperateOption option) {
        List<DynamicObject> data = new ArrayList<>();
        for (Object pk : selectedRows.getPrimaryKeyValues()) {
            DynamicObject obj = Store.get(getEntityId(), pk);
            if (obj != null) {
                data.add(obj);
            }
        }
        OperationResult result = Operations.execute(operateKey, getEntityId(), data.toArray(new DynamicObject[0]), option);
        refresh();
        return result;
    }

    @Override
    public void loadData() {
        refresh();
    }
}
