// Stand-in for the host platform's filter column of a list's filter panel: the field it filters and its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilterColumn {

    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The first default value, or null. */
    public String getDefaultValue() {
        return defaultValues.isEmpty() ? null : String.valueOf(defaultValues.get(0));
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = defaultValue == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(defaultValue));
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = new ArrayList<>(defaultValues);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
