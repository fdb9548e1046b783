/*
 * Lists invoices from two entities, rim_inv_special and rim_inv_toll, in the dialog's entry grid
 * and lets the user narrow the list through the search box. Both initQueryData and the search
 * listener call getDataResult. It loads each entity with the shared filters from buildQFilter plus
 * an invoice-type filter added by getQfilter, then fills idGoodsNameMap with goods names for the
 * loaded ids. showList rebuilds the grid from those rows, reading that map and the bills fetched
 * for the custom parameters to fill the signed and signable tax amounts. Every search reloads from
 * the database before filtering in memory, so the grid reflects current data rather than the
 * previous list.
 */
package kd.taxc.til.formplugin.tio;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;

public class IntransferOutDialogPlugin extends ExtendInvoiceSignDialogPlugin {
    private static final String RIM_INV_SPECIAL = "rim_inv_special";
    private static final String RIM_INV_TOLL = "rim_inv_toll";
    /**goodsName
     */
    private HashMap<String, String> idGoodsNameMap = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单据查询
        Search searchAp = this.getControl("searchap");
        // Pressing enter in the searchap box runs searchListener, which reloads the invoices and
        // then filters them.
        searchAp.addEnterListener(this::searchListener);
    }

    /**
     * Keeps rows that match the search terms using a case-sensitive substring test
     * (String.contains); terms within one group are ORed and the three groups are ANDed.
     */
    private void searchListener(SearchEnterEvent evt) {
        // 查询单据数据
        DynamicObjectCollection dataResult = getDataResult();
        // 按条件查找单据并显示
        if (null == evt.getSearchFields()) {
            // With no search fields, the whole fresh result is shown unfiltered.
            showList(dataResult);
            return;
        }
        ArrayList<String> allValues = new ArrayList<>();
        ArrayList<String> codeValues = new ArrayList<>();
        ArrayList<String> noValues = new ArrayList<>();
        // Each search field carries a fieldName list and a value list. An entry naming several
        // fields feeds allValues, an entry naming only invoicecode or invoiceno feeds that group,
        // and any other single field is ignored.
        for (Map<String, Object> searchField : evt.getSearchFields()) {
            ArrayList fieldNameList = (ArrayList) searchField.get("fieldName");
            ArrayList valueList = (ArrayList) searchField.get("value");
            if (fieldNameList.size() > 1) {
                // 多个字段时按发票代码或发票号码匹配
                allValues.addAll(valueList);
            } else if ("invoicecode".equals(fieldNameList.get(0))) {
                codeValues.addAll(valueList);
            } else if ("invoiceno".equals(fieldNameList.get(0))) {
                noValues.addAll(valueList);
            }
        }
        // Example: allValues ["123"] with noValues ["45"] keeps a row with code 01234 and number
        // 9945, but drops one with code 01234 and number 9999 because the number filter also
        // applies.
        List<DynamicObject> list = dataResult;
        // 取全部、发票代码、发票号码交集
        if (!allValues.isEmpty()) {
            list = list.stream()
                    .filter(row -> allValues.stream().anyMatch(
                            value -> row.getString("invoice_code").contains(value) || row.getString("invoice_no").contains(value)))
                    .collect(Collectors.toList());
        }
        if (!codeValues.isEmpty()) {
            list = list.stream().filter(row -> codeValues.stream().anyMatch(value -> row.getString("invoice_code").contains(value)))
                    .collect(Collectors.toList());
        }
        if (!noValues.isEmpty()) {
            list = list.stream().filter(row -> noValues.stream().anyMatch(value -> row.getString("invoice_no").contains(value)))
                    .collect(Collectors.toList());
        }
        // 查询后的单据数据
        showList(list);
    }

    @Override
    public QFilter[] buildQFilter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        String mainorg = (String) customParams.get("mainorg");
        List<Long> orgIds;
        // When no orgid parameter is given, the org list comes from getDefaultOrgIds using the
        // parent view and the mainorg parameter; otherwise orgid is parsed from its string form as
        // a single long id.
        if (isNullOrEmpty(orgid)) {
            IFormView parentView = this.getView().getParentView();
            orgIds = getDefaultOrgIds(parentView, mainorg);
        } else {
            orgIds = Lists.newArrayList(Long.parseLong(((String) customParams.get("orgid"))));
        }
        // 无组织时不按组织筛选
        QFilter qFilterOrg = orgIds.isEmpty() ? new QFilter("tax_org", QCP.is_notnull, null) : new QFilter("tax_org", QCP.in, orgIds);

        // Besides the org filter, rows must have authenticate_flag 2 or 3 and a deduction_purpose
        // of either 1 or a single space; getQfilter adds the invoice-type filter per entity.
        QFilter qFilterAuthenticateFlag = new QFilter("authenticate_flag", QCP.in, new String[]{"2", "3"});
        QFilter qFilterDeductionPurpose = new QFilter("deduction_purpose", QCP.in, new String[]{"1"}).or(new QFilter("deduction_purpose", QCP.equals, " "));
        return new QFilter[]{qFilterOrg, qFilterAuthenticateFlag, qFilterDeductionPurpose};
    }

    @Override
    public void initQueryData() {
        // 查询单据数据
        DynamicObjectCollection dataResult = getDataResult();
        // 绑定单据
        showList(dataResult);
    }

    /**
     * 查询单据数据
     *
     * @return dataResult
     */
    private DynamicObjectCollection getDataResult() {
        DynamicObjectCollection resultList = new DynamicObjectCollection();
        String selectFields = "id,org,tax_org,invoice_type,tax_period,invoice_code,invoice_no,saler_name,effective_tax_amount,invoice_status,authenticate_flag,deduction_purpose,invoice_amount,total_tax_amount,total_amount,remark";
        // getQfilter calls buildQFilter once per entity, so the custom parameters and the default
        // orgs are read twice in every load.
        DynamicObject[] specialArray = BusinessDataServiceHelper.load(RIM_INV_SPECIAL, selectFields, getQfilter(RIM_INV_SPECIAL));
        List<DynamicObject> specialList = Arrays.asList(specialArray).stream().collect(Collectors.toList());
        // Ids are kept per entity because goods names are fetched separately from each entity
        // below.
        List<Long> specialIds = specialList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        resultList.addAll(specialList);

        //通行费发票
        String tollSelectFields = "id,org,tax_org,invoice_type,tax_period,invoice_code,invoice_no,saler_name,effective_tax_amount,invoice_status,authenticate_flag,deduction_purpose,invoice_amount,total_tax_amount,total_amount,remark";
        DynamicObject[] tollArray = BusinessDataServiceHelper.load(RIM_INV_TOLL, tollSelectFields, getQfilter(RIM_INV_TOLL));
        List<DynamicObject> tollList = Arrays.asList(tollArray).stream().collect(Collectors.toList());
        resultList.addAll(tollList);
        List<Long> tollIds = tollList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // When neither entity returns rows, a new empty collection is returned and idGoodsNameMap
        // keeps what an earlier load stored; showList returns before reading the map in that case.
        if (CollectionUtils.isEmpty(resultList))
            return new DynamicObjectCollection();


        // The map is rebuilt on every load; showList reads what this dialog's latest load
        // stored.
        idGoodsNameMap = new HashMap<>(resultList.size());

        // Both calls fill the same map, each using the id list gathered from its own entity above.
        getGoodsNameByIds(specialIds, RIM_INV_SPECIAL, "id,items.goods_name as goodsname", "goodsname", idGoodsNameMap);
        getGoodsNameByIds(tollIds, RIM_INV_TOLL, "id,items.goods_name as goodsname", "goodsname", idGoodsNameMap);
        return resultList;
    }

    /**
     * Copies the shared filters into a mutable list and appends an invoice-type filter. The
     * special entity gets types from getInvoiceTypeId("2","4") and the toll entity gets "15"; any
     * other flag gets only the shared filters.
     */
    private QFilter[] getQfilter(String flag) {
        QFilter[] qFilters = buildQFilter();
        List<QFilter> collect = Arrays.stream(qFilters).collect(Collectors.toList());
        if (RIM_INV_SPECIAL.equals(flag)) {
            QFilter filter = new QFilter("invoice_type", QCP.in, getInvoiceTypeId("2", "4"));
            collect.add(filter);
            //通行费
        } else if (RIM_INV_TOLL.equals(flag)) {
            QFilter filter = new QFilter("invoice_type", QCP.in, getInvoiceTypeId("15"));
            collect.add(filter);
        }
        return collect.toArray(new QFilter[0]);
    }

    /**
     * 显示界面
     *
     * @param resultList
     */
    private void showList(List<DynamicObject> resultList) {
        IDataModel model = this.getModel();
        // The entry is cleared before the empty check, so an empty search result leaves an empty
        // grid rather than the previous rows.
        model.deleteEntryData("entryentity");
        if (resultList.isEmpty()) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Bills are fetched once per call and reused by getSignedtaxamount for every row.
        DynamicObjectCollection bills = getBillByOrgId(customParams);
        // Rows are created in one batch and filled by index inside the beginInit/endInit block;
        // the grid is refreshed afterwards by updateView.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", resultList.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : resultList) {
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("taxperiod", dynamicObject.getDate("tax_period"), rowIndex);
            model.setValue("invoicecode", dynamicObject.getString("invoice_code"), rowIndex);
            model.setValue("invoiceno", dynamicObject.getString("invoice_no"), rowIndex);
            model.setValue("salername", dynamicObject.getString("saler_name"), rowIndex);
            BigDecimal effectivetaxamount = dynamicObject.getBigDecimal("effective_tax_amount");
            BigDecimal signedtaxamount = getSignedtaxamount(dynamicObject, bills);
            model.setValue("availtaxamount", effectivetaxamount, rowIndex);
            model.setValue("signedtaxamount", signedtaxamount, rowIndex);
            // The signable amount is the effective amount minus the signed amount; for example,
            // 100.00 effective with 30.00 signed gives 70.00. A negative result is not clamped.
            model.setValue("cansigntaxamount", effectivetaxamount.subtract(signedtaxamount), rowIndex);
            model.setValue("certstatus", dynamicObject.getString("authenticate_flag"), rowIndex);
            model.setValue("selectresult", dynamicObject.getString("deduction_purpose"), rowIndex);
            model.setValue("invoicestatus", dynamicObject.getString("invoice_status"), rowIndex);
            model.setValue("invoiceamount", dynamicObject.getBigDecimal("invoice_amount"), rowIndex);
            model.setValue("taxamount", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
            model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("remark", dynamicObject.getString("remark"), rowIndex);
            // The lookup key is the row's entity type name followed by its id string; for example,
            // rim_inv_toll and 42 give rim_inv_toll42. A missing key shows an empty name.
            model.setValue("goodsname", idGoodsNameMap.getOrDefault(dynamicObject.getDataEntityType().getName() + dynamicObject.getString("id"), ""), rowIndex);
            model.setValue("invoiceid", dynamicObject.getLong("id"), rowIndex);
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
        EntryGrid entryentity = this.getControl("entryentity");
        // Returns the grid to its first page so a shorter filtered list is not shown from a later
        // page.
        entryentity.setPageIndex(1);
    }

    /**
     * Returns invoicesign, where the e-invoice dialog returns einvoicesign in the same override.
     */
    @Override
    public InvoiceSignTypeEnum getInvoiceSignType() {
        return InvoiceSignTypeEnum.invoicesign;
    }
}
