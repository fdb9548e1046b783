// Stand-in for the host platform's tab control: its pages (control metadata {"type": "Tab", "tabs": [page keys]},
// the first current at the start), the current page, and the listeners told when a page is selected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {

    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    public String getCurrentTab() {
        Object declared = ((FormView) view).getMeta().getJSONObject("controls").get(key);
        if (currentTab == null && declared instanceof JSONObject && ((JSONObject) declared).getJSONArray("tabs") != null) {
            currentTab = ((JSONObject) declared).getJSONArray("tabs").getString(0);
        }
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /**
     * A page is selected (by a plug-in, or by the host as the form opens): the client shows it once the request is
     * answered, and the listeners hear tabSelected then.
     */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        ((FormView) view).afterRequest(() -> fireSelected(tabKey));
    }

    /** The person clicks a page. */
    public void select(String tabKey) {
        ((FormView) view).request(() -> {
            currentTab = tabKey;
            fireSelected(tabKey);
        });
    }

    private void fireSelected(String tabKey) {
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
