/*
 * Runs the submit, delete, audit and unaudit operations of til_proportion_bill against the store
 * cleared in setUp. setUp saves one org and transfer-out type 1, which every bill shares. bill()
 * saves a bill directly in status B with ratio 0.3 and an actual tax of 100.00, while submitNew()
 * sends an unsaved bill through OperationServiceHelper. On audit, the actual tax is spread over
 * the til_invoice_list ids named in the callbackinfo JSON. The manual bill's invoice is left
 * untouched, and unaudit clears what audit wrote.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ProportionBillOperationsTest {

    private DynamicObject org;
    private DynamicObject typeOne;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = record("bos_org", "name", "Org A");
        typeOne = record("til_transferout_type", "number", "1");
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
     * manual sets manualregiste. callbackinfo is a JSON array of entries with ruleId, table and
     * sourceIds.
     */
    private DynamicObject bill(String date, boolean manual, String callbackinfo) {
        return record("til_proportion_bill", "org", org, "transferoutdate", Timestamp.valueOf(date + " 00:00:00"),
                "transferouttype", typeOne, "manualregiste", manual, "callbackinfo", callbackinfo,
                "ratio", new BigDecimal("0.3"), "actualtaxamount", new BigDecimal("100.00"), "billstatus", "B");
    }

    private static ListView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_proportion_bill");
        return (ListView) Host.open(parameter);
    }

    /**
     * The bill is submitted without being saved first, so the duplicate check runs on its org,
     * transfer date and type alone.
     */
    private OperationResult submitNew(String date) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("til_proportion_bill");
        bill.set("org", org);
        bill.set("transferoutdate", Timestamp.valueOf(date + " 00:00:00"));
        bill.set("transferouttype", typeOne);
        return OperationServiceHelper.executeOperate("submit", "til_proportion_bill", new Object[]{bill}, OperateOption.create());
    }

    @Test
    void submitRefusesADuplicateCombinationAndPassesAnotherPeriod() {
        bill("2024-03-01", true, null);

        // The same org, date and type as the bill saved above, so the combination is rejected.
        OperationResult duplicate = submitNew("2024-03-01");
        assertFalse(duplicate.isSuccess());
        assertEquals("““税务组织”、“转出税期”、“进项转出类型”” 的组合值重复，请至少修改一项。", duplicate.getMessage());

        OperationResult other = submitNew("2024-04-01");
        assertTrue(other.isSuccess());
        // load with a null filter returns every bill: the seeded one and the accepted April one.
        assertEquals(2, BusinessDataServiceHelper.load("til_proportion_bill", "id", null).length);
    }

    @Test
    void deleteIsRefusedWhileTheMonthsReturnIsNotDraft() {
        DynamicObject bill = bill("2024-03-01", true, null);
        // A non-draft return for March keeps the March bill from being deleted. Saving the same
        // return as status A lets the repeated delete go through.
        DynamicObject sbb = record("tcvat_nsrxx", "org", org, "type", "zzsybnsr", "billstatus", "B", "datatype", "1",
                "skssqq", Timestamp.valueOf("2024-03-01 00:00:00"), "skssqz", Timestamp.valueOf("2024-03-31 00:00:00"));
        ListView view = list();
        view.select(bill.getPkValue());

        view.itemClick("toolbarap", "delete");
        assertNotNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "til_proportion_bill"));
        assertTrue(view.getShown().get(0).contains("组织【Org A】，所属税期【2024-03】对应的申报表非暂存状态，不可删除。"));

        sbb.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{sbb});
        view.itemClick("toolbarap", "delete");
        assertNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "til_proportion_bill"));
    }

    @Test
    void auditAllocatesTheActualTaxOverTheInvoicesAndUnauditClearsIt() {
        DynamicObject small = record("til_invoice_list", "effective_tax_amount", new BigDecimal("100.00"));
        DynamicObject large = record("til_invoice_list", "effective_tax_amount", new BigDecimal("200.00"));
        DynamicObject untouched = record("til_invoice_list", "effective_tax_amount", new BigDecimal("50.00"));
        // small is listed twice in the first entry and large once in the second.
        String callback = "[{\"ruleId\":1,\"table\":\"til_invoice_list\",\"sourceIds\":[" + small.getPkValue() + "," + small.getPkValue()
                + "]},{\"ruleId\":1,\"table\":\"til_invoice_list\",\"sourceIds\":[" + large.getPkValue() + "]}]";
        // The first bill is not manual, while the April bill is manual and names only the
        // untouched invoice.
        DynamicObject bill = bill("2024-03-01", false, callback);
        DynamicObject manual = bill("2024-04-01", true, "[{\"ruleId\":1,\"table\":\"til_invoice_list\",\"sourceIds\":[" + untouched.getPkValue() + "]}]");
        ListView view = list();
        view.select(bill.getPkValue(), manual.getPkValue());

        view.itemClick("toolbarap", "audit");
        DynamicObject smallAfter = BusinessDataServiceHelper.loadSingle(small.getPkValue(), "til_invoice_list");
        DynamicObject largeAfter = BusinessDataServiceHelper.loadSingle(large.getPkValue(), "til_invoice_list");
        // listed twice: 2 × 0.3 × 100.00; the largest takes 100.00 less the others
        assertEquals(new BigDecimal("60.00"), smallAfter.getBigDecimal("real_output_amount"));
        assertEquals(new BigDecimal("40.00"), largeAfter.getBigDecimal("real_output_amount"));
        // Invoices that receive an amount are also marked with output type 2.
        assertEquals("2", largeAfter.getString("output_type"));
        // The manual bill's invoice gets no output type, and the audited non-manual bill moves to
        // status C.
        assertNull(BusinessDataServiceHelper.loadSingle(untouched.getPkValue(), "til_invoice_list").get("output_type"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "til_proportion_bill").getString("billstatus"));

        // Unaudit sets the type and the amount back to null, not to zero.
        view.itemClick("toolbarap", "unaudit");
        largeAfter = BusinessDataServiceHelper.loadSingle(large.getPkValue(), "til_invoice_list");
        assertNull(largeAfter.get("output_type"));
        assertNull(largeAfter.get("real_output_amount"));
    }
}
