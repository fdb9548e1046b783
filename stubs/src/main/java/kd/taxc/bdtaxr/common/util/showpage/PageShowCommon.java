// Stand-in for the tax base library's page helpers: opens a bill on a record through the view.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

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
}
