// Stand-in for the host platform's helper that builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The list of a bill form; a lookup list (isLookUp) returns the rows picked in it. The F7 style is not kept. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isLookUp, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(isLookUp ? "bos_listf7" : "bos_list");
        parameter.setBillFormId(billFormId);
        parameter.setLookUp(isLookUp);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
