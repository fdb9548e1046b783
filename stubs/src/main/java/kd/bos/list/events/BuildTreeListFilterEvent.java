// Stand-in for the host platform's event of a tree list building its filter for a clicked node.
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }
}
