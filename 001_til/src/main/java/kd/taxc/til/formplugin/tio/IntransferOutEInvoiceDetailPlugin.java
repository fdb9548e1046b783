/*
 * Shows the header fields of one ordinary invoice in the dialog's entry grid once the dialog's new
 * data is created. The invoice is chosen by the invoiceid show parameter. initData queries
 * rim_inv_ordinary by that id and writes one grid row per result.
 */
package kd.taxc.til.formplugin.tio;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/** 发票明细列表弹出框
 */
public class IntransferOutEInvoiceDetailPlugin extends AbstractFormPlugin {

    private static final String RIM_INV_ORDINARY = "rim_inv_ordinary";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 绑定单据
        initData();
    }



    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The invoiceid parameter is read through its string form and parsed as a long, so a
        // non-numeric value throws NumberFormatException.
        QFilter invoiceidFilter = new QFilter("id", QCP.equals, Long.valueOf(customParams.get("invoiceid").toString()));
        String selectFields = "org,tax_org,invoice_type,invoice_code,invoice_no,saler_name,saler_tax_no,invoice_status," +
                "invoice_amount,total_tax_amount,total_amount,invoice_date";
        // Reads only the listed fields; unlike the sign dialogs, there is no tax period, effective
        // tax amount or goods name.
        DynamicObjectCollection query = QueryServiceHelper.query(RIM_INV_ORDINARY, selectFields, new QFilter[]{invoiceidFilter});
        if (CollectionUtils.isEmpty(query)) {
            // When no invoice has that id, the grid is left as created, with no rows cleared or
            // added.
            return;
        }
        IDataModel model = this.getModel();
        model.beginInit();
        // Clearing inside the init block and then creating query.size() rows keeps row indexes
        // aligned with the loop counter.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : query) {
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("salername", dynamicObject.getString("saler_name"), rowIndex);
            model.setValue("salertaxno", dynamicObject.getString("saler_tax_no"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("invoicecode", dynamicObject.getString("invoice_code"), rowIndex);
            model.setValue("invoiceno", dynamicObject.getString("invoice_no"), rowIndex);
            model.setValue("invoiceamount", dynamicObject.getBigDecimal("invoice_amount"), rowIndex);
            model.setValue("taxamount", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
            model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("invoicedate", dynamicObject.getDate("invoice_date"), rowIndex);
            model.setValue("invoicestatus", dynamicObject.getString("invoice_status"), rowIndex);

            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

}
