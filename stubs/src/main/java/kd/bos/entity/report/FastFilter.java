// Stand-in for the host platform's report fast filter: each entry {"FieldName": [...], "Value": [...]}, and its
// conditions (field like %value%, the values of one entry joined with or).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FastFilter implements Serializable {

    private final List<Map<String, List<Object>>> fastFilter = new ArrayList<>();

    public List<Map<String, List<Object>>> getFastFilter() {
        return fastFilter;
    }

    public List<QFilter> getQFilters() {
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, List<Object>> entry : fastFilter) {
            QFilter filter = null;
            for (Object field : entry.get("FieldName")) {
                for (Object value : entry.get("Value")) {
                    QFilter like = new QFilter(String.valueOf(field), "like", "%" + value + "%");
                    filter = filter == null ? like : filter.or(like);
                }
            }
            if (filter != null) {
                filters.add(filter);
            }
        }
        return filters;
    }
}
