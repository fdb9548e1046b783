/*
 * Fills a detail form with one air itinerary invoice when the form creates new data. initData
 * looks the invoice up by the invoiceid custom parameter, rebuilds the entryentity grid from the
 * record's fields, and refreshes the grid on the client.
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
 * 进项转出-航空运输电子客票行程单明细
 */
public class IntransferOutAirDetailPlugin extends AbstractFormPlugin {
    /**
     * Air itinerary invoice entity read by initData.
     */
    private static final String RIM_INV_AIR = "rim_inv_air";

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // invoiceid must be present in the custom parameters and parse as a long; since it filters
        // on id, the query returns at most one record.
        QFilter invoiceidFilter = new QFilter("id", "=", Long.valueOf(customParams.get("invoiceid").toString()));
        String selectFields = "id,org,tax_org,invoice_type,print_num,eticket_no,air_num,customer_name,customer_id_no,tax_period,transport_deduction,effective_tax_amount,invoice_date,issue_date,filling_unit,agent_code,total_amount,invoice_amount,airport_construction_fee,fuel_surcharge,insurance_premium,other_amount,total_tax_amount,tax_rate,flight_num,destination,place_of_departure,air_time,seat_grade,carrier";
        DynamicObjectCollection query = QueryServiceHelper.query(RIM_INV_AIR, selectFields, new QFilter[]{invoiceidFilter});
        // When no invoice matches, the grid is left as created and is not cleared.
        if (CollectionUtils.isEmpty(query)) {
            return;
        }
        IDataModel dataModel = getModel();
        // Clearing and refilling sit between beginInit and endInit, and updateView afterwards
        // sends the finished grid to the client.
        dataModel.beginInit();
        dataModel.deleteEntryData("entryentity");
        // One row is created for each result up front, so rowIndex in the loop addresses exactly
        // the rows made here.
        dataModel.batchCreateNewEntryRow("entryentity", query.size());
        //逐行设置查询出来的明细信息
        int rowIndex=0;
        for (DynamicObject dynamicObject : query) {
            dataModel.setValue("taxorg",dynamicObject.get("tax_org"),rowIndex);
            dataModel.setValue("org",dynamicObject.get("org"),rowIndex);
            dataModel.setValue("invoicetype",dynamicObject.get("invoice_type"),rowIndex);
            dataModel.setValue("printnum",dynamicObject.getString("print_num"),rowIndex);
            dataModel.setValue("eticketno",dynamicObject.getString("eticket_no"),rowIndex);
            dataModel.setValue("customername",dynamicObject.getString("customer_name"),rowIndex);
            dataModel.setValue("customeridno",dynamicObject.getString("customer_id_no"),rowIndex);
            // The form's airdate field takes the invoice date.
            dataModel.setValue("airdate",dynamicObject.getDate("invoice_date"),rowIndex);
            dataModel.setValue("issuedate",dynamicObject.getDate("issue_date"),rowIndex);
            dataModel.setValue("fillingunit",dynamicObject.getString("filling_unit"),rowIndex);
            dataModel.setValue("taxperiod",dynamicObject.getDate("tax_period"),rowIndex);
            dataModel.setValue("transportdeduction",dynamicObject.getString("transport_deduction"),rowIndex);
            // taxamount shows the total tax amount, not the effective tax amount.
            dataModel.setValue("taxamount",dynamicObject.getBigDecimal("total_tax_amount"),rowIndex);
            dataModel.setValue("invoiceamount",dynamicObject.getBigDecimal("invoice_amount"),rowIndex);
            dataModel.setValue("airportconstructionfee",dynamicObject.getBigDecimal("airport_construction_fee"),rowIndex);
            dataModel.setValue("fuelsurcharge",dynamicObject.getBigDecimal("fuel_surcharge"),rowIndex);
            dataModel.setValue("insurancepremium",dynamicObject.getBigDecimal("insurance_premium"),rowIndex);
            dataModel.setValue("otheramount",dynamicObject.getBigDecimal("other_amount"),rowIndex);
            dataModel.setValue("flightnum",dynamicObject.getString("flight_num"),rowIndex);
            dataModel.setValue("destination",dynamicObject.getString("destination"),rowIndex);
            dataModel.setValue("placeofdeparture",dynamicObject.getString("place_of_departure"),rowIndex);
            dataModel.setValue("airtime",dynamicObject.getString("air_time"),rowIndex);
            dataModel.setValue("seatgrade",dynamicObject.getString("seat_grade"),rowIndex);
            dataModel.setValue("carrier",dynamicObject.getString("carrier"),rowIndex);
            rowIndex++;
        }
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }
}
