/*
 * Runs the voucher actions on the input-invoice sign report's toolbar against invoices of org A.
 * Setup saves two special invoices and one ordinary invoice and makes org A the request org. The
 * first test generates, opens, previews, traces and deletes vouchers for selected rows, counting
 * stored gl_voucher records and the forms that open. The second checks the refusals for no
 * selection, mixed invoice types and a bill that has no voucher.
 */
package kd.taxc.til.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TilProjectCollectionGenerateVoucherPluginTest {

    private DynamicObject inv1, inv2;

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Unlike the sign report test, this helper also fills taxamount on the invoice.
     */
    private static DynamicObject invoice(String entity, DynamicObject org, DynamicObject type, String no, String tax) {
        return save(entity, "org", org, "tax_org", org, "invoice_type", type, "invoice_code", "C" + no, "invoice_no", no,
                "tax_period", Timestamp.valueOf("2024-05-01 00:00:00"), "total_tax_amount", new BigDecimal(tax), "taxamount", new BigDecimal(tax),
                "invoice_date", Timestamp.valueOf("2024-05-03 00:00:00"));
    }

    /** The report of org A lists special invoices 001 and 002 and ordinary invoice 003. */
    @BeforeEach
    void data() {
        Store.clear();
        DynamicObject org = save("bos_org", "name", "Org A", "fisaccounting", "1");
        // The report rows come from the org set on the request context.
        RequestContext.get().setOrgId(org.getLong("id"));
        DynamicObject special = save("bd_invoicetype", "number", "4", "issystem", "1");
        DynamicObject ordinary = save("bd_invoicetype", "number", "1", "issystem", "1");
        inv1 = invoice("rim_inv_special", org, special, "001", "100");
        inv2 = invoice("rim_inv_special", org, special, "002", "30");
        invoice("rim_inv_ordinary", org, ordinary, "003", "50");
    }

    private static ReportView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_in_invoice_sign");
        return (ReportView) Host.open(parameter);
    }

    @Test
    void generatesOpensPreviewsTracesAndDeletesVouchers() {
        ReportView report = open();
        // Generating for one row stores a voucher whose source bill type is the invoice's entity
        // and opens it for editing.
        report.select(0);
        report.itemClick("toolbarap", "generatevoucher");
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id,sourcebilltype", null);
        assertEquals("rim_inv_special", voucher.getString("sourcebilltype"));
        BillShowParameter opened = (BillShowParameter) report.getChildren().get(0).getFormShowParameter();
        assertEquals(voucher.getLong("id"), opened.getPkId());
        assertEquals(OperationStatus.EDIT, opened.getStatus());

        // Row 0 already has a voucher, so preview asks whether to open it, and Yes opens that
        // voucher.
        report.itemClick("toolbarap", "previewvoucher");
        report.confirm(MessageBoxResult.Yes);
        assertEquals(voucher.getLong("id"), ((BillShowParameter) report.getChildren().get(1).getFormShowParameter()).getPkId());

        // Delete removes the voucher of the still-selected row, leaving no vouchers stored.
        report.itemClick("toolbarap", "deletevoucher");
        assertEquals(0, QueryServiceHelper.query("gl_voucher", "id", null).size());

        // Previewing rows without vouchers stores nothing and opens a preview form instead.
        report.select(0, 1);
        report.itemClick("toolbarap", "previewvoucher");
        FormView preview = report.getChildren().get(2);
        assertEquals(0, QueryServiceHelper.query("gl_voucher", "id", null).size());
        // The preview text names the source entity and key of each selected invoice.
        String previewed = preview.getFormShowParameter().getCustomParam("voucher");
        assertTrue(previewed.contains("rim_inv_special " + inv1.getPkValue()) && previewed.contains("rim_inv_special " + inv2.getPkValue()), previewed);

        // Generating for two rows stores two vouchers and lists them in a list form rather than
        // opening one.
        report.itemClick("toolbarap", "generatevoucher");
        assertEquals(2, QueryServiceHelper.query("gl_voucher", "id", null).size());
        assertEquals(2, ((ListView) report.getChildren().get(3)).getRows().size());
        assertEquals(Arrays.asList("form: gl_voucher", "confirm: 凭证已生成，是否继续联查凭证?", "form: gl_voucher", "success: 删除凭证成功。",
                "form: ai_previewvoucher", "form: bos_list"), report.getShown());
    }

    @Test
    void refusesNoRowsMixedTypesAndBillsWithoutVouchers() {
        ReportView report = open();
        // Rows 0 and 2 are a special and an ordinary invoice, which cannot be handled together.
        report.itemClick("toolbarap", "generatevoucher");
        report.select(0, 2);
        report.itemClick("toolbarap", "generatevoucher");
        // Delete on 002, which has no voucher, reports the failed operation with the bill's key.
        report.select(1);
        report.itemClick("toolbarap", "deletevoucher");
        assertEquals(Arrays.asList("tip: 请选择需要执行的数据。", "tip: 只能选择同一种发票类型数据。", "operation: failed: Bill " + inv2.getPkValue() + " has no voucher. [Bill "
                + inv2.getPkValue() + " has no voucher.]"),
                report.getShown());
    }
}
