// Stand-in for the host platform's filter container of a list: its common columns (the list metadata's "filters"),
// the values the person chose in them, and the init and search events it raises. On a search the container is
// drawn again first (init, with the chosen values) and then raises the search; defaults are chosen at the first init.
// commonSearch is the search a client request asks for with its own conditions.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class FilterContainer extends Control {

    private String billFormId;
    private List<FilterColumn> columns;
    /** The compare type (a date code such as "63") a column's chosen value was given with, by field. */
    private final Map<String, Object> compares = new HashMap<>();
    private final List<Consumer<FilterContainerInitEvent>> initListeners = new ArrayList<>();
    private final List<Consumer<SearchClickEvent>> searchListeners = new ArrayList<>();
    private final List<Consumer<BeforeFilterF7SelectEvent>> beforeF7Listeners = new ArrayList<>();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void addFilterContainerInitListener(Consumer<FilterContainerInitEvent> listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(Consumer<SearchClickEvent> listener) {
        searchListeners.add(listener);
    }

    public void addBeforeF7SelectListener(Consumer<BeforeFilterF7SelectEvent> listener) {
        beforeF7Listeners.add(listener);
    }

    /** The common column of a field, or null. */
    public CommonFilterColumn getCommonFilterColumn(String fieldName) {
        for (FilterColumn column : columns) {
            if (column.getFieldName().equals(fieldName)) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }

    /** Draws the container: the list plug-ins' filterContainerInit and the init listeners. */
    public void init() {
        boolean first = columns == null;
        if (first) {
            columns = new ArrayList<>();
            JSONArray names = ((FormView) view).getMeta().getJSONArray("filters");
            for (Object name : names == null ? Collections.emptyList() : names) {
                columns.add(new CommonFilterColumn(name.toString()));
            }
        }
        FilterContainerInitEvent event = new FilterContainerInitEvent(this, columns);
        for (AbstractFormPlugin p : new ArrayList<>(((FormView) view).getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(new FilterContainerInitArgs(event));
            }
        }
        for (Consumer<FilterContainerInitEvent> l : new ArrayList<>(initListeners)) {
            l.accept(event);
        }
        if (first) {
            for (FilterColumn column : columns) {
                ((CommonFilterColumn) column).setSelectedValues(column.getDefaultValues());
            }
        }
    }

    /** The person chooses values in a common column (none clears it) and clicks search. */
    public void search(String fieldName, Object... values) {
        getCommonFilterColumn(fieldName).setSelectedValues(Arrays.asList(values));
        compares.remove(fieldName);
        init();
        raiseSearch(new ArrayList<>(), getCommonFilterValues());
    }

    /**
     * A search the client asks for with its own conditions ({FieldName, Value, Compare}): the common columns of the
     * same fields (by the first part of the field path) take the values, the container is drawn, the search raised.
     */
    public void commonSearch(List<Map<String, List<Object>>> fastFilter, List<Map<String, List<Object>>> commonFilter, String billFormId) {
        for (Map<String, List<Object>> condition : commonFilter) {
            String head = condition.get("FieldName").get(0).toString().split("\\.")[0];
            for (FilterColumn column : columns) {
                if (column.getFieldName().split("\\.")[0].equals(head)) {
                    ((CommonFilterColumn) column).setSelectedValues(condition.get("Value"));
                    List<Object> compare = condition.get("Compare");
                    compares.put(column.getFieldName(), compare == null || compare.isEmpty() ? "" : compare.get(0));
                }
            }
        }
        init();
        raiseSearch(fastFilter, commonFilter);
    }

    private void raiseSearch(List<Map<String, List<Object>>> fastFilter, List<Map<String, List<Object>>> commonFilter) {
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("fastfilter", new ArrayList<>(fastFilter));
        filterValues.put("customfilter", new ArrayList<>(commonFilter));
        filterValues.put("schemefilter", new ArrayList<>());
        SearchClickEvent event = new SearchClickEvent(this, filterValues);
        for (AbstractFormPlugin p : new ArrayList<>(((FormView) view).getPlugins())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerSearchClick(new FilterContainerSearchClickArgs(this, event));
            }
        }
        for (Consumer<SearchClickEvent> l : new ArrayList<>(searchListeners)) {
            l.accept(event);
        }
    }

    /** The values chosen in the common columns, one {FieldName, Value, Compare} per column, each with its compare type. */
    public List<Map<String, List<Object>>> getCommonFilterValues() {
        List<Map<String, List<Object>>> common = new ArrayList<>();
        for (FilterColumn column : columns) {
            Map<String, List<Object>> value = new LinkedHashMap<>();
            value.put("FieldName", Collections.singletonList(column.getFieldName()));
            value.put("Value", new ArrayList<>(((CommonFilterColumn) column).getSelectedValues()));
            value.put("Compare", Collections.singletonList(compares.getOrDefault(column.getFieldName(), "")));
            common.add(value);
        }
        return common;
    }
}
