// Stand-in for the host platform's event raised before a basedata picker opens.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    public BeforeF7SelectEvent(Object source) {
        super(source);
    }
}
