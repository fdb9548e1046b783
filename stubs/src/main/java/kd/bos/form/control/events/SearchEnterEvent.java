// Stand-in for the host platform's event of a person searching in a search box: the fields searched and the values.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class SearchEnterEvent extends EventObject {

    private final List<Map<String, Object>> searchFields;

    public SearchEnterEvent(Object source, List<Map<String, Object>> searchFields) {
        super(source);
        this.searchFields = searchFields;
    }

    /** Each searched field as {"fieldName": [field keys], "value": [texts]}; null when the box was emptied. */
    public List<Map<String, Object>> getSearchFields() {
        return searchFields;
    }
}
