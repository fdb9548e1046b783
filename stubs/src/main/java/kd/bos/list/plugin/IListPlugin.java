// Stand-in for the host platform's list plug-in contract.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;

public interface IListPlugin {

    default void setFilter(SetFilterEvent e) {
    }
}
