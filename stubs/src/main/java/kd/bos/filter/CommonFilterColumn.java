// Stand-in for the host platform's common (always shown) filter column: its kind, drop-down items and the values the
// person chose.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private String type;
    private boolean mustInput;
    private boolean multi = true;
    private List<ComboItem> comboItems = new ArrayList<>();
    /** The values chosen in the column (plug-ins read this field by reflection). */
    private List<Object> selectedCommomFilterFieldValues = new ArrayList<>();

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<Object> getSelectedValues() {
        return selectedCommomFilterFieldValues;
    }

    public void setSelectedValues(List<Object> values) {
        this.selectedCommomFilterFieldValues = new ArrayList<>(values);
    }
}
