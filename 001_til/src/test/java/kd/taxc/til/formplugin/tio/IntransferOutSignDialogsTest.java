/*
 * Checks the invoice sign dialogs opened from the list. It covers which invoices they list,
 * searching, the current sign amount with fixed amounts and ratios, the refusals, and the fields
 * each dialog writes to the saved bills. setUp saves the tax org, a separate accounting org and
 * opens the list once. The invoice helper creates eligible invoices by default, sign opens a
 * dialog and returns the newest child, and bills reads back datasource "1" bills sorted by sign
 * amount. Tests then read rows by position, so that sort order matters to the assertions.
 */
package kd.taxc.til.formplugin.tio;

import static kd.taxc.til.formplugin.tio.TioData.bill;
import static kd.taxc.til.formplugin.tio.TioData.date;
import static kd.taxc.til.formplugin.tio.TioData.declared;
import static kd.taxc.til.formplugin.tio.TioData.openList;
import static kd.taxc.til.formplugin.tio.TioData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class IntransferOutSignDialogsTest {

    private DynamicObject org;
    private DynamicObject checkOrg;
    private ListView list;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = save("bos_org", "name", "A");
        // Set as each invoice's org field and expected back as the saved bill's checkorg.
        checkOrg = save("bos_org", "name", "A-accounting");
        list = openList();
    }

    private DynamicObject invoice(String entity, String typeNumber, String code, String no, String effective, Object... more) {
        // Each call saves a new invoice type record, so repeated type numbers give separate type
        // records.
        DynamicObject type = save("bd_invoicetype", "number", typeNumber, "name", "type " + typeNumber);
        // Defaults make an invoice eligible: authenticate_flag "2", deduction_purpose "1",
        // transport_deduction "1". Pairs in more override them afterwards.
        DynamicObject invoice = save(entity, "tax_org", org, "org", checkOrg, "invoice_type", type, "invoice_code", code, "invoice_no", no,
                "effective_tax_amount", new BigDecimal(effective), "authenticate_flag", "2", "deduction_purpose", "1", "transport_deduction", "1");
        for (int i = 0; i < more.length; i += 2) {
            invoice.set((String) more[i], more[i + 1]);
        }
        // One item named paper is added so the dialog's goodsname column has a value; the invoice
        // is then saved again to keep it.
        invoice.getDynamicObjectCollection("items").addNew().set("goods_name", "paper");
        Store.save(new DynamicObject[]{invoice});
        return invoice;
    }

    private FormView sign(String op) {
        list.itemClick("toolbarap", op);
        // Children accumulate across calls, so the last child is the dialog just opened.
        return list.getChildren().get(list.getChildren().size() - 1);
    }

    private static List<DynamicObject> bills() {
        // Sorting by signamount ascending fixes the row order the tests index into.
        return QueryServiceHelper.query("til_in_transfer_out_bill", "billno,org,checkorg,signamount,allocatestate,transferdate,datasource,"
                + "invoiceid,invoicesigntype,invoicecode,entryentity.amount as amount", new QFilter[]{new QFilter("datasource", "=", "1")}, "signamount");
    }

    @Test
    void specialAndTollInvoicesAreListedSearchedAndRegistered() {
        DynamicObject special = invoice("rim_inv_special", "2", "C1", "0001", "100");
        // A blank deduction purpose still leaves 0002 listed, while 0003 with authenticate_flag
        // "1" is left out of the grid.
        invoice("rim_inv_special", "4", "C2", "0002", "40", "deduction_purpose", " ");
        invoice("rim_inv_special", "2", "C3", "0003", "50", "authenticate_flag", "1");
        invoice("rim_inv_toll", "15", "T1", "0004", "6");
        // A prior bill of 30 against invoice 0001 leaves 100 − 30 = 70 that can still be signed.
        bill(org, "2024-03", "1", "2", "30", "invoiceid", special.getPkValue());
        FormView dialog = sign("invoicesign");
        List<DynamicObject> rows = dialog.getModel().getEntryEntity("entryentity");

        assertEquals(Arrays.asList("0001", "0002", "0004"), rows.stream().map(r -> r.getString("invoiceno")).collect(Collectors.toList()));
        assertEquals("100/30/70/paper", rows.get(0).getBigDecimal("availtaxamount").intValue() + "/" + rows.get(0).getBigDecimal("signedtaxamount").intValue()
                + "/" + rows.get(0).getBigDecimal("cansigntaxamount").intValue() + "/" + rows.get(0).getString("goodsname"));
        ((Search) dialog.getControl("searchap")).search("0002", "invoiceno");
        assertEquals(1, dialog.getModel().getEntryEntity("entryentity").size());
        ((Search) dialog.getControl("searchap")).search("");

        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0, 2);
        assertEquals(new BigDecimal("76"), dialog.getModel().getValue("currentsigntaxamount"));
        dialog.getModel().setValue("transferdate", date("2024-04-17"));
        dialog.getModel().setValue("type", "1");
        dialog.click("btnok");

        // Two new bills only: the bill created by bill() is not returned by this query. The toll
        // bill of 6 sorts before the 70 one.
        List<DynamicObject> saved = bills();
        assertEquals(2, saved.size());
        DynamicObject toll = saved.get(0);
        assertTrue(toll.getString("billno").startsWith("TIL_IN_TRANSFER_OUT_BILL-"));
        assertEquals(Arrays.asList(org.getPkValue(), checkOrg.getPkValue(), "1", "1", "invoicesign", "T1"),
                Arrays.asList(toll.get("org"), toll.get("checkorg"), toll.get("allocatestate"), toll.get("datasource"), toll.get("invoicesigntype"), toll.get("invoicecode")));
        // The April 17 transfer date is stored as 2024-04-01, the first of the month.
        assertEquals("6/6/70/2024-04-01", toll.getBigDecimal("signamount").intValue() + "/" + toll.getBigDecimal("amount").intValue() + "/"
                + saved.get(1).getBigDecimal("signamount").intValue() + "/" + toll.getString("transferdate").substring(0, 10));
        // The list now holds the earlier bill plus the two new ones.
        assertEquals(3, list.getRows().size());
        assertTrue(dialog.isClosed());
    }

    @Test
    void ratioLeavesTheRemainderToTheLargestRow() {
        // At 50% the total is 50.00; 33.33 × 0.5 = 16.665 is expected as 16.67, and the larger row
        // takes 50.00 − 16.67 = 33.33 rather than its own 33.335.
        invoice("rim_inv_special", "2", "C1", "0001", "33.33");
        invoice("rim_inv_special", "2", "C2", "0002", "66.67");
        FormView dialog = sign("invoicesign");
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0, 1);
        dialog.getModel().setValue("ruleradio", "2");
        dialog.getModel().setValue("signrate", new BigDecimal("50"));
        dialog.getModel().setValue("transferdate", date("2024-04-01"));
        dialog.click("btnok");

        assertEquals(Arrays.asList("16.67", "33.33"), bills().stream().map(b -> b.getBigDecimal("signamount").toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void ratioSplitsALoweredCurrentAmountOverTheRows() {
        invoice("rim_inv_special", "2", "C1", "0001", "40");
        invoice("rim_inv_special", "2", "C2", "0002", "60");
        FormView dialog = sign("invoicesign");
        ((EntryGrid) dialog.getControl("entryentity")).selectRows(0, 1);
        dialog.getModel().setValue("ruleradio", "2");
        dialog.getModel().setValue("signrate", new BigDecimal("50"));
        // Lowering the current amount to 10 splits it by the 40:60 weights into 4.00 and 6.00, not
        // by the 50% rate.
        dialog.getModel().setValue("currentsigntaxamount", new BigDecimal("10"));
        dialog.getModel().setValue("transferdate", date("2024-04-01"));
        dialog.click("btnok");

        assertEquals(Arrays.asList("4.00", "6.00"), bills().stream().map(b -> b.getBigDecimal("signamount").toPlainString()).collect(Collectors.toList()));
    }

    @Test
    void refusals() {
        // Only invoice 0001 with 10 available, so 10 is the largest amount that can be signed.
        invoice("rim_inv_special", "2", "C1", "0001", "10");
        declared(org, "2024-03");
        FormView dialog = sign("invoicesign");
        EntryGrid grid = dialog.getControl("entryentity");

        // Nothing selected yet, so the first click yields a tip.
        dialog.click("btnok");
        grid.selectRows(0);
        // Ratio rule without a rate is refused.
        dialog.getModel().setValue("ruleradio", "2");
        dialog.click("btnok");
        // With rule "3", the amount 11 exceeds the 10 available and zero is below the allowed
        // range; the next two messages are about these amounts.
        dialog.getModel().setValue("ruleradio", "3");
        dialog.getModel().setValue("currentsigntaxamount", new BigDecimal("11"));
        dialog.getModel().setValue("currentsigntaxamount", BigDecimal.ZERO);
        dialog.click("btnok");
        dialog.getModel().setValue("ruleradio", "1");
        // The transfer date falls in declared March, giving the last refusal; no bill is saved by
        // any step.
        dialog.getModel().setValue("transferdate", date("2024-03-09"));
        dialog.click("btnok");

        assertEquals(Arrays.asList("tip: 未选中发票", "error: 请录入登记比例", "error: 本次登记税额不能大于本次最大可登记税额",
                "error: 本次登记税额需大于0且小于等于本次最大可登记税额", "error: 当前选中的“转出所属税期2024年3月”已存在申报记录，请重新选择。"), dialog.getShown());
        assertTrue(bills().isEmpty());
    }

    @Test
    void otherDialogsRegisterUnderTheirSignType() {
        invoice("rim_inv_ordinary", "1", "E1", "0001", "5");
        // Air and train tickets have no code or number, so their saved bills carry an empty
        // invoice code.
        invoice("rim_inv_air", "air", null, null, "6", "print_num", "P1");
        invoice("rim_inv_train", "train", null, null, "7", "sequence_no", "S1");
        invoice("rim_inv_transport", "road", "R1", "0003", "8");
        for (String op : new String[]{"einvoicesign", "airsign", "trainsign", "transportsign"}) {
            FormView dialog = sign(op);
            // The operation name is the assertion message, so a failure shows which dialog listed
            // the wrong rows.
            assertEquals(1, dialog.getModel().getEntryEntity("entryentity").size(), op);
            ((EntryGrid) dialog.getControl("entryentity")).selectRows(0);
            dialog.getModel().setValue("transferdate", date("2024-04-01"));
            dialog.click("btnok");
        }
        // Sign amounts 5 to 8 sort in loop order, so each entry pairs an amount with the sign type
        // of its dialog.
        assertEquals(Arrays.asList("5 einvoicesign E1", "6 airsign ", "7 trainsign ", "8 transportsign R1"), bills().stream()
                .map(b -> b.getBigDecimal("signamount").intValue() + " " + b.getString("invoicesigntype") + " " + b.getString("invoicecode")).collect(Collectors.toList()));
    }
}
