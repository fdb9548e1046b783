/*
 * Fills a detail form for one railway electronic ticket, whose id comes from the form's custom
 * parameter invoiceid. A single query on the train-ticket entity loads the record, and each result
 * becomes one entry row with the ticket's fields copied to the form's keys.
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
 * 铁路电子客票
 */
public class IntransferOutTrainDetailPlugin extends AbstractFormPlugin {

    private static final String RIM_INV_TRAIN = "rim_inv_train";

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // invoiceid must be present in the custom parameters; its string form is parsed as a long.
        QFilter qFilter = new QFilter("id", "=",  Long.valueOf(customParams.get("invoiceid").toString()));
        String selectFields="id,org,tax_org,invoice_type,sequence_no,train_num,tax_period,transport_deduction,effective_tax_amount,invoice_date,train_time,passenger_name,total_amount,total_tax_amount,tax_rate,seat_grade,station_get_on,station_get_off";
        DynamicObjectCollection query = QueryServiceHelper.query(RIM_INV_TRAIN, selectFields, new QFilter[]{qFilter});
        // No matching ticket leaves the form's default entry untouched.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel model = this.getModel();
        model.beginInit();
        // The entry is cleared and one row per queried record is pre-created, so rowIndex,
        // counting from 0, addresses each new row in order.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", query.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : query) {
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("sequenceno", dynamicObject.getString("sequence_no"), rowIndex);
            model.setValue("trainnum", dynamicObject.getString("train_num"), rowIndex);
            // The tax period and invoice date are copied as dates, while the train time is copied
            // as a string.
            model.setValue("taxperiod", dynamicObject.getDate("tax_period"), rowIndex);
            model.setValue("transportdeduction", dynamicObject.getString("transport_deduction"), rowIndex);
            model.setValue("invoicedate", dynamicObject.getDate("invoice_date"), rowIndex);
            model.setValue("traintime", dynamicObject.getString("train_time"), rowIndex);
            model.setValue("passengername", dynamicObject.getString("passenger_name"), rowIndex);
            model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("seatgrade", dynamicObject.getString("seat_grade"), rowIndex);
            model.setValue("stationgeton", dynamicObject.getString("station_get_on"), rowIndex);
            model.setValue("stationgetoff", dynamicObject.getString("station_get_off"), rowIndex);
            rowIndex++;

        }
        model.endInit();
        // The entry is refreshed after endInit so the rows written during initialization appear on
        // the client.
        this.getView().updateView("entryentity");
    }


}
