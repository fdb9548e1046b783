/*
 * Lists ordinary invoices from rim_inv_ordinary in the dialog's entry grid and narrows them
 * through the search box, the same way as the special and toll dialog but over a single entity.
 * initQueryData and searchListener both load through getDataResult, which applies buildQFilter
 * directly. showList clears and rebuilds the grid, computing signed and signable tax amounts
 * against bills fetched for the custom parameters. It resolves each row's goods name with a
 * separate getGoodsName call. Every search reloads from the database before filtering in memory.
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
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;

public class IntransferOutEInvoiceDialogPlugin extends ExtendInvoiceSignDialogPlugin {
    private static final String RIM_INV_ORDINARY = "rim_inv_ordinary";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 单据查询
        Search searchAp = this.getControl("searchap");
        // Pressing enter in the searchap box runs searchListener.
        searchAp.addEnterListener(this::searchListener);
    }

    /**
     * Filtering builds new lists with collect, so the fixed-size or empty list from getDataResult
     * is never modified. Terms within a group are ORed, groups are ANDed, and each test is a
     * substring match.
     */
    private void searchListener(SearchEnterEvent evt) {
        // 查询单据数据
        List<DynamicObject> dataResult = getDataResult();
        // 按条件查找单据并显示
        if (null == evt.getSearchFields()) {
            showList(dataResult);
            return;
        }
        ArrayList<String> allValues = new ArrayList<>();
        ArrayList<String> codeValues = new ArrayList<>();
        ArrayList<String> noValues = new ArrayList<>();
        // Entries naming several fields feed allValues, and single invoicecode or invoiceno
        // entries feed their own group; other single fields are ignored.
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
        // 取全部、发票代码、发票号码交集
        if (!allValues.isEmpty()) {
            // Example: codeValues ["44"] alone keeps a row with code 4400 and drops one with code
            // 1234, whatever the invoice number.
            dataResult = dataResult.stream()
                    .filter(row -> allValues.stream().anyMatch(
                            value -> row.getString("invoice_code").contains(value) || row.getString("invoice_no").contains(value)))
                    .collect(Collectors.toList());
        }
        if (!codeValues.isEmpty()) {
            dataResult = dataResult.stream()
                    .filter(row -> codeValues.stream().anyMatch(value -> row.getString("invoice_code").contains(value)))
                    .collect(Collectors.toList());
        }
        if (!noValues.isEmpty()) {
            dataResult = dataResult.stream().filter(row -> noValues.stream().anyMatch(value -> row.getString("invoice_no").contains(value)))
                    .collect(Collectors.toList());
        }
        // 查询后的单据数据
        showList(dataResult);
    }

    @Override
    public QFilter[] buildQFilter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        String mainorg = (String) customParams.get("mainorg");
        List<Long> orgIds;
        // Org selection matches the other dialog: default orgs come from the parent view and
        // mainorg when orgid is absent, otherwise orgid is parsed as one long id.
        if (isNullOrEmpty(orgid)) {
            IFormView parentView = this.getView().getParentView();
            orgIds = getDefaultOrgIds(parentView, mainorg);
        } else {
            orgIds = Lists.newArrayList(Long.parseLong(((String) customParams.get("orgid"))));
        }
        // 无组织时不按组织筛选
        QFilter qFilterOrg = orgIds.isEmpty() ? new QFilter("tax_org", QCP.is_notnull, null) : new QFilter("tax_org", QCP.in, orgIds);
        // Rows must also have transport_deduction 1 and an invoice type among
        // getInvoiceTypeId("1"); unlike the other dialog, the type filter is part of buildQFilter
        // itself.
        QFilter qFilterDeductionPurpose = new QFilter("transport_deduction", QCP.in, new String[]{"1"});
        QFilter qFilterInvoiceType = new QFilter("invoice_type", QCP.in, getInvoiceTypeId("1"));
        return new QFilter[]{qFilterOrg, qFilterDeductionPurpose, qFilterInvoiceType};
    }

    @Override
    public void initQueryData() {
        // 查询单据数据
        List<DynamicObject> dataResult = getDataResult();
        // 绑定单据
        showList(dataResult);
    }

    /**
     * 查询单据数据
     *
     * @return
     */
    private List<DynamicObject> getDataResult() {
        String selectFields = "id,org,tax_org,invoice_type,invoice_no,invoice_code,tax_period,transport_deduction,effective_tax_amount," +
                "invoice_status,invoice_amount,total_tax_amount,total_amount,saler_name,goods_name";

        // Loads with buildQFilter alone, so the invoice-type restriction in it applies to every
        // load.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(RIM_INV_ORDINARY, selectFields, buildQFilter());
        // A null or empty load returns an immutable empty list; otherwise the array is wrapped by
        // Arrays.asList without being copied.
        if (invoices == null || invoices.length == 0) {
            return Collections.emptyList();
        }
        return Arrays.asList(invoices);
    }

    /**
     * 显示界面
     *
     * @param resultList
     */
    private void showList(List<DynamicObject> resultList) {
        IDataModel model = this.getModel();
        // Clearing comes before the size check so an empty result leaves an empty grid instead of
        // the old rows.
        model.deleteEntryData("entryentity");
        if (0 == resultList.size()) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Bills are fetched once and shared by every row's getSignedtaxamount call.
        DynamicObjectCollection bills = getBillByOrgId(customParams);
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", resultList.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : resultList) {
            model.setValue("taxorg", dynamicObject.get("tax_org"), rowIndex);
            model.setValue("org", dynamicObject.get("org"), rowIndex);
            model.setValue("invoicetype", dynamicObject.get("invoice_type"), rowIndex);
            model.setValue("invoiceno", dynamicObject.getString("invoice_no"), rowIndex);
            model.setValue("invoicecode", dynamicObject.getString("invoice_code"), rowIndex);
            model.setValue("taxperiod", dynamicObject.getDate("tax_period"), rowIndex);
            // selectresult takes transport_deduction here, where the other dialog uses
            // deduction_purpose.
            model.setValue("selectresult", dynamicObject.getString("transport_deduction"), rowIndex);
            BigDecimal effectivetaxamount = dynamicObject.getBigDecimal("effective_tax_amount");
            BigDecimal signedtaxamount = getSignedtaxamount(dynamicObject, bills);
            model.setValue("availtaxamount", effectivetaxamount, rowIndex);
            model.setValue("signedtaxamount", signedtaxamount, rowIndex);
            // The signable amount is the effective amount minus the signed amount; for example,
            // 80.00 minus 80.00 gives 0.00.
            model.setValue("cansigntaxamount", effectivetaxamount.subtract(signedtaxamount), rowIndex);
            model.setValue("invoicestatus", dynamicObject.getString("invoice_status"), rowIndex);
            model.setValue("invoiceamount", dynamicObject.getBigDecimal("invoice_amount"), rowIndex);
            model.setValue("taxamount", dynamicObject.getBigDecimal("total_tax_amount"), rowIndex);
            model.setValue("totalamount", dynamicObject.getBigDecimal("total_amount"), rowIndex);
            model.setValue("salername", dynamicObject.getString("saler_name"), rowIndex);
            // The goods name comes from a per-row getGoodsName call on rim_inv_ordinary with the
            // items.goods_name alias, instead of a map built during loading.
            model.setValue("goodsname", getGoodsName(dynamicObject, RIM_INV_ORDINARY, "items.goods_name as goodsname", "goodsname"), rowIndex);
            model.setValue("invoiceid", dynamicObject.getLong("id"), rowIndex);
            rowIndex++;
        }
        model.endInit();
        this.getView().updateView("entryentity");
        EntryGrid entryentity = this.getControl("entryentity");
        // Returns to the first page so a shorter filtered list is visible.
        entryentity.setPageIndex(1);
    }

    /**
     * Reports einvoicesign, where the special and toll dialog reports invoicesign.
     */
    @Override
    public InvoiceSignTypeEnum getInvoiceSignType() {
        return InvoiceSignTypeEnum.einvoicesign;
    }
}
