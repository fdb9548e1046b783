/*
 * Checks the upgrade that fills invoice amount and deduction tax into empty entry rows of
 * til_jxdk_ncpjsdk_bill bills. It calls the upgrade through the dispatcher and reloads the bills
 * afterwards. invoice saves an ordinary invoice whose detail lines the upgrade sums, and bill
 * saves a bill whose entries point at invoices by id. amounts renders each stored entry as
 * "fpje/fpdkse".
 */
package kd.taxc.til.formplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NcpEntryUpgradePluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /** An ordinary invoice (data source "3") with one detail line per amount. */
    private static DynamicObject invoice(String... amounts) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("rim_inv_ordinary");
        for (String amount : amounts) {
            inv.getDynamicObjectCollection("items").addNew().set("detail_amount", new BigDecimal(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{inv});
        return inv;
    }

    /** A bill with one entry per {dataid, fpje}. */
    private static DynamicObject bill(String datasources, String taxrate, Object[]... entries) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("til_jxdk_ncpjsdk_bill");
        bill.set("datasources", datasources);
        bill.set("taxrate", taxrate);
        for (Object[] e : entries) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("dataid", e[0]);
            row.set("fpje", new BigDecimal(e[1].toString()));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static UpgradeResult upgrade() {
        return (UpgradeResult) DispatchServiceHelper.invokeBizService("taxc", "til", "NcpEntryUpgradePlugin",
                "beforeExecuteSqlWithResult", null, null, null, null);
    }

    private static String amounts(DynamicObject bill) {
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "til_jxdk_ncpjsdk_bill")
                .getDynamicObjectCollection("entryentity");
        for (DynamicObject row : rows) {
            // Trailing zeros are stripped, so 13.50 prints as 13.5 and 0.00 as 0.
            sb.append(row.getBigDecimal("fpje").stripTrailingZeros().toPlainString()).append('/')
                    .append(row.getBigDecimal("fpdkse").stripTrailingZeros().toPlainString()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void emptyEntriesGetTheSummedInvoiceAmountAndItsDeductionTax() {
        // The invoice's two detail lines sum to 150.007.
        String id = invoice("100.004", "50.003").getPkValue().toString();
        // Three rows: one empty row to be filled, one already holding 5, and one with no invoice
        // id.
        DynamicObject filled = bill("3", "0.09", new Object[]{id, 0}, new Object[]{id, 5}, new Object[]{"", 0});
        DynamicObject manual = bill("xz", "0.09", new Object[]{id, 0});

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        assertTrue(result.getLog().endsWith("upgrade succeeded\n"));
        // 150.007 rounds to 150.01, and 150.01 × 0.09 = 13.5009 rounds to 13.50. The row that
        // already had 5 keeps it with tax 0, and the row without an id stays 0/0.
        assertEquals("150.01/13.5 5/0 0/0", amounts(filled));
        // A bill whose datasources is not "3" is left alone, even though it points at the same
        // invoice.
        assertEquals("0/0", amounts(manual));
    }

    @Test
    void aFailedUpgradeReportsFailureAndWritesNothing() {
        String id = invoice("10").getPkValue().toString();
        DynamicObject good = bill("3", "0.09", new Object[]{id, 0});
        // "9%" cannot be parsed as a number, so this bill's rate makes the upgrade fail.
        DynamicObject bad = bill("3", "9%", new Object[]{id, 0});

        UpgradeResult result = upgrade();

        // The failure is reported with the exception name, and the good bill is not written
        // either: nothing is stored unless every bill succeeds.
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("NumberFormatException"));
        assertEquals("0/0", amounts(good));
        assertEquals("0/0", amounts(bad));
    }
}
