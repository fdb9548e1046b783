/*
 * Fills a detail form with one invoice, whose id arrives in the form's custom parameter invoiceid.
 * The same id filter is run against two invoice entities, special and toll, and the results are
 * merged into one collection. Each merged record then becomes one entry row, with the source
 * fields copied to the form's field keys.
 */
package kd.taxc.til.formplugin.tio;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 可抵扣进项详情
 */
public class IntransferOutInvoiceDetailPlugin extends AbstractFormPlugin {

    private static final String RIM_INV_SPECIAL = "rim_inv_special";
    private static final String RIM_INV_TOLL = "rim_inv_toll";

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // invoiceid must be present in the custom parameters; its string form is parsed as a long.
        QFilter qFilter = new QFilter("id", "=",  Long.valueOf(customParams.get("invoiceid").toString()));
        DynamicObjectCollection resultList = new DynamicObjectCollection();
        String selectFields="org,tax_org,invoice_type,invoice_code,invoice_no,saler_name,saler_tax_no,invoice_status,invoice_amount,total_tax_amount,total_amount,invoice_date";
        DynamicObjectCollection query = QueryServiceHelper.query(RIM_INV_SPECIAL, selectFields, new QFilter[]{qFilter});
        // Both entities are queried with the same id, so the rows come from whichever entity holds
        // that id; a match in both gives two rows.
        resultList.addAll(query);
        String tollSelectFields="org,tax_org,invoice_type,invoice_code,invoice_no,saler_name,saler_tax_no,invoice_status,invoice_amount,total_tax_amount,total_amount,invoice_date";
        DynamicObjectCollection tollQuery = QueryServiceHelper.query(RIM_INV_TOLL, tollSelectFields, new QFilter[]{qFilter});
        resultList.addAll(tollQuery);
        // When neither entity has the id, the form keeps its default entry untouched.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        IDataModel model = this.getModel();
        model.beginInit();
        // Existing rows are cleared and exactly one row per record is created, so rowIndex,
        // counting from 0, always points at a created row.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", resultList.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : resultList) {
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
        // The entry is refreshed after endInit so the values written during initialization appear
        // on the client.
        this.getView().updateView("entryentity");
    }


}
