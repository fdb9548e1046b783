/*
 * Runs the transfer-out invoice registration upgrade through the business-service dispatcher and
 * checks how it links bills to invoices by org, code and number. Each test starts from an empty
 * store, seeds orgs, invoices and bills with save, and calls upgrade once. It then reloads each
 * bill with bill to read what the service wrote back.
 */
package kd.taxc.til.formplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class IntransferOutBillUpgradeServiceTest {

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

    private static UpgradeResult upgrade() {
        // Calls beforeExecuteSqlWithResult of the named service with four null arguments; the data
        // it works on comes from the store.
        return (UpgradeResult) DispatchServiceHelper.invokeBizService("taxc", "til", "IntransferOutBillUpgradeService",
                "beforeExecuteSqlWithResult", null, null, null, null);
    }

    private static DynamicObject bill(DynamicObject bill) {
        // Reloads by primary key so the asserts see stored values, not the object the test still
        // holds.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "til_in_transfer_out_bill");
    }

    @Test
    void specialComesFirstThenTollOfTheSameTaxOrgAndUnmatchedBillsGetZero() {
        DynamicObject org = save("bos_org", "name", "A");
        DynamicObject other = save("bos_org", "name", "B");
        // C1/N1 exists both as a toll invoice and as a special invoice of the same tax org, which
        // shows which one wins.
        save("rim_inv_toll", "tax_org", org, "invoice_type", 2L, "invoice_code", "C1", "invoice_no", "N1");
        DynamicObject special = save("rim_inv_special", "tax_org", org, "invoice_type", 1L, "invoice_code", "C1", "invoice_no", "N1");
        DynamicObject toll = save("rim_inv_toll", "tax_org", org, "invoice_type", 2L, "invoice_code", "C2", "invoice_no", "N2");
        // C3/N3 is a special invoice of the other org, while the bill with that code below belongs
        // to org.
        save("rim_inv_special", "tax_org", other, "invoice_type", 1L, "invoice_code", "C3", "invoice_no", "N3");
        DynamicObject first = save("til_in_transfer_out_bill", "org", org, "datasource", "1", "invoicecode", "C1", "invoiceno", "N1");
        DynamicObject second = save("til_in_transfer_out_bill", "org", org, "datasource", "1", "invoicecode", "C2", "invoiceno", "N2");
        DynamicObject otherOrg = save("til_in_transfer_out_bill", "org", org, "datasource", "1", "invoicecode", "C3", "invoiceno", "N3");
        // A manual source "2" bill with the same code and number as first shows that only source
        // "1" bills are linked.
        DynamicObject manual = save("til_in_transfer_out_bill", "org", org, "datasource", "2", "invoicecode", "C1", "invoiceno", "N1");

        UpgradeResult result = upgrade();

        assertTrue(result.isSuccess());
        assertEquals("进项转出发票登记数据升级成功", result.getLog());
        // The special invoice wins over the toll invoice of the same code and number, giving its
        // id and type 1. C2/N2 exists only as a toll invoice and gets type 2.
        assertEquals(special.getLong("id") + "/1", bill(first).getLong("invoiceid") + "/" + bill(first).getLong("invoicetype"));
        assertEquals(toll.getLong("id") + "/2", bill(second).getLong("invoiceid") + "/" + bill(second).getLong("invoicetype"));
        // An invoice of a different tax org does not match, so id and type stay 0 and the sign
        // type is set to "invoicesign".
        assertEquals("0/0/invoicesign", bill(otherOrg).getLong("invoiceid") + "/" + bill(otherOrg).getLong("invoicetype")
                + "/" + bill(otherOrg).getString("invoicesigntype"));
        // The manual bill keeps id 0 and an empty look field.
        assertEquals("0/", bill(manual).getLong("invoiceid") + "/" + bill(manual).getString("look"));
    }

    @Test
    void nothingToUpgradeIsReportedAsSuccess() {
        // With an empty store the service still reports success, with its own log text.
        UpgradeResult result = upgrade();
        assertTrue(result.isSuccess());
        assertEquals("没有要升级的进项转出发票登记数据", result.getLog());
    }
}
