// Stand-in for the tax base library's page helpers: opens a bill on a record, or a form, through the view; a form's
// plug-in hears it close under the form id as action id.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

public class PageShowCommon {

    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, Object> customParams,
                                BillOperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        parameter.setBillStatus(status);
        view.showForm(parameter);
    }

    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }
}
