// Stand-in for the host platform's tab control: the tab page shown.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;

    public String getCurrentTab() {
        return currentTab;
    }

    /** The person opens a tab page. */
    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
    }
}
