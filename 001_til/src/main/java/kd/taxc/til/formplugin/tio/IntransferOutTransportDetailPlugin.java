/*
 * Fills entryentity with the rim_inv_transport record whose id arrives as the "invoiceid" custom
 * parameter. It runs once, after new data is created on the form, and writes the query rows into
 * the grid inside a beginInit/endInit batch before refreshing the view. If no record matches, the
 * model is left untouched.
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
 * @Description  抵扣明细表
 */
public class IntransferOutTransportDetailPlugin  extends AbstractFormPlugin {


    /**
     * Entity queried by initData.
     */
    private static final String RIM_INV_TRANSPORT = "rim_inv_transport";


    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    /**
     * The "invoiceid" parameter must be present and numeric. A missing one throws on toString, and
     * a non-numeric one throws NumberFormatException in Long.valueOf.
     */
    private void initData(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        QFilter invoiceidFilter = new QFilter("id", "=", Long.valueOf(customParams.get("invoiceid").toString()));

        //系统表字段
        String selectFields="id,org,tax_org,invoice_type,invoice_code,invoice_no,passenger_name,transport_deduction,tax_period,effective_tax_amount,invoice_date,total_amount,total_tax_amount,tax_rate,time,station_get_on,station_get_off";
        DynamicObjectCollection query = QueryServiceHelper.query(RIM_INV_TRANSPORT, selectFields, new QFilter[]{invoiceidFilter});
        // Returns before beginInit, so an empty result leaves any existing rows and the batch
        // state untouched.
        if(CollectionUtils.isEmpty(query)){
            return;
        }

        IDataModel model = this.getModel();
        model.beginInit();
        // Clearing inside the batch means the old rows and the new ones reach the client together
        // at updateView.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        // rowIndex follows the query order and matches the rows just created, starting at 0.
        int rowIndex = 0;
        for (DynamicObject dynamicObject : query) {
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("invoicecode", dynamicObject.getString("invoice_code"), rowIndex);
            model.setValue("invoiceno", dynamicObject.getString("invoice_no"), rowIndex);
            model.setValue("passengername", dynamicObject.getString("passenger_name"), rowIndex);
            model.setValue("transportdeduction", dynamicObject.getString("transport_deduction"), rowIndex);

            model.setValue("taxperiod", dynamicObject.getDate("tax_period"), rowIndex);
            model.setValue("transportdeduction", dynamicObject.getString("transport_deduction"), rowIndex);
            model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("invoicedate", dynamicObject.getDate("invoice_date"), rowIndex);
            model.setValue("time", dynamicObject.getString("time"), rowIndex);
            model.setValue("stationgeton", dynamicObject.getString("station_get_on"), rowIndex);
            model.setValue("stationgetoff", dynamicObject.getString("station_get_off"), rowIndex);
            rowIndex++;
        }


        model.endInit();
        // Needed because values written during beginInit/endInit are not pushed to the client on
        // their own.
        this.getView().updateView("entryentity");

    }
}
