/*
 * Lists air itinerary invoices of the chosen tax organizations whose transport_deduction is 1,
 * showing for each its effective, already signed and still signable tax. The list can be narrowed
 * by print number. Both initQueryData and the search listener load every matching record under
 * buildQFilter and hand it to showList, which rebuilds the grid; search filtering is done in
 * memory on the loaded records. Signed amounts come from getBillByOrgId and getSignedtaxamount of
 * ExtendInvoiceSignDialogPlugin. getInvoiceSignType reports the air sign type.
 */
package kd.taxc.til.formplugin.tio;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;

public class IntransferOutAirDialogPlugin extends ExtendInvoiceSignDialogPlugin{
    private static final String RIM_INV_AIR = "rim_inv_air";

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first, then the search box's enter event is routed
        // to searchListener.
        super.registerListener(e);
        Search searchAp = this.getControl("searchap");
        searchAp.addEnterListener(this::searchListener);
    }

    /**
     * Each search reloads the full result, not the rows already shown, so an earlier search never
     * narrows a later one.
     */
    private void searchListener(SearchEnterEvent evt) {
        //原始查询
        List<DynamicObject> dataResult = getDataResult();
        //搜索查询
        if (null == evt.getSearchFields()) showList(dataResult);
        else {
            //存储多个搜索关键字
            ArrayList<String> printnumValues = new ArrayList<>();
            // Each search field carries a list of values; all of them are collected so that a
            // record matching any one is kept.
            for (Map<String,Object> searchField : evt.getSearchFields()) {
                ArrayList valueList = (ArrayList) searchField.get("value");
                printnumValues.addAll(valueList);
            }
            // Keeps records whose print number contains any keyword as a substring; e.g. keywords
            // 12 and 98 keep 5123 and 7985 but drop 4567.
            dataResult = dataResult.stream().filter(e->printnumValues.stream().anyMatch(s->e.getString("print_num").contains(s))).collect(Collectors.toList());
            showList(dataResult);
        }
    }

    @Override
    public QFilter[] buildQFilter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams .get("orgid");
        String mainorg = (String) customParams .get("mainorg");
        // A given orgid is a string parsed into a single organization id; otherwise default ids
        // come from the parent view and mainorg.
        List<Long> orgIds = isNullOrEmpty(orgid)? getDefaultOrgIds(this.getView().getParentView(), mainorg) : Lists.newArrayList(Long.parseLong((String) customParams.get("orgid")));
        // An empty id list applies no organization limit and only requires tax_org to be set.
        QFilter orgFilter = orgIds.isEmpty() ? new QFilter("tax_org", "is not null", null) : new QFilter("tax_org", "in",orgIds);
        QFilter deductionPurposeFilter = new QFilter("transport_deduction", "in", new String[]{"1"});
        return new QFilter[]{orgFilter, deductionPurposeFilter};
    }

    @Override
    public void initQueryData() {
        List<DynamicObject> dataResult = getDataResult();
        showList(dataResult);
    }

    /**
     * Loads records with the listed fields under buildQFilter; a null or empty load becomes an
     * empty list, so callers can test size directly.
     */
    private List<DynamicObject> getDataResult() {
        String selectFields = "id,org,tax_org,invoice_type,print_num,eticket_no,air_num,customer_name,customer_id_no,tax_period,transport_deduction,effective_tax_amount,invoice_date,issue_date,filling_unit,agent_code,total_amount,invoice_amount,airport_construction_fee,fuel_surcharge,insurance_premium,other_amount,total_tax_amount,tax_rate,flight_num,destination,place_of_departure,air_time,seat_grade";
        DynamicObject[] records = BusinessDataServiceHelper.load(RIM_INV_AIR, selectFields, buildQFilter());
        if (records==null || records.length==0)  return Collections.emptyList();
        return Arrays.asList(records);
    }

    private void showList(List<DynamicObject> dataResult) {
        IDataModel model = this.getModel();
        // Rows are deleted before the empty check, so an empty result leaves an empty grid.
        model.deleteEntryData("entryentity");
        //空数据返回
        if (0 == dataResult.size()) return;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //查询组织下对应的系统内已签票金额
        DynamicObjectCollection bills = getBillByOrgId(customParams);
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", dataResult.size());
        //逐行设置查询出来的明细信息
        int rowIndex = 0;
        for (DynamicObject dynamicObject : dataResult) {
            model.setValue("taxorg",dynamicObject.get("tax_org"),rowIndex);
            model.setValue("org",dynamicObject.get("org"),rowIndex);
            model.setValue("invoicetype",dynamicObject.get("invoice_type"),rowIndex);
            model.setValue("printnum",dynamicObject.getString("print_num"),rowIndex);
            model.setValue("eticketno",dynamicObject.getString("eticket_no"),rowIndex);
            model.setValue("airnum",dynamicObject.getString("air_num"),rowIndex);
            model.setValue("customername",dynamicObject.getString("customer_name"),rowIndex);
            model.setValue("customeridno",dynamicObject.getString("customer_id_no"),rowIndex);
            model.setValue("taxperiod",dynamicObject.getDate("tax_period"),rowIndex);
            model.setValue("selectresult",dynamicObject.getString("transport_deduction"),rowIndex);
            //可签票字段三段
            BigDecimal effectivetaxamount = dynamicObject.getBigDecimal("effective_tax_amount");
            BigDecimal signedtaxamount = getSignedtaxamount(dynamicObject, bills);
            model.setValue("availtaxamount", effectivetaxamount, rowIndex);
            model.setValue("signedtaxamount", signedtaxamount, rowIndex);
            // Signable tax is effective minus signed; e.g. effective 90 and signed 30 give 60.
            model.setValue("cansigntaxamount", effectivetaxamount.subtract(signedtaxamount), rowIndex);
            model.setValue("airdate",dynamicObject.getDate("invoice_date"),rowIndex);
            model.setValue("issuedate",dynamicObject.getDate("issue_date"),rowIndex);
            model.setValue("fillingunit",dynamicObject.getString("filling_unit"),rowIndex);
            model.setValue("agentcode",dynamicObject.getString("agent_code"),rowIndex);
            model.setValue("totalamount",dynamicObject.getBigDecimal("total_amount"),rowIndex);
            model.setValue("invoiceamount",dynamicObject.getBigDecimal("invoice_amount"),rowIndex);
            model.setValue("airportconstructionfee",dynamicObject.getBigDecimal("airport_construction_fee"),rowIndex);
            model.setValue("fuelsurcharge",dynamicObject.getBigDecimal("fuel_surcharge"),rowIndex);
            model.setValue("insurancepremium",dynamicObject.getBigDecimal("insurance_premium"),rowIndex);
            model.setValue("otheramount",dynamicObject.getBigDecimal("other_amount"),rowIndex);
            model.setValue("taxamount",dynamicObject.getBigDecimal("total_tax_amount"),rowIndex);
            model.setValue("taxrate",dynamicObject.getBigDecimal("tax_rate"),rowIndex);
            model.setValue("flightnum",dynamicObject.getString("flight_num"),rowIndex);
            model.setValue("destination",dynamicObject.getString("destination"),rowIndex);
            model.setValue("placeofdeparture",dynamicObject.getString("place_of_departure"),rowIndex);
            model.setValue("airtime",dynamicObject.getString("air_time"),rowIndex);
            model.setValue("seatgrade",dynamicObject.getString("seat_grade"),rowIndex);
            //发票Id，用作详情查询
            model.setValue("invoiceid",dynamicObject.getLong("id"),rowIndex);
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
        //回到第一页
        EntryGrid entryentity = this.getControl("entryentity");
        // Paging restarts at the first page after every rebuild, so a search result is shown from
        // its top.
        entryentity.setPageIndex(1);
    }

    @Override
    public InvoiceSignTypeEnum getInvoiceSignType() {
        // Tells the shared sign dialog logic that this dialog signs air invoices.
        return InvoiceSignTypeEnum.airsign;
    }
}
