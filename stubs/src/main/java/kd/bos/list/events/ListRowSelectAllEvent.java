// Stand-in for the host platform's select-all event of a list; its source is the list.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSelectAllEvent extends EventObject {

    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
