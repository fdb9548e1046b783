// Stand-in for the host platform's filter parameter of a list: its filter list plus one filter set on its own.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterParameter implements Serializable {

    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private final List<Map<String, List<Object>>> filters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** Replaces the filter set on its own (the list keeps its filter list). */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The filter values (FieldName, Value, Compare) the filters were built from. */
    public List<Map<String, List<Object>>> getFilters() {
        return filters;
    }

    /** Every filter it holds. */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}
