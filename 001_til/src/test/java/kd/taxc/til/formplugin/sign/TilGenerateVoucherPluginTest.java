/*
 * Checks voucher generation, preview, tracing and deletion from bos_list views over three bill
 * types: til_invoice_list, til_sale and til_in_transfer_out_bill. A generated voucher is found
 * through ai_daptracker rows whose sourcebillid is the bill's key, and its entries are read from
 * gl_voucher. A single refusal shows as a tip, and two as an operation result dialog. gl_voucher
 * table sizes confirm whether anything was written. setUp clears the Store and saves three
 * not-yet-vouchered invoices of one org, with tax 13, 26 and 39.
 */
package kd.taxc.til.formplugin.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TilGenerateVoucherPluginTest {

    private DynamicObject first;
    private DynamicObject second;
    private DynamicObject third;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = record("bos_org", "name", "Org A");
        // The tax amounts 13, 26 and 39 differ so each voucher can be traced back to its invoice.
        first = record("til_invoice_list", "org", org, "invoice_code", "C1", "invoice_no", "N1", "isvoucher", "0", "taxamount", new BigDecimal("13"));
        second = record("til_invoice_list", "org", org, "invoice_code", "C2", "invoice_no", "N2", "isvoucher", "0", "taxamount", new BigDecimal("26"));
        third = record("til_invoice_list", "org", org, "invoice_code", "C3", "invoice_no", "N3", "isvoucher", "0", "taxamount", new BigDecimal("39"));
    }

    private static DynamicObject record(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * The generic bos_list form lists whichever bill is named by setBillFormId.
     */
    private static ListView open(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        return (ListView) Host.open(parameter);
    }

    /**
     * A tracker row links a bill to a voucher made from it, so an empty list means no voucher
     * exists or it was deleted.
     */
    private static List<DynamicObject> trackers(DynamicObject bill) {
        return Store.find("ai_daptracker", new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue())});
    }

    @Test
    void generatesVouchersAndOpensThem() {
        ListView list = open("til_invoice_list");
        list.select(first.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        assertEquals(1, trackers(first).size(), "one voucher, linked once");
        Object voucherId = trackers(first).get(0).get("voucherid");
        // The voucher for one invoice holds two entries.
        assertEquals(2, Store.get("gl_voucher", voucherId).getDynamicObjectCollection("entries").size());
        // When one voucher is made, it opens at once as a gl_voucher bill in edit mode.
        BillShowParameter bill = (BillShowParameter) list.getChildren().get(0).getFormShowParameter();
        assertEquals("gl_voucher", bill.getFormId());
        assertEquals(voucherId, bill.getPkId());
        assertEquals(OperationStatus.EDIT, bill.getStatus());

        // When two vouchers are made, a gl_voucher list opens instead. Its first filter holds both
        // voucher ids, and bookeddate holds two dates.
        list.select(second.getPkValue(), third.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        ListShowParameter vouchers = (ListShowParameter) list.getChildren().get(1).getFormShowParameter();
        assertEquals("gl_voucher", vouchers.getBillFormId());
        assertEquals(new HashSet<>(Arrays.asList(trackers(second).get(0).get("voucherid"), trackers(third).get(0).get("voucherid"))),
                new HashSet<>((java.util.Collection<?>) vouchers.getListFilterParameter().getQFilters().get(0).getValue()));
        assertEquals(2, ((List<?>) vouchers.getCustomParam("bookeddate")).size(), "the period's begin and end");
        // There are three vouchers in all: one from the first click and two from this one.
        assertEquals(3, Store.table("gl_voucher").size());
    }

    @Test
    void checksDeletesAndPreviews() {
        ListView list = open("til_invoice_list");
        // The flags change after the list is open, and generation still sees them.
        first.set("isvoucher", "1");
        second.set("isvoucher", "1");
        SaveServiceHelper.save(new DynamicObject[]{first, second});
        list.select(first.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        // A single vouchered bill gives a tip naming its code and number.
        assertTrue(list.getShown().get(0).startsWith("tip: 发票代码【C1】发票号码【N1】已生成凭证，请重新选择。"));
        list.select(first.getPkValue(), second.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        assertTrue(list.getShown().get(1).startsWith("operation: failed: "), "two problems go to a result dialog");
        // Neither click wrote a voucher.
        assertEquals(0, Store.table("gl_voucher").size());

        list.select(third.getPkValue());
        // Preview opens ai_previewvoucher with the voucher passed as a string; its creditlocal of
        // 39 is the third invoice's tax amount.
        list.itemClick("toolbarap", "previewvoucher");
        FormView preview = list.getChildren().get(0);
        assertEquals("ai_previewvoucher", preview.getFormShowParameter().getFormId());
        assertTrue(preview.getFormShowParameter().<String>getCustomParam("voucher").contains("\"creditlocal\":39"));
        assertEquals(0, Store.table("gl_voucher").size(), "a preview saves nothing");

        // The third invoice stays selected, so these clicks generate its voucher and then preview
        // it. The preview now asks whether to trace the voucher.
        list.itemClick("toolbarap", "generatevoucher");
        list.itemClick("toolbarap", "previewvoucher");
        assertEquals("confirm: 凭证已生成，是否继续联查凭证?", list.getShown().get(list.getShown().size() - 1));
        // Answering Yes opens the generated voucher itself, matched by its id.
        list.confirm(MessageBoxResult.Yes);
        BillShowParameter traced = (BillShowParameter) list.getChildren().get(list.getChildren().size() - 1).getFormShowParameter();
        assertEquals(trackers(third).get(0).get("voucherid"), traced.getPkId());

        // Deleting removes both the voucher and its tracker row.
        list.itemClick("toolbarap", "deletevoucher");
        assertEquals("success: 删除凭证成功。", list.getShown().get(list.getShown().size() - 1));
        assertEquals(0, Store.table("gl_voucher").size());
        assertEquals(0, trackers(third).size());
    }

    @Test
    void deemedSalesListRefusesAVoucheredBill() {
        // Sale bills flag vouchers in isgeneratevoucher, and the tip names them by billno and ends
        // with a line separator.
        DynamicObject done = record("til_sale", "org", org, "billno", "S1", "isgeneratevoucher", "1", "taxamount", new BigDecimal("13"));
        DynamicObject open = record("til_sale", "org", org, "billno", "S2", "isgeneratevoucher", "0", "taxamount", new BigDecimal("26"));
        ListView list = open("til_sale");
        list.select(done.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        assertEquals("tip: 编码【S1】已生成凭证，请重新选择。" + System.lineSeparator(), list.getShown().get(0));
        assertEquals(0, Store.table("gl_voucher").size());

        list.select(open.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        Object voucherId = trackers(open).get(0).get("voucherid");
        assertEquals(voucherId, ((BillShowParameter) list.getChildren().get(0).getFormShowParameter()).getPkId());
        // compareTo ignores scale, so 26 and 26.00 both match the first entry's debit.
        assertEquals(0, new BigDecimal("26").compareTo(Store.get("gl_voucher", voucherId).getDynamicObjectCollection("entries").get(0).getBigDecimal("debitlocal")));
    }

    @Test
    void transferOutListRefusesPendingAndZeroBills() {
        // Arguments are allocatestate and entry amount: a bill in state 2 that is still pending
        // allocation, a bill with zero amount, and an allocated bill of 7.
        DynamicObject pending = transferOut("2", "5");
        DynamicObject zero = transferOut("1", "0");
        DynamicObject allocated = transferOut("1", "7");
        ListView list = open("til_in_transfer_out_bill");
        list.select(pending.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        list.select(zero.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        // Each refused selection adds one tip, in click order.
        assertEquals("tip: 选中数据中包含待分摊的登记记录，请重新选择。" + System.lineSeparator(), list.getShown().get(0));
        assertEquals("tip: 选中数据中包含进项转出税额为0的数据，请重新选择。" + System.lineSeparator(), list.getShown().get(1));
        assertEquals(0, Store.table("gl_voucher").size());

        list.select(allocated.getPkValue());
        list.itemClick("toolbarap", "generatevoucher");
        Object voucherId = trackers(allocated).get(0).get("voucherid");
        assertEquals(voucherId, ((BillShowParameter) list.getChildren().get(0).getFormShowParameter()).getPkId());
        // The debit equals 7, the only amount this bill holds.
        assertEquals(0, new BigDecimal("7").compareTo(Store.get("gl_voucher", voucherId).getDynamicObjectCollection("entries").get(0).getBigDecimal("debitlocal")));
    }

    /**
     * Builds and saves a transfer-out bill with one entry row. The amount string is parsed by
     * BigDecimal, so a non-numeric string throws NumberFormatException.
     */
    private DynamicObject transferOut(String allocatestate, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("til_in_transfer_out_bill");
        bill.set("org", org);
        bill.set("allocatestate", allocatestate);
        bill.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }
}
