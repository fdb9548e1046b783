// Stand-in for the host platform's list view: the records of the list's entity that pass its filters, one cell per
// column (the metadata's "fields"), the selected rows, the left tree of a tree list, and operations on the selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST = "billlistap";
    public static final String TOOLBAR = "toolbarap";
    public static final String FILTER_CONTAINER = "filtercontainerap";

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final List<QFilter> treeFilters = new ArrayList<>();
    private TreeListModel treeModel;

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

    /** The person clicks the hyperlink of a field in the row of a record. */
    public void hyperLinkClick(String fieldName, Object pk) {
        BillList list = getControl(BILL_LIST);
        list.setCurrentSelectedRowInfo(new ListSelectedRow(pk));
        DynamicObject row = Store.get(getEntityId(), pk);
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, fieldName, rows.indexOf(row), row);
        request(() -> list.getHyperLinkListeners().forEach(l -> l.hyperLinkClick(e)));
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

    /** The person selects list rows by their primary keys. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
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

    /** The records the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The text a cell shows after packageData. */
    public Object getCell(int row, String column) {
        return cells.get(row).get(column);
    }

    /** The person clicks a node of the left tree: buildTreeListFilter, then the list reloads. */
    public void treeNodeClick(String nodeId) {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, nodeId);
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).buildTreeListFilter(e);
            }
        });
        treeFilters.clear();
        treeFilters.addAll(e.getQFilters());
        refresh();
    }

    /**
     * Reloads the list: setFilter on the plug-ins and the list's listeners (with the filters the list opened with, the
     * bill list's filter parameter and the tree's), the query, then each cell's packageData.
     */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
        }
        BillList list = getControl(BILL_LIST);
        filters.addAll(list.getFilterParameter().all());
        filters.addAll(treeFilters);
        SetFilterEvent e = new SetFilterEvent(this, filters);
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
        Store.sort(rows, e.getOrderBy());
        cells.clear();
        JSONObject columns = meta.getJSONObject("fields");
        // the cells come from the data provider (a plug-in may put in its own), one flat row per record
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
            for (String column : columns == null ? Collections.<String>emptySet() : columns.keySet()) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column), row, data.get(i).get(column));
                fire(p -> {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).packageData(cell);
                    }
                });
                for (Consumer<PackageDataEvent> l : list.getPackageDataListeners()) {
                    l.accept(cell);
                }
                rowCells.put(column, cell.getFormatValue());
            }
            cells.add(rowCells);
        }
    }

    /** The list's toolbar reaches every list plug-in, as the list registers them. */
    @Override
    public void itemClick(String toolbarKey, String itemKey) {
        for (AbstractFormPlugin p : plugins) {
            ((Control) getControl(toolbarKey)).addItemClickListener(p);
        }
        super.itemClick(toolbarKey, itemKey);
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
