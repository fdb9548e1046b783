// Stand-in for the host platform's bill list control. On a list page it refreshes and selects through its list view;
// embedded in a form it lists the records of the entity its control metadata names ({"type": "BillList",
// "billFormId": ...}) that pass its filter parameter and set-filter listeners, and keeps its own selection. It keeps
// the listeners that the list raises (set-filter, cell, row click, hyperlink...), the filters of its last query and the
// row last clicked, and has the client methods a person's ticking comes through.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.host.Store;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<Consumer<ListRowSelectAllEvent>> selectAllListeners = new ArrayList<>();
    private final List<Consumer<EventObject>> clearSelectionListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private FilterParameter filterParameter = new FilterParameter();
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private ListSelectedRow currentRow;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();

    public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
        setFilterListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addListRowSelectAllListeners(Consumer<ListRowSelectAllEvent> listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(Consumer<EventObject> listener) {
        clearSelectionListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public List<Consumer<SetFilterEvent>> getSetFilterListeners() {
        return setFilterListeners;
    }

    public List<Consumer<PackageDataEvent>> getPackageDataListeners() {
        return packageDataListeners;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The filters of the list's last query, as the client asked for it. */
    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    /** The filters of the list's last query. */
    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    /** The row the person last clicked. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentRow = row;
    }

    public void clearEntryState() {
        currentRow = null;
    }

    /** Whether this is the list of a list page (which loads and selects its rows). */
    private boolean onListPage() {
        return view instanceof ListView && ListView.BILL_LIST.equals(key);
    }

    public void refresh() {
        if (onListPage()) {
            ((IListView) view).refresh();
            return;
        }
        SetFilterEvent e = new SetFilterEvent(this, filterParameter.all());
        for (Consumer<SetFilterEvent> l : new ArrayList<>(setFilterListeners)) {
            l.accept(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        rows = Store.find(getEntityId(), all.toArray(new QFilter[0]));
    }

    /** Reloads the rows (as refresh does). */
    public void refreshData() {
        refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return onListPage() ? ((IListView) view).getSelectedRows() : selectedRows;
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    public String getEntityId() {
        if (onListPage()) {
            return view.getEntityId();
        }
        JSONObject declared = ((FormView) view).getMeta().getJSONObject("controls");
        Object control = declared == null ? null : declared.get(key);
        return control instanceof JSONObject ? ((JSONObject) control).getString("billFormId") : null;
    }

    /** The records the list shows. */
    public List<DynamicObject> getRows() {
        return onListPage() ? ((ListView) view).getRows() : rows;
    }

    /** The person ticks rows by their primary keys (the rows clicked): the row-click listeners hear it. */
    public void select(Object... pks) {
        ListSelectedRowCollection selection = getSelectedRows();
        selection.clear();
        for (Object pk : pks) {
            selection.add(new ListSelectedRow(pk));
        }
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(new ListRowClickEvent(this));
        }
    }

    /** The person ticks "select all": every row shown is selected, and the select-all listeners hear it. */
    public void selectAll() {
        ListSelectedRowCollection selection = getSelectedRows();
        selection.clear();
        for (DynamicObject row : getRows()) {
            selection.add(new ListSelectedRow(row.getPkValue()));
        }
        for (Consumer<ListRowSelectAllEvent> l : new ArrayList<>(selectAllListeners)) {
            l.accept(new ListRowSelectAllEvent(this));
        }
    }
}
