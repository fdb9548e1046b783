/*
 * Tests input VAT transfer-out in three places: the workbench tree that lists invoices by type,
 * the invoice list's register and unregister buttons, and the til_transfer_register dialog that
 * computes and saves the transferred tax. invoice() saves each invoice twice, as a rim_invoice
 * record and a til_invoice_list record with the same id. The list therefore shows the invoice,
 * while the dialog and unregister write back to rim_invoice, which rim() reloads. setUp seeds one
 * org and a til_rollout_type_config row mapping zcyy value 1 to output type 2, which the dialog
 * later shows. Prompts are read from getShown by position, so each later index counts every
 * message and opened form before it.
 */
package kd.taxc.til.formplugin.inputtransferout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InputTransferOutTest {

    private static final long SPECIAL = 961639304377984000L;
    private static final long ORDINARY = 961634333825754112L;

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = record("bos_org", "name", "Org A");
        record("til_rollout_type_config", "mapfield", "zcyy", "mapvalue", "1", "outputtype", "2");
    }

    /**
     * Takes alternating field names and values and applies them in order, so a later pair for the
     * same field overwrites an earlier one. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException before anything is saved.
     */
    private static DynamicObject record(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An input invoice: the rim_invoice record and the ledger's til_invoice_list record of the same id. */
    private Object invoice(long type, String reason, String transferDate, Object... extra) {
        // Defaults are an effective tax of 100.00 and an output amount of 80.00. A null
        // transferDate leaves real_transferdate and output_type empty, which gives an unregistered
        // invoice. A date registers the invoice as output type 2 at midnight of that day.
        Object[] pairs = {"invoice_type", type, "tax_org", org, "org", org, "invoice_code", "C" + type % 1000, "invoice_no", reason + transferDate,
                "serial_no", "S" + reason, "output_reason", reason, "effective_tax_amount", new BigDecimal("100.00"),
                "output_amount", new BigDecimal("80.00"), "real_transferdate", transferDate == null ? null : Timestamp.valueOf(transferDate + " 00:00:00"),
                "output_type", transferDate == null ? null : "2", "delete", "1", "deduction_purpose", "1", "authenticate_flag", "1", "transport_deduction", "1"};
        // The extra pairs come after the defaults, so they override them, as with
        // authenticate_flag 0 or an effective tax of 50.00.
        Object[] all = Arrays.copyOf(pairs, pairs.length + extra.length);
        System.arraycopy(extra, 0, all, pairs.length, extra.length);
        Object id = record("rim_invoice", all).getPkValue();
        // The id is appended last, so the ledger record takes the rim_invoice primary key rather
        // than a new one.
        Object[] listPairs = Arrays.copyOf(all, all.length + 2);
        listPairs[all.length] = "id";
        listPairs[all.length + 1] = id;
        record("til_invoice_list", listPairs);
        return id;
    }

    private static ListView invoiceList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_invoice_list");
        return (ListView) Host.open(parameter);
    }

    /**
     * Opens the dialog directly, bypassing the list, with the invoice ids, a non-empty reason and
     * outputReason 1 passed as custom params.
     */
    private static FormView register(Object... ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_transfer_register");
        Map<String, Object> params = new HashMap<>();
        params.put("invoicelist", Arrays.asList(ids));
        params.put("reason", "notempty");
        params.put("outputReason", "1");
        parameter.setCustomParams(params);
        return Host.open(parameter);
    }

    private static DynamicObject rim(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "rim_invoice");
    }

    @Test
    void workbenchShowsOneNodePerTypeAndTheListOfTheClickedType() {
        Object special = invoice(SPECIAL, "1", null);
        // This copy has authenticate_flag 0 and is left out of the list, so the SPECIAL node shows
        // one row.
        invoice(SPECIAL, "1", null, "authenticate_flag", "0");
        Object ordinary = invoice(ORDINARY, "1", null);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_input_transfer_out");
        FormView view = Host.open(parameter);

        TreeView tree = view.getControl("typetree");
        // Nine nodes are shown even though invoices of only two types exist.
        assertEquals(9, tree.getNodes().size());
        assertEquals(String.valueOf(SPECIAL), tree.getFocusNode().getId());
        assertEquals("增值税专用发票", tree.getFocusNode().getText());
        ListView list = (ListView) view.getChildren().get(0);
        assertEquals("增值税专用发票", list.getFormShowParameter().getCaption());
        assertEquals(1, list.getRows().size());
        assertEquals(special, list.getRows().get(0).getPkValue());

        // Clicking a node opens another child list at the next index instead of reusing the first.
        tree.treeNodeClick(null, String.valueOf(ORDINARY));
        list = (ListView) view.getChildren().get(1);
        assertEquals(ordinary, list.getRows().get(0).getPkValue());
        // Closing the embedded list also closes the workbench.
        list.close();
        assertTrue(view.isClosed());
    }

    @Test
    void registerOpensTheDialogAndUnregisterClearsTheInvoice() {
        Object fresh = invoice(SPECIAL, "1", null);
        Object registered = invoice(ORDINARY, "1", "2024-02-01", "real_output_amount", new BigDecimal("10.00"), "output_signtype", "1");
        ListView list = invoiceList();

        // With nothing selected, registering opens no dialog.
        list.select();
        list.itemClick("toolbarap", "registered");
        assertTrue(list.getChildren().isEmpty());
        list.select(fresh);
        list.itemClick("toolbarap", "registered");
        FormView dialog = list.getChildren().get(0);
        assertEquals("form: til_transfer_register", list.getShown().get(0));
        assertEquals(1, dialog.getModel().getEntryEntity("entryentity").size());
        assertEquals("2", dialog.getModel().getValue("transfertype"));
        // Saved while the dialog is open, so it shows up only because exiting the dialog reloads
        // the list.
        invoice(SPECIAL, "1", null);
        dialog.click("exit");
        assertTrue(dialog.isClosed());
        assertEquals(3, list.getRows().size(), "the list refreshes when the dialog closes");

        // Unregistering clears the transfer date, output type and sign type, and sets the amount
        // to zero rather than null. compareTo ignores the scale of that zero.
        list.select(registered);
        list.itemClick("toolbarap", "unregistered");
        DynamicObject after = rim(registered);
        assertNull(after.get("real_transferdate"));
        assertNull(after.get("output_type"));
        assertNull(after.get("output_signtype"));
        assertEquals(0, BigDecimal.ZERO.compareTo(after.getBigDecimal("real_output_amount")));
        assertEquals("success: 取消登记成功", list.getShown().get(list.getShown().size() - 1));
    }

    @Test
    void registerAsksFirstOrRefusesOnMixedReasonsRedInvoicesAndDeclaredPeriods() {
        Object fresh = invoice(SPECIAL, "1", null);
        Object other = invoice(ORDINARY, "2", null);
        Object registered = invoice(ORDINARY, "1", "2024-02-01");
        ListView list = invoiceList();

        // Reasons 1 and 2 are mixed in this selection, so the list refuses with a confirm at index
        // 0.
        list.select(fresh, other);
        list.itemClick("toolbarap", "registered");
        assertEquals("confirm: 存在转出原因不一致的发票，请检查，并重新选择", list.getShown().get(0));

        // One already-registered invoice triggers a question. Answering Yes opens the dialog with
        // both rows, and the form entry it adds makes the next message index 3.
        list.select(fresh, registered);
        list.itemClick("toolbarap", "registered");
        assertEquals("confirm: 存在1条发票已登记，是否重新进行转出登记?", list.getShown().get(1));
        list.confirm(MessageBoxResult.Yes);
        assertEquals(2, list.getChildren().get(0).getModel().getEntryEntity("entryentity").size());

        // A non-draft return for February 2024 covers the registered invoice's transfer date of
        // 2024-02-01, so that invoice is kept out of the register list.
        record("tcvat_nsrxx", "org", org, "type", "zzsybnsr", "billstatus", "B",
                "skssqq", Timestamp.valueOf("2024-02-01 00:00:00"), "skssqz", Timestamp.valueOf("2024-02-29 00:00:00"));
        list.select(registered);
        list.itemClick("toolbarap", "registered");
        assertTrue(list.getShown().get(3).startsWith("confirm: 存在1条发票在【实际转出税期】内已生成申报表, 本次不进入登记列表"));

        // Matches the fresh invoice's serial_no S1 with type 1. That marks it as a red invoice,
        // and the refusal ends by listing its code and number as R1-N1.
        record("rim_inv_special", "serial_no", "S1", "type", "1", "invoice_code", "R1", "invoice_no", "N1");
        list.select(fresh);
        list.itemClick("toolbarap", "registered");
        assertTrue(list.getShown().get(4).startsWith("confirm: 红字发票不支持转出登记"));
        assertTrue(list.getShown().get(4).endsWith("红字发票:R1-N1、"));

        // This invoice has no output_reason. The dialog, the second child opened, then fills the
        // row's real_output_amount with the full effective tax of 7.00.
        Object blank = record("rim_invoice", "tax_org", org, "org", org, "effective_tax_amount", new BigDecimal("7.00")).getPkValue();
        list.select(blank);
        list.itemClick("toolbarap", "registered");
        assertEquals(new BigDecimal("7.00"), list.getChildren().get(1).getModel().getValue("real_output_amount", 0), "a blank reason registers the effective tax");
    }

    @Test
    void acknowledgingARefusalOpensNoRegisterDialog() {
        Object fresh = invoice(SPECIAL, "1", null);
        Object other = invoice(ORDINARY, "2", null);
        ListView list = invoiceList();

        list.select(fresh, other);
        list.itemClick("toolbarap", "registered");
        // Answering Yes to a refusal only dismisses it, and no dialog is opened.
        list.confirm(MessageBoxResult.Yes);
        assertTrue(list.getChildren().isEmpty(), "mixed reasons");

        record("rim_inv_special", "serial_no", "S1", "type", "1", "invoice_code", "R1", "invoice_no", "N1");
        list.select(fresh);
        list.itemClick("toolbarap", "registered");
        list.confirm(MessageBoxResult.Yes);
        assertTrue(list.getChildren().isEmpty(), "red invoice");
    }

    @Test
    void dialogComputesEachModeAndSaveWritesTheInvoices() {
        // Invoice a has 100.00 and 80.00, invoice b has 50.00 and 40.00. So deducttax is 150.00,
        // the sum of the effective taxes, and actualtax is 120.00, the sum of the output amounts.
        // Each row takes output type 2 from the config seeded in setUp.
        Object a = invoice(SPECIAL, "1", null);
        Object b = invoice(SPECIAL, "1", null, "effective_tax_amount", new BigDecimal("50.00"), "output_amount", new BigDecimal("40.00"));
        FormView view = register(a, b);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(new BigDecimal("150.00"), view.getModel().getValue("deducttax"));
        assertEquals(new BigDecimal("120.00"), view.getModel().getValue("actualtax"));
        assertFalse(view.isEnabled("transfertype"));
        assertEquals("2", rows.get(1).get("output_type"));

        // Mode 2 applies signrate as a percentage: 50% of 120.00 gives 60.00 in total, and row 1
        // gets 50% of 40.00, which is 20.00.
        view.getModel().setValue("radiogroup", "2");
        view.getModel().setValue("signrate", new BigDecimal("50"));
        assertEquals(new BigDecimal("60.00"), view.getModel().getValue("actualtax"));
        assertEquals(new BigDecimal("20.00"), rows.get(1).get("real_output_amount"));

        // Mode 3 makes the row amount editable. 90 is refused with a tip, and actualtax 20.00
        // shows that only row 1 still counts. Entering 30 then gives 30 + 20.00 = 50.00.
        view.getModel().setValue("radiogroup", "3");
        assertTrue(view.isEnabled("real_output_amount#0"));
        view.getModel().setValue("real_output_amount", new BigDecimal("90"), 0);
        assertEquals("tip: 输入的实际转出税额最大不得超过【转出金额】,请重新输入", view.getShown().get(0));
        assertEquals(new BigDecimal("20.00"), view.getModel().getValue("actualtax"));
        view.getModel().setValue("real_output_amount", new BigDecimal("30"), 0);
        assertEquals(new BigDecimal("50.00"), view.getModel().getValue("actualtax"));

        // Saving writes to rim_invoice: the period is cut to the first of its month, the typed 30
        // is stored as entered, and the sign type and output type are 1 and 2.
        view.getModel().setValue("transferperiod", Timestamp.valueOf("2024-03-15 00:00:00"));
        view.click("save");
        DynamicObject saved = rim(a);
        assertEquals(new BigDecimal("30"), saved.get("real_output_amount"));
        assertEquals(Timestamp.valueOf("2024-03-01 00:00:00"), saved.get("real_transferdate"));
        assertEquals("1", saved.get("output_signtype"));
        assertEquals("2", saved.get("output_type"));
        // Exiting hands the string close back to the caller.
        view.click("exit");
        assertEquals("close", view.getReturnData());
    }

    @Test
    void saveIsRefusedWhileTheOrgsReturnForThePeriodIsNotDraft() {
        Object a = invoice(SPECIAL, "1", null);
        // A non-draft return for March 2024 covers the chosen transfer period, so save is refused
        // and the invoice keeps a null transfer date.
        record("tcvat_nsrxx", "org", org, "type", "zzsybnsr", "billstatus", "B",
                "skssqq", Timestamp.valueOf("2024-03-01 00:00:00"), "skssqz", Timestamp.valueOf("2024-03-31 00:00:00"));
        FormView view = register(a);
        view.getModel().setValue("transferperiod", Timestamp.valueOf("2024-03-15 00:00:00"));

        view.click("save");
        assertTrue(view.getShown().get(0).contains("“Org A”在“2024-03-01”的申报表非暂存状态，不支持转出登记，请重新勾选"));
        assertNull(rim(a).get("real_transferdate"));
    }
}
