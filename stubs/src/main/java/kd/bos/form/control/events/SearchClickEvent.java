// Stand-in for the host platform's filter search event: the values searched with and the model that turns them into
// filters.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterModel;

public class SearchClickEvent extends EventObject {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterModel filterModel = new FilterModel();

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** The values by kind: "fastfilter", "customfilter" (the common columns) and "schemefilter". */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterModel getFilterModel() {
        return filterModel;
    }
}
