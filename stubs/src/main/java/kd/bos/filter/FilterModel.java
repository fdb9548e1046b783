// Stand-in for the host platform's filter model: turns the filter container's values into query filters.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class FilterModel {

    public FilterParameter getFastFilterParameter(List<Map<String, List<Object>>> values) {
        return toParameter(values, false);
    }

    public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> values) {
        return toParameter(values, true);
    }

    public FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> values) {
        return toParameter(values, true);
    }

    /**
     * One filter per field that has a value: FieldName = Value for one value, FieldName in (values) for several
     * (Compare, when given, is the comparison); fields without a value filter nothing.
     */
    private static FilterParameter toParameter(List<Map<String, List<Object>>> values, boolean byId) {
        FilterParameter parameter = new FilterParameter();
        if (values == null) {
            return parameter;
        }
        for (Map<String, List<Object>> value : values) {
            parameter.getFilters().add(value);
            List<Object> chosen = new ArrayList<>();
            for (Object v : value.get("Value")) {
                if (v != null && !v.toString().isEmpty()) {
                    chosen.add(v);
                }
            }
            if (chosen.isEmpty()) {
                continue;
            }
            List<Object> compare = value.get("Compare");
            String cp = compare == null || compare.isEmpty() || compare.get(0).toString().isEmpty() ? null : compare.get(0).toString();
            if ("63".equals(cp)) {
                // the one date code the project sends: the current month, as its default invoice date filter
                String dateField = value.get("FieldName").get(0).toString();
                Date first = DateUtils.getFirstDateOfMonth(new Date());
                parameter.getQFilters().add(new QFilter(dateField, ">=", first).and(new QFilter(dateField, "<", DateUtils.addMonth(first, 1))));
                continue;
            }
            // a basedata column ("org.name") filters by the referenced record's id, the value its drop-down gives;
            // a fast filter keeps its field, as the text is typed
            String field = value.get("FieldName").get(0).toString();
            field = byId ? field.replaceAll("\\.(name|number)$", "") : field;
            if (chosen.size() == 1) {
                parameter.getQFilters().add(new QFilter(field, cp == null ? "=" : cp, chosen.get(0)));
            } else {
                parameter.getQFilters().add(new QFilter(field, cp == null ? "in" : cp, chosen));
            }
        }
        return parameter;
    }
}
