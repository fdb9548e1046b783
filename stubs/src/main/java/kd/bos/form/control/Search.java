// Stand-in for the host platform's search box: a person types a text for some fields and presses enter.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.control.events.SearchEnterEvent;

public class Search extends Control {

    private final List<Consumer<SearchEnterEvent>> enterListeners = new ArrayList<>();

    public void addEnterListener(Consumer<SearchEnterEvent> listener) {
        enterListeners.add(listener);
    }

    /** The person searches the text in the fields (several fields: any of them); an empty text clears the search. */
    public void search(String text, String... fieldNames) {
        List<Map<String, Object>> fields = null;
        if (text != null && !text.isEmpty()) {
            Map<String, Object> field = new HashMap<>();
            field.put("fieldName", new ArrayList<>(Arrays.asList(fieldNames)));
            field.put("value", new ArrayList<>(Collections.singletonList(text)));
            fields = new ArrayList<>(Collections.singletonList(field));
        }
        SearchEnterEvent e = new SearchEnterEvent(this, fields);
        for (Consumer<SearchEnterEvent> l : new ArrayList<>(enterListeners)) {
            l.accept(e);
        }
    }
}
