/*
 * Lists train-ticket invoices from rim_inv_train in the dialog's entryentity grid, one row per
 * invoice, with available, already-signed and still-signable tax. Both initQueryData and the
 * search box's enter listener go the same way: getDataResult loads the records through
 * buildQFilter, and showList rebuilds the grid from that list. A search narrows the loaded list in
 * memory by sequence number. Each refresh fetches the bills once with getBillByOrgId, then reuses
 * them for every row's signed amount.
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

/**
 * @Description  火车票票选单弹出窗体
 */
public class IntransferOutTrainDialogPlugin extends ExtendInvoiceSignDialogPlugin {


    /**
     * Entity queried by getDataResult; the field names in its select list and filters belong to
     * this entity.
     */
    private static final String RIM_INV_TRAIN = "rim_inv_train";

    @Override
    public void registerListener(EventObject e) {
        // Calling the base class first keeps the listeners it registers before the search listener
        // is added.
        super.registerListener(e);
        Search searchAp = this.getControl("searchap");
        searchAp.addEnterListener(this::searchListener);
    }

    /**
     * Each enter reloads from the data store instead of filtering the rows on screen, so searches
     * never stack. Values from every search field are pooled, and a record stays if its
     * sequence_no contains any one of them. For example, values "12" and "9" keep "A12B" and "X9"
     * but drop "ABC". If the pooled list is empty, anyMatch is false for every record and the grid
     * ends up empty.
     */
    private void searchListener(SearchEnterEvent evt){
        List<DynamicObject> dataResult = getDataResult();
        if(null==evt.getSearchFields()){
            showList(dataResult);
            return;
        }
        ArrayList<String> sequencenoValues = new ArrayList<>();
        for (Map<String, Object> searchField : evt.getSearchFields()) {
            // The raw cast expects the "value" entry to be an ArrayList of strings; anything else
            // fails here or in the contains call below.
            ArrayList valueList = (ArrayList)searchField.get("value");
            sequencenoValues.addAll(valueList);
        }
        dataResult = dataResult.stream().filter(e -> sequencenoValues.stream().anyMatch(s -> e.getString("sequence_no").contains(s)))
                .collect(Collectors.toList());
        showList(dataResult);
    }

    /**
     * Restricts to the organisation passed as custom parameter "orgid", or else to the defaults
     * derived from the parent view and "mainorg". Only transport_deduction "1" records are
     * included.
     */
    @Override
    public QFilter[] buildQFilter() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        String mainorg = (String)customParams.get("mainorg");

        // A supplied orgid must be a numeric String; Long.parseLong throws on anything else.
        List<Long> orgIds = isNullOrEmpty(orgid) ? getDefaultOrgIds(this.getView().getParentView(),mainorg) : Lists.newArrayList(Long.parseLong((String)customParams.get("orgid")));

        // An empty org list yields "tax_org is not null", which puts no limit on the organisation.
        QFilter orgFilter = orgIds.isEmpty() ? new QFilter("tax_org", "is not null", null) : new QFilter("tax_org", "in", orgIds);
        QFilter deductionPurposeFilter = new QFilter("transport_deduction", "in", new String[]{"1"});

        return new QFilter[]{orgFilter, deductionPurposeFilter};

    }

    @Override
    public void initQueryData() {
        List<DynamicObject> dataResult = getDataResult();
        showList(dataResult);
    }

    /**
     * Returns an immutable empty list when nothing loads, so callers can always check size and
     * stream the result without a null check.
     */
    private List<DynamicObject> getDataResult(){
        //系统表字段
        String selectFields="id,org,tax_org,invoice_type,sequence_no,train_num,tax_period,transport_deduction,effective_tax_amount,invoice_date,train_time,passenger_name,total_amount,total_tax_amount,tax_rate,seat_grade,station_get_on,station_get_off";
        DynamicObject[] invoices = BusinessDataServiceHelper.load(RIM_INV_TRAIN, selectFields, buildQFilter());
        if(invoices==null||invoices.length==0){
            return Collections.emptyList();
        }
        return Arrays.asList(invoices);
    }

    /**
     * Rows are deleted before the empty check, so an empty list still clears the previous results.
     */
    private void showList(List<DynamicObject> invoiceList){
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        if(0 == invoiceList.size()){
            return;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Loaded once here rather than inside the loop, so every row's signed amount is computed
        // against the same bill set.
        DynamicObjectCollection bills = getBillByOrgId(customParams);


        // Writes between beginInit and endInit are batched. Row indexes follow the list order,
        // starting at 0.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", invoiceList.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : invoiceList) {
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("sequenceno", dynamicObject.getString("sequence_no"), rowIndex);
            model.setValue("trainnum", dynamicObject.getString("train_num"), rowIndex);
            model.setValue("taxperiod", dynamicObject.getDate("tax_period"), rowIndex);
            model.setValue("transportdeduction", dynamicObject.getString("transport_deduction"), rowIndex);




            BigDecimal effectivetaxamount = dynamicObject.getBigDecimal("effective_tax_amount");
            BigDecimal signedtaxamount = getSignedtaxamount(dynamicObject,bills);

            model.setValue("availtaxamount", effectivetaxamount, rowIndex);
            model.setValue("signedtaxamount", signedtaxamount, rowIndex);
            // Example: 100.00 available and 30.00 signed give 70.00. Signed above available gives
            // a negative value.
            model.setValue("cansigntaxamount", effectivetaxamount.subtract(signedtaxamount), rowIndex);//可签抵金额

            model.setValue("invoicedate", dynamicObject.getDate("invoice_date"), rowIndex);
            model.setValue("traintime", dynamicObject.getString("train_time"), rowIndex);
            model.setValue("passengername", dynamicObject.getString("passenger_name"), rowIndex);
            model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("totaltaxamount", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
            model.setValue("taxrate", dynamicObject.getBigDecimal("tax_rate"), rowIndex);
            model.setValue("seatgrade", dynamicObject.getString("seat_grade"), rowIndex);
            model.setValue("stationgeton", dynamicObject.getString("station_get_on"), rowIndex);
            model.setValue("stationgetoff", dynamicObject.getString("station_get_off"), rowIndex);
            // Keeps the source record's id on the row, because the displayed columns alone do not
            // carry it.
            model.setValue("invoiceid", dynamicObject.getLong("id"), rowIndex);
            rowIndex++;
        }

        model.endInit();
        // Pushes the batched entry changes to the client. The page is then reset to 1 so a shorter
        // filtered list is not shown on an out-of-range page.
        this.getView().updateView("entryentity");
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.setPageIndex(1);
    }

    @Override
    public InvoiceSignTypeEnum getInvoiceSignType() {
        return InvoiceSignTypeEnum.trainsign;
    }
}
