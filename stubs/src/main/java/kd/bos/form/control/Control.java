// Stand-in for the host platform's control: a keyed part of a form that keeps its listeners and raises their events.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {

    protected String key;
    protected IFormView view;
    protected final List<Object> clickListeners = new ArrayList<>();
    protected final List<Object> itemClickListeners = new ArrayList<>();

    /** Called by the host when it builds the form. */
    public void init(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(Object listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addItemClickListener(Object listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /** The user clicks the control. */
    public void click() {
        for (Object l : new ArrayList<>(clickListeners)) {
            ((AbstractFormPlugin) l).click(new EventObject(this));
        }
    }

    /** The user clicks an item of this toolbar; false when a listener cancelled it. */
    public boolean itemClick(String itemKey, String operationKey) {
        for (Object l : new ArrayList<>(itemClickListeners)) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
            ((AbstractFormPlugin) l).beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        for (Object l : new ArrayList<>(itemClickListeners)) {
            ((AbstractFormPlugin) l).itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }
}
