// Stand-in for the host platform's filter of one field on a list's filter panel: the values chosen for it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {

    private final List<Object> value = new ArrayList<>();

    public List<Object> getValue() {
        return value;
    }
}
