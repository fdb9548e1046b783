// Stand-in for the host platform's report filter: the panel's items, the conditions the query runs with (the
// items' own, until a plug-in sets others) and the fast filter.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {

    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private FastFilter fastFilter = new FastFilter();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** Sets the panel's items, and the conditions from them (field compareType value). */
    public void setFilterItems(List<FilterItemInfo> filterItems) {
        this.filterItems = filterItems;
        qFilters = new ArrayList<>();
        for (FilterItemInfo item : filterItems) {
            qFilters.add(new QFilter(item.getPropName(), item.getCompareType(), item.getValue()));
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }
}
