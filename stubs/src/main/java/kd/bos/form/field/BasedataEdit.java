// Stand-in for the host platform's basedata (reference) field editor: keeps the listeners of its picker, and opens
// the picker (the referenced entity's list) when a person asks for it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The person opens the picker: the listeners may filter or cancel it; else the referenced entity's list opens. */
    public void openF7() {
        DynamicProperty property = view.getModel().getDataEntity().getDynamicObjectType().getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getFieldType().replace("[]", ""));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(event);
        }
        if (!event.isCancel()) {
            view.showForm(parameter);
        }
    }
}
