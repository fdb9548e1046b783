// Stand-in for the host platform's report view: the filter panel (its columns from the metadata's "filters", set up by
// filterContainerInit), the query (beforeQuery, then the metadata's "query" plug-in on the ReportQueryParam), the rows
// it gave (typed by the metadata's "reportlistap" entry), the columns (afterCreateColumn), each cell's packageData,
// and the client methods a person's actions come through: setFilterValue, setFastFilterValue, search, select,
// hyperLinkClick.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {

    public static final String REPORT_LIST = "reportlistap";

    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final Map<String, FilterItemInfo> panel = new LinkedHashMap<>();
    private final List<Map<String, List<Object>>> fast = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private final List<AbstractReportColumn> columns = new ArrayList<>();
    private boolean filterReady;

    @Override
    public void init(FormShowParameter parameter, JSONObject meta, FormView parent) {
        super.init(parameter, meta, parent);
        ReportList list = new ReportList();
        list.init(REPORT_LIST, this);
        list.setReportModel(new IReportListModel() {
            public int getRowCount() {
                return rows.size();
            }

            public DynamicObject getRowData(int row) {
                return rows.get(row);
            }
        });
        controls.put(REPORT_LIST, list);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The rows of the last query. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The columns of the last query (with what afterCreateColumn hid). */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The value a cell shows after packageData. */
    public Object getCell(int row, String column) {
        return cells.get(row).get(column);
    }

    /** On opening the panel is set up (filterContainerInit, column defaults) and the report queries; later, it requeries. */
    @Override
    public void loadData() {
        if (!filterReady) {
            filterReady = true;
            List<FilterColumn> filterColumns = new ArrayList<>();
            JSONArray names = meta.getJSONArray("filters");
            for (Object name : names == null ? new JSONArray() : names) {
                filterColumns.add(new CommonFilterColumn(name.toString()));
            }
            FilterContainerInitEvent e = new FilterContainerInitEvent(this, filterColumns);
            fireReport(p -> p.filterContainerInit(e, queryParam));
            for (FilterColumn column : filterColumns) {
                if (column.getDefaultValue() != null) {
                    panel.put(column.getFieldName(), new FilterItemInfo(column.getFieldName(), "=", column.getDefaultValue()));
                }
            }
            applyPanel();
        }
        query();
    }

    /** The person sets a field of the filter panel (null clears it); search() queries with it. */
    public void setFilterValue(String field, String compareType, Object value) {
        if (value == null) {
            panel.remove(field);
        } else {
            panel.put(field, new FilterItemInfo(field, compareType, value));
        }
    }

    /** The person types values in the fast filter box of a field; search() queries with them. */
    public void setFastFilterValue(String field, Object... values) {
        Map<String, List<Object>> entry = new LinkedHashMap<>();
        entry.put("FieldName", new ArrayList<>(Arrays.asList(field)));
        entry.put("Value", new ArrayList<>(Arrays.asList(values)));
        fast.add(entry);
    }

    /** The person clicks search: filterContainerSearchClick, then the query with the panel's filter. */
    public void search() {
        request(() -> {
            FilterContainerSearchClickArgs e = new FilterContainerSearchClickArgs(this);
            fireReport(p -> p.filterContainerSearchClick(e));
            applyPanel();
            query();
        });
    }

    /** The person selects report rows by index. */
    public void select(int... rowIndexes) {
        ((ReportList) getControl(REPORT_LIST)).getEntryState().setSelectedRows(rowIndexes);
    }

    /** The person clicks the hyperlink in a cell. */
    public void hyperLinkClick(int row, String field) {
        ReportList list = getControl(REPORT_LIST);
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, field, row, rows.get(row));
        for (HyperLinkClickListener l : new ArrayList<>(list.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    private void applyPanel() {
        queryParam.getFilter().setFilterItems(new ArrayList<>(panel.values()));
        queryParam.getFilter().getFastFilter().getFastFilter().clear();
        queryParam.getFilter().getFastFilter().getFastFilter().addAll(fast);
        fast.clear();
    }

    private void query() {
        fireReport(p -> p.beforeQuery(queryParam));
        AbstractReportListDataPlugin source = (AbstractReportListDataPlugin) Host.newInstance(meta.getString("query"));
        source.setQueryParam(queryParam);
        DataSet data = source.query(queryParam, null);
        DynamicProperty entry = model.getDataEntity().getDynamicObjectType().getProperty(REPORT_LIST);
        DynamicObjectType rowType = entry != null ? entry.getItemType() : new DynamicObjectType(REPORT_LIST);
        String[] names = data.getRowMeta().getFieldNames();
        rows.clear();
        for (Row r : data) {
            DynamicObject row = new DynamicObject(rowType);
            for (String name : names) {
                row.set(name, Host.convert(rowType.getProperty(name), r.get(name)));
            }
            rows.add(row);
        }
        data.close();
        select();
        columns.clear();
        for (String name : names) {
            columns.add(new ReportColumn(name));
        }
        fireReport(p -> p.afterCreateColumn(new CreateColumnEvent(this, columns)));
        ReportList list = getControl(REPORT_LIST);
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> rowCells = new LinkedHashMap<>();
            for (AbstractReportColumn column : columns) {
                String name = ((ReportColumn) column).getFieldKey();
                PackageDataEvent cell = new PackageDataEvent(column, row, row.get(name));
                for (Consumer<PackageDataEvent> l : list.getPackageDataListeners()) {
                    l.accept(cell);
                }
                rowCells.put(name, cell.getFormatValue());
            }
            cells.add(rowCells);
        }
    }

    private void fireReport(Consumer<AbstractReportFormPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                event.accept((AbstractReportFormPlugin) p);
            }
        });
    }
}
