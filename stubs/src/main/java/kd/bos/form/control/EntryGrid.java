// Stand-in for the host platform's entry grid: the grid of a form's entry, whose cells its package-data listeners
// format for display.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.report.ReportList;

public class EntryGrid extends Control {

    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int pageIndex = 1;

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

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The selected rows, as the grid's entry state. */
    public ReportList.EntryState getEntryState() {
        ReportList.EntryState state = new ReportList.EntryState();
        state.setSelectedRows(getSelectRows());
        return state;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** The person selects the rows (none clears the selection) by clicking them: the row-click listeners hear it. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
        RowClickEvent e = new RowClickEvent(this, rows.length == 0 ? -1 : rows[rows.length - 1]);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }
}
