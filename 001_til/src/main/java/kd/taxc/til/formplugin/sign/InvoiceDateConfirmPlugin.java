/*
 * Stamps the selected input invoices as arrived or as signed, depending on the "itemkey" custom
 * parameter. initialize shows only the date field for that mode. On save, the records named by the
 * "selectrows" parameter are loaded and get the entered date, the current user's name and status
 * "1". They are then saved, the dialog closes and a success notice is shown on the parent view.
 */
package kd.taxc.til.formplugin.sign;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class InvoiceDateConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("save");
    }

    @Override
    public void initialize() {
        // "invoicearrivedsign" leaves only the arrival date visible; any other value, including
        // none, leaves only the sign date.
        String itemKey = getView().getFormShowParameter().getCustomParam("itemkey");
        if (StringUtils.equals("invoicearrivedsign", itemKey)) {
            getView().setVisible(Boolean.FALSE, new String[]{"signdate"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"arriveddate"});
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("save".equals(control.getKey())) {
            List<Object> selectRowsPkIds = getView().getFormShowParameter().getCustomParam("selectrows");
            String itemKey = getView().getFormShowParameter().getCustomParam("itemkey");
            // The field order in the select list matters: after "id", which is needed to load the
            // records, come the date, user and status fields, read back by index.
            String selectFields = null;
            Date targetDate = null;
            if ("invoicearrivedsign".equals(itemKey)) {
                selectFields = "id,invoicearriveddate,invoicearriveder,invoicearrivedstatus";
                targetDate = (Date) getModel().getValue("arriveddate");
            } else {
                selectFields = "id,receiptdate,receipter,signstatus";
                targetDate = (Date) getModel().getValue("signdate");
            }
            // Index 1 gets the date, index 2 the user name and index 3 the status in the loop
            // below.
            String[] targetFields = selectFields.split(",");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_invoice_input", selectFields, new QFilter[]{new QFilter("id", "in", selectRowsPkIds)});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                // A final copy is needed because the lambda cannot capture the reassigned
                // targetDate.
                Date finalTargetDate = targetDate;
                Arrays.stream(dynamicObjects).forEach(o -> {
                    o.set(targetFields[1], finalTargetDate);
                    o.set(targetFields[2], RequestContext.get().getUserName());
                    //到达或签收状态置为"1"
                    o.set(targetFields[3], "1");
                });
            }
            SaveServiceHelper.update(dynamicObjects);
            getView().close();
            // Shown on the parent because this dialog has just been closed.
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功！", "InvoiceDateConfirmPlugin_0", "taxc-til-formplugin", new Object[0]));
            // Passes the parent view, on which the success notice was just queued, to
            // sendFormAction.
            getView().sendFormAction(getView().getParentView());
        }
    }
}
