// Stand-in for the host platform's close callback: which plug-in hears a child form close, under which action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {

    private final transient Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
