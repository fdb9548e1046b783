// Stand-in for the host platform's drop-down field control: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The items the drop-down offers now. */
    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
