// Stand-in for the host platform's entry grid: the grid of a form's entry, whose cells its package-data listeners
// format for display.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;

public class EntryGrid extends Control {

    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** The text a cell shows: the row's value as the package-data listeners format it (the source is the field's control). */
    public Object getCell(int row, String field) {
        DynamicObject rowData = view.getModel().getEntryRowEntity(key, row);
        PackageDataEvent e = new PackageDataEvent(view.getControl(field), rowData, rowData.get(field));
        for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
            l.accept(e);
        }
        return e.getFormatValue();
    }
}
