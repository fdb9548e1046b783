// Stand-in for the host platform's bill list control: it refreshes and selects through its list view, and keeps the
// set-filter and cell listeners that the list raises.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;

public class BillList extends Control {

    private final List<Consumer<SetFilterEvent>> setFilterListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public void addSetFilterListener(Consumer<SetFilterEvent> listener) {
        setFilterListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public List<Consumer<SetFilterEvent>> getSetFilterListeners() {
        return setFilterListeners;
    }

    public List<Consumer<PackageDataEvent>> getPackageDataListeners() {
        return packageDataListeners;
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void clearSelection() {
        ((IListView) view).getSelectedRows().clear();
    }

    public String getEntityId() {
        return view.getEntityId();
    }
}
