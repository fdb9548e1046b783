/*
 * Drives the invoice sign list til_sign_ticket over three input invoices: one pending and one
 * already arrived for Org A, and one for Org B. Tests select rows, click toolbar items, fill the
 * date dialog those items open and press save. They then read the record back with Store.get, read
 * counters such as jrdpsl and wdpsl from the list model, and read messages in the order getShown
 * records them. setUp clears the Store first, so every count starts from these three invoices
 * alone.
 */
package kd.taxc.til.formplugin.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class InvoiceReceiptListPluginTest {

    private DynamicObject pending;
    private DynamicObject arrived;
    private DynamicObject otherOrg;

    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject org = record("bos_org", "name", "Org A");
        DynamicObject org2 = record("bos_org", "name", "Org B");
        // a date field holds the day only
        Date now = DateUtils.trunc(new Date(), "yyyy-MM-dd");
        // The pending invoice sets no arrival fields, so its arrival, sign and voucher cells all
        // read 0.
        pending = record("tdm_invoice_input", "org", org, "invoicecode", "C1", "invoiceno", "N1", "invoicedate", now, "certstatus", "0",
                "invoiceamount", new BigDecimal("100"), "taxamount", new BigDecimal("13"));
        // This invoice is already marked arrived, with date and arriveder, so registering it again
        // is refused and cancelling it succeeds.
        arrived = record("tdm_invoice_input", "org", org, "invoicecode", "C2", "invoiceno", "N2", "invoicedate", now, "certstatus", "0",
                "invoicearrivedstatus", "1", "invoicearriveddate", now, "invoicearriveder", "clerk",
                "invoiceamount", new BigDecimal("200"), "taxamount", new BigDecimal("26"));
        // This invoice is under Org B and has no amounts; it must never appear in Org A's list,
        // whatever board is chosen.
        otherOrg = record("tdm_invoice_input", "org", org2, "invoicecode", "C3", "invoiceno", "N3", "invoicedate", now, "certstatus", "0");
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
     * The result of Host.open is cast to ListView because til_sign_ticket opens as a list.
     */
    private static ListView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_sign_ticket");
        return (ListView) Host.open(parameter);
    }

    @Test
    void registersArrivalThroughTheDateDialog() {
        ListView list = open();
        assertEquals(2, list.getRows().size(), "the default org's invoices only");
        // There is one arrived and one not-arrived invoice. totalinvoiceamount is 200, the arrived
        // invoice's amount, not the 300 of both rows.
        assertEquals(1L, list.getModel().getValue("jrdpsl"));
        assertEquals(1L, list.getModel().getValue("wdpsl"));
        assertEquals(new BigDecimal("200"), list.getModel().getValue("totalinvoiceamount"));
        // Row order is not fixed, so the pending invoice's index is found by its key.
        int row = list.getRows().get(0).getPkValue().equals(pending.getPkValue()) ? 0 : 1;
        assertEquals("0/0/0", list.getCell(row, "invoicearrivedstatus") + "/" + list.getCell(row, "signstatus") + "/" + list.getCell(row, "isgeneratevoucher"));

        // With nothing selected, the first click shows a tip. With the arrived invoice selected,
        // the second shows a refusal naming C2 and N2. Only the third click, with the pending
        // invoice, opens a dialog.
        list.itemClick("toolbarap", "invoicearrivedsign");
        list.select(arrived.getPkValue());
        list.itemClick("toolbarap", "invoicearrivedsign");
        list.select(pending.getPkValue());
        list.itemClick("toolbarap", "invoicearrivedsign");
        assertEquals("tip: 请选择需要执行的数据。", list.getShown().get(0));
        assertTrue(list.getShown().get(1).startsWith("tip: 发票代码：C2 发票号码：N2已到票,不可进行登记。"));

        // The first two clicks opened nothing, so the dialog is the only child.
        FormView dialog = list.getChildren().get(0);
        assertEquals("til_arrived_invoice_date", dialog.getFormShowParameter().getFormId());
        // Registering arrival shows only arriveddate; the sign flow hides it instead.
        assertTrue(dialog.isVisible("arriveddate"));
        assertFalse(dialog.isVisible("signdate"));
        Date date = new Date();
        dialog.getModel().setValue("arriveddate", date);
        dialog.click("save");

        DynamicObject saved = Store.get("tdm_invoice_input", pending.getPkValue());
        assertEquals("1", saved.getString("invoicearrivedstatus"));
        // getTime is compared, so the saved value keeps the dialog's exact time.
        assertEquals(date.getTime(), saved.getDate("invoicearriveddate").getTime());
        // The arriveder is set to administrator, a value the dialog never asked for.
        assertEquals("administrator", saved.getString("invoicearriveder"));
        assertTrue(dialog.isClosed());
        assertEquals("success: 操作成功！", list.getShown().get(list.getShown().size() - 1));
        // Closing the dialog moves jrdpsl from 1 to 2 and wdpsl from 1 to 0.
        assertEquals(2L, list.getModel().getValue("jrdpsl"), "the boards reload when the dialog closes");
        assertEquals(0L, list.getModel().getValue("wdpsl"));
    }

    @Test
    void signsForOnTheSignDate() {
        ListView list = open();
        list.select(pending.getPkValue());
        list.itemClick("toolbarap", "invoicereceipt");
        FormView dialog = list.getChildren().get(0);
        assertFalse(dialog.isVisible("arriveddate"));
        dialog.getModel().setValue("signdate", new Date());
        dialog.click("save");
        DynamicObject saved = Store.get("tdm_invoice_input", pending.getPkValue());
        // Signing sets signstatus to 1 and fills receipter, and jrqssl then counts the signed
        // invoice.
        assertEquals("1", saved.getString("signstatus"));
        assertEquals("administrator", saved.getString("receipter"));
        assertEquals(1L, list.getModel().getValue("jrqssl"));
    }

    @Test
    void cancelClearsValidRowsAndReportsTheRest() {
        ListView list = open();
        // Both invoices are selected. The arrived one is reset, but the pending one cannot be
        // cancelled, so the result reports one success and one failure naming C1 and N1.
        list.select(arrived.getPkValue(), pending.getPkValue());
        list.itemClick("toolbarap", "cancelsign");
        DynamicObject saved = Store.get("tdm_invoice_input", arrived.getPkValue());
        assertEquals("0", saved.getString("invoicearrivedstatus"));
        assertNull(saved.get("invoicearriveddate"));
        assertNull(saved.get("invoicearriveder"));
        String result = list.getShown().get(list.getShown().size() - 1);
        assertTrue(result.startsWith("operation: failed: 成功条数1"), result);
        assertTrue(result.contains("失败条数1,详细信息：") && result.contains("发票代码：C1 发票号码：N1未到票，不可取消登记。"), result);

        // The pending invoice is first registered through the dialog, with its date left unset;
        // cancelling it afterwards succeeds.
        list.select(pending.getPkValue());
        list.itemClick("toolbarap", "invoicearrivedsign");
        list.getChildren().get(0).click("save");
        list.select(pending.getPkValue());
        list.itemClick("toolbarap", "cancelsign");
        assertEquals("success: 操作成功！", list.getShown().get(list.getShown().size() - 1));
    }

    @Test
    void boardFiltersTheListAcrossRefreshes() {
        ListView list = open();
        // Clicking a board filters the rows to its matching invoice and gives that board a 2px
        // border.
        list.click("wdpslflex");
        assertEquals(1, list.getRows().size());
        assertEquals(pending.getPkValue(), list.getRows().get(0).getPkValue());
        assertEquals("2px_solid_#5582F3", border(list, "wdpslflex"));
        // Refresh keeps the chosen board's filter.
        list.itemClick("toolbarap", "refresh");
        assertEquals(1, list.getRows().size(), "the board stays selected");
        // Switching boards shows the arrived invoice and sets the old board back to a 1px border.
        list.click("jrdpslflex");
        assertEquals(arrived.getPkValue(), list.getRows().get(0).getPkValue());
        assertEquals("1px_solid_#d9d9d9", border(list, "wdpslflex"));
        assertFalse(list.getRows().stream().anyMatch(r -> r.getPkValue().equals(otherOrg.getPkValue())));
    }

    @SuppressWarnings("unchecked")
    private static String border(FormView view, String key) {
        java.util.Map<String, Object> style = (java.util.Map<String, Object>) view.getControlMetadata(key).get("s");
        return (String) ((java.util.Map<String, Object>) style.get("b")).get("b");
    }
}
