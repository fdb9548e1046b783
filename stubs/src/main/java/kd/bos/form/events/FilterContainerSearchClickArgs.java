// Stand-in for the host platform's event of the filter panel's search being clicked: the values searched with and the
// model that turns them into filters (a list's filter container gives them).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterModel;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {

    private final SearchClickEvent event;

    public FilterContainerSearchClickArgs(Object source) {
        this(source, null);
    }

    public FilterContainerSearchClickArgs(Object source, SearchClickEvent event) {
        super(source);
        this.event = event;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return event.getFilterValues();
    }

    public FilterModel getFilterModel() {
        return event.getFilterModel();
    }
}
