/*
 * Exercises three repair actions of the transfer-out repair form: copying transfer-out figures
 * onto invoices, linking bills that have no invoice, and filling tax authorities of VAT
 * declarations. repair opens the form, clicks one button and answers its confirm with Yes. Each
 * action writes to the store and lists what it did in textareafield. The tests then read the
 * records back with load.
 */
package kd.taxc.til.formplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;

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

class TransferOutUpgradePluginTest {

    /**
     * Invoice type value set on the bills and invoices here; the asserts compare against it as it
     * stands.
     */
    private static final long SPECIAL = 961639304377984000L;

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject load(DynamicObject obj) {
        // Reloads by key under the object's own entity name, so the same helper serves bills,
        // invoices and declarations.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDynamicObjectType().getName());
    }

    /** Opens the repair form, clicks the button and answers the confirm with Yes. */
    private static FormView repair(String button) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_in_transfer_out_bill_repair");
        FormView view = Host.open(parameter);
        view.click(button);
        view.confirm(MessageBoxResult.Yes);
        return view;
    }

    /**
     * Every bill gets the same mid-month transfer date and one entry row of a single transfer
     * type, so only amount, code and number vary between bills.
     */
    private static DynamicObject transferOut(String datasource, long type, long invoiceId, String code, String no, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("til_in_transfer_out_bill");
        bill.set("billno", "B-" + no);
        bill.set("datasource", datasource);
        bill.set("invoicetype", type);
        bill.set("invoiceid", invoiceId);
        bill.set("invoicecode", code);
        bill.set("invoiceno", no);
        bill.set("transferdate", Timestamp.valueOf("2024-03-15 10:00:00"));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("type", "非正常损失");
        row.set("amount", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void upgradeCopiesTransferOutOntoInvoicesNotYetFilled() {
        // Each bill points at a special invoice by id; the general invoice record with the same
        // serial number is what the upgrade fills.
        DynamicObject special = save("rim_inv_special", "serial_no", "S1");
        DynamicObject manualSpecial = save("rim_inv_special", "serial_no", "S2");
        transferOut("1", SPECIAL, special.getLong("id"), "C1", "N1", "30.00");
        transferOut("2", SPECIAL, manualSpecial.getLong("id"), "C2", "N2", "40.00");
        DynamicObject invoice = save("rim_invoice", "serial_no", "S1", "invoice_code", "C1", "invoice_no", "N1");
        DynamicObject manual = save("rim_invoice", "serial_no", "S2", "invoice_code", "C2", "invoice_no", "N2");

        // The upgrade asks for confirmation first, then fills the S1 invoice from the source "1"
        // bill.
        FormView view = repair("upgradebtn");

        DynamicObject saved = load(invoice);
        // The sign type becomes "1", type and amount are copied from the entry row, and the
        // transfer date is cut to the first day of its month.
        assertEquals("1/非正常损失/30.00/2024-03-01 00:00:00.0", saved.getString("output_signtype") + "/" + saved.getString("output_type")
                + "/" + saved.getString("real_output_amount") + "/" + saved.getString("real_transferdate"));
        // The manual bill (source "2") is skipped, so its invoice gets no transfer date.
        assertEquals(null, load(manual).get("real_transferdate"));
        assertEquals("confirm: 是否确认升级除手工登记以外的其他数据?", view.getShown().get(0));
        // The log line keeps the bill's full timestamp, not the month start stored on the invoice.
        assertEquals("C1-N1 转出类型:非正常损失 实际转出税额:30.00 实际转出税期:2024-03-15 10:00:00.0",
                view.getModel().getValue("textareafield"));
    }

    @Test
    void upgradeSkipsBillsWhoseInvoiceTypeHasNoDetailEntity() {
        DynamicObject special = save("rim_inv_special", "serial_no", "S1");
        transferOut("1", SPECIAL, special.getLong("id"), "C1", "N1", "30.00");
        // This bill has invoice type 0, for which no detail entity exists; the test checks that
        // the other bill is still upgraded.
        transferOut("1", 0L, 0L, "C2", "N2", "40.00");
        DynamicObject invoice = save("rim_invoice", "serial_no", "S1", "invoice_code", "C1", "invoice_no", "N1");

        repair("upgradebtn");

        assertEquals("30.00", load(invoice).getString("real_output_amount"));
    }

    @Test
    void repairLinksBillsWithZeroInvoiceToTheInvoiceOfTheirCodeAndNumber() {
        DynamicObject bill = transferOut("1", 0L, 0L, "C1", "N1", "10");
        DynamicObject unmatched = transferOut("1", 0L, 0L, "C2", "N9", "10");
        // Only the C1/N1 invoice matches both the code and the number of a bill; C2/N1 differs
        // from the second bill's N9.
        DynamicObject invoice = save("rim_invoice", "invoice_type", SPECIAL, "invoice_code", "C1", "invoice_no", "N1");
        save("rim_invoice", "invoice_type", SPECIAL, "invoice_code", "C2", "invoice_no", "N1");

        FormView view = repair("upgradebtn2");

        // The bill takes both the id and the invoice_type of the matched invoice.
        assertEquals(invoice.getLong("id") + "/" + SPECIAL, load(bill).getLong("invoiceid") + "/" + load(bill).getLong("invoicetype"));
        assertEquals(0L, load(unmatched).getLong("invoiceid"));
        // The log lists only the linked bill, as billno-code-number.
        assertEquals("B-N1-C1-N1", view.getModel().getValue("textareafield"));
    }

    @Test
    void taxOfficeFillsDeclarationsFromTheirOrgsTaxMain() {
        DynamicObject org = save("bos_org", "name", "Org A");
        DynamicObject bare = save("bos_org", "name", "Org B");
        // Only org A has a tax main record, with tax office 880.
        save("tctb_tax_main", "taxorg", org, "taxoffice", 880L);
        DynamicObject declaration = save("tcvat_nsrxx", "taxauthority", 0L, "type", "zzsybnsr", "org", org);
        DynamicObject noMain = save("tcvat_nsrxx", "taxauthority", 0L, "type", "zzsybnsr", "org", bare);
        DynamicObject otherType = save("tcvat_nsrxx", "taxauthority", 0L, "type", "other", "org", org);

        FormView view = repair("taxoffice");

        // The zzsybnsr declaration of org A takes 880 from its org's tax main. Org B has no tax
        // main, so its declaration stays 0, and a declaration of another type is not touched.
        assertEquals(880L, load(declaration).getLong("taxauthority"));
        assertEquals(0L, load(noMain).getLong("taxauthority"));
        assertEquals(0L, load(otherType).getLong("taxauthority"));
        // Only the org without a tax main is logged, by name.
        assertEquals("Org B-taxoffice is null", view.getModel().getValue("textareafield"));
    }
}
