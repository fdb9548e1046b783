/*
 * Runs the history upgrade form, which fills invoice fields on earlier signed bills. On confirm, a
 * bill with datasource "1" gets the id and type of the stored invoice with the same code and
 * number. It also gets the look label and the invoicesign sign type. The second test shows that an
 * upgrade that fails ends with an error message instead of the done message.
 */
package kd.taxc.til.formplugin.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvoiceSignUpgradePluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void yesLinksSignedBillsToTheirInvoicesAndSaysDone() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 100L);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_inv_special");
        invoice.set("id", 500L);
        invoice.set("tax_org", org);
        // Type id expected to be copied unchanged into the bill's invoicetype.
        invoice.set("invoice_type", 961639304377984000L);
        invoice.set("invoice_code", "C1");
        invoice.set("invoice_no", "N1");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("til_in_transfer_out_bill");
        bill.set("org", org);
        // Code and number C1/N1 match the invoice, which is how the bill gets linked.
        bill.set("datasource", "1");
        bill.set("invoicecode", "C1");
        bill.set("invoiceno", "N1");
        // Org, invoice and bill are saved together before the form opens.
        SaveServiceHelper.save(new DynamicObject[]{org, invoice, bill});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_in_transfer_out_bill_upgrade");
        FormView view = Host.open(parameter);
        // OK only asks for confirmation; the upgrade runs on Yes.
        view.click("btnok");
        view.confirm(MessageBoxResult.Yes);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "til_in_transfer_out_bill");
        assertEquals(500L, saved.getLong("invoiceid"));
        assertEquals(961639304377984000L, saved.getLong("invoicetype"));
        assertEquals("查看", saved.getString("look"));
        assertEquals("invoicesign", saved.getString("invoicesigntype"));
        // Shown messages are the confirmation, then the completion message.
        assertEquals(Arrays.asList("confirm: 数据升级 | 确定要升级进项发票登记历史数据？升级过程可能会花费一段时间，请耐心等待！",
                "message: 数据升级完毕！"), view.getShown());
    }

    @Test
    void aFailedUpgradeIsShownAsAFailure() {
        // A bill with only datasource and code, no org, number or matching invoice; the last shown
        // message is the failure.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("til_in_transfer_out_bill");
        bill.set("datasource", "1");
        bill.set("invoicecode", "C1");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_in_transfer_out_bill_upgrade");
        FormView view = Host.open(parameter);
        view.click("btnok");
        view.confirm(MessageBoxResult.Yes);

        assertEquals("error: 数据升级失败！", view.getShown().get(view.getShown().size() - 1));
    }
}
