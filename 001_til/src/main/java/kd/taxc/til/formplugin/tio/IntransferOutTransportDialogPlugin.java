/*
 * Lists passenger-transport invoices from rim_inv_transport in the dialog's entryentity grid. It
 * follows the same load, filter and rebuild path as the train-ticket dialog, and searches by
 * invoice code and number. initQueryData and the search listener both call getDataResult, which
 * applies buildQFilter, and then showList, which rebuilds the grid. Each refresh loads the bills
 * once with getBillByOrgId and reuses them to work out every row's signed amount.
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
 * @Description  客运票票选单弹出窗体
 */
public class IntransferOutTransportDialogPlugin extends ExtendInvoiceSignDialogPlugin {

	/**
	 * Entity queried by getDataResult.
	 */
	private static final String RIM_INV_TRANSPORT = "rim_inv_transport";

	@Override
	public void registerListener(EventObject e) {
		// The base class registers its listeners first; the search listener is added after it.
		super.registerListener(e);
		Search searchAp = this.getControl("searchap");
		searchAp.addEnterListener(this::searchListener);
	}

	/**
	 * Reloads from the data store on each enter, so searches do not stack. A search entry bound to
	 * several fields goes to allValues and matches code or number. An entry bound only to
	 * invoicecode or only to invoiceno goes to its own list, and entries bound to any other single
	 * field are ignored. Each non-empty list is applied in turn, so values OR within a list and
	 * the lists AND together. For example, code "044" plus number "123" keeps only rows whose code
	 * contains 044 and whose number contains 123.
	 */
	private void searchListener(SearchEnterEvent evt){
		List<DynamicObject> dataResult = getDataResult();
		if(null==evt.getSearchFields()){
			showList(dataResult);
			return;
		}
		ArrayList<String> allValues  = new ArrayList<>();
		ArrayList<String> codeValues = new ArrayList<>();
		ArrayList<String> noValues   = new ArrayList<>();
		for (Map<String, Object> searchField : evt.getSearchFields()) {
			// A one-element fieldName list is treated as a search on that single field; get(0)
			// expects at least one name.
			ArrayList fieldNameList = (ArrayList)searchField.get("fieldName");
			ArrayList valueList = (ArrayList)searchField.get("value");
			if(fieldNameList.size()>1){
				allValues.addAll(valueList);
			}else if("invoicecode".equals(fieldNameList.get(0))){
				codeValues.addAll(valueList);
			}else if("invoiceno".equals(fieldNameList.get(0))){
				noValues.addAll(valueList);
			}
		}

		// Only non-empty groups filter the list, so with no matching entries the full load is
		// shown.
		if(!allValues.isEmpty()){
			dataResult = dataResult.stream().filter(e -> allValues.stream().anyMatch(s -> e.getString("invoice_code").contains(s)||e.getString("invoice_no").contains(s)))
					.collect(Collectors.toList());
		}
		if (!codeValues.isEmpty()){
			dataResult = dataResult.stream().filter(e -> codeValues.stream().anyMatch(s -> e.getString("invoice_code").contains(s)))
					.collect(Collectors.toList());
		}
		if(!noValues.isEmpty()){
			dataResult = dataResult.stream().filter(e -> noValues.stream().anyMatch(s -> e.getString("invoice_no").contains(s)))
					.collect(Collectors.toList());
		}

		showList(dataResult);
	}

	/**
	 * Restricts to the "orgid" custom parameter or, if absent, to the defaults from the parent
	 * view and "mainorg". Only transport_deduction "1" records are included.
	 */
	@Override
	public QFilter[] buildQFilter() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object orgid = customParams.get("orgid");
		String mainorg = (String)customParams.get("mainorg");

		// A supplied orgid must be a numeric String or parseLong throws.
		List<Long> orgIds = isNullOrEmpty(orgid) ? getDefaultOrgIds(this.getView().getParentView(),mainorg) : Lists.newArrayList(Long.parseLong((String)customParams.get("orgid")));

		// An empty org list yields "tax_org is not null", which does not limit by organisation.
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
	 * Gives an immutable empty list in place of a null or empty load, so showList and the search
	 * stream need no null check.
	 */
	private List<DynamicObject> getDataResult(){
		//系统表字段
		String selectFields="id,org,tax_org,invoice_type,invoice_code,invoice_no,passenger_name,transport_deduction,tax_period,effective_tax_amount,invoice_date,total_amount,total_tax_amount,tax_rate,time,station_get_on,station_get_off";
		DynamicObject[] invoices = BusinessDataServiceHelper.load(RIM_INV_TRANSPORT, selectFields, buildQFilter());
		if(invoices==null||invoices.length==0){
			return Collections.emptyList();
		}
		return Arrays.asList(invoices);
	}

	/**
	 * Clears the grid before the empty check, so a search with no hits leaves an empty grid rather
	 * than the old rows.
	 */
	private void showList(List<DynamicObject> invoiceList){
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		if(0 == invoiceList.size()){
			return;
		}

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		// Loaded once per refresh and shared by every row's signed-amount computation.
		DynamicObjectCollection bills = getBillByOrgId(customParams);

		// Batched writes; row indexes follow the list order, starting at 0.
		model.beginInit();
		model.batchCreateNewEntryRow("entryentity", invoiceList.size());
		int rowIndex = 0;
		for (DynamicObject dynamicObject : invoiceList) {
			model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
			model.setValue("org", dynamicObject.get("org"), rowIndex);
			model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
			model.setValue("invoicecode", dynamicObject.getString("invoice_code"), rowIndex);
			model.setValue("invoiceno", dynamicObject.getString("invoice_no"), rowIndex);
			model.setValue("passengername", dynamicObject.getString("passenger_name"), rowIndex);
			model.setValue("transportdeduction", dynamicObject.getString("transport_deduction"), rowIndex);
			model.setValue("taxperiod", dynamicObject.getDate("tax_period"), rowIndex);




			BigDecimal effectivetaxamount = dynamicObject.getBigDecimal("effective_tax_amount");
            BigDecimal signedtaxamount = getSignedtaxamount(dynamicObject,bills);

            model.setValue("availtaxamount", effectivetaxamount, rowIndex);
            model.setValue("signedtaxamount", signedtaxamount, rowIndex);
            // Available minus signed, e.g. 50.00 − 20.00 = 30.00. The result can
            // go negative when signed exceeds available.
            model.setValue("cansigntaxamount", effectivetaxamount.subtract(signedtaxamount), rowIndex);


			model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
			model.setValue("totaltaxamount", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
			model.setValue("taxrate", dynamicObject.getBigDecimal("tax_rate"), rowIndex);
			model.setValue("invoicedate", dynamicObject.getDate("invoice_date"), rowIndex);
			model.setValue("time", dynamicObject.getString("time"), rowIndex);
			model.setValue("stationgeton", dynamicObject.getString("station_get_on"), rowIndex);
			model.setValue("stationgetoff", dynamicObject.getString("station_get_off"), rowIndex);

			// Stores the source record's id on the row, since none of the displayed columns
			// identify it.
			model.setValue("invoiceid", dynamicObject.getLong("id"), rowIndex);

			rowIndex++;
		}

		model.endInit();
		// Sends the batched changes to the client. Resetting to page 1 keeps a shorter filtered
		// list from landing on a page past its end.
		this.getView().updateView("entryentity");
		EntryGrid entryentity = this.getControl("entryentity");
		entryentity.setPageIndex(1);
	}

	@Override
	public InvoiceSignTypeEnum getInvoiceSignType() {
		return InvoiceSignTypeEnum.transportsign;
	}
}
