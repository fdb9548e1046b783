/*
 * Opens a new til_proportion_bill form with the request org set to the seeded org and checks the
 * form plugin at each step: the licence error on opening, the draft amounts once org, date and
 * type are filled, the accountorg picker, and the save and delete checks. Each test starts from a
 * cleared store. signOut resets the org id to 0 so the RequestContext setting does not carry into
 * other tests.
 */
package kd.taxc.til.formplugin.inputtransferout.proportion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TransferOutProportionFormPluginTest {

    private DynamicObject org;
    private DynamicObject typeOne;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = record("bos_org", "name", "Org A");
        typeOne = record("til_transferout_type", "number", "1");
        // The new form takes this org as its default, which the licence check on opening then
        // clears.
        RequestContext.get().setOrgId(org.getLong("id"));
    }

    @AfterEach
    void signOut() {
        RequestContext.get().setOrgId(0L);
    }

    private static DynamicObject record(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static FormView newBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("til_proportion_bill");
        return Host.open(parameter);
    }

    /**
     * Sets org, 2024-03-15 and type in that order. The draft values appear only once all three are
     * set.
     */
    private static void fill(FormView view, DynamicObject org, DynamicObject type) {
        view.getModel().setValue("org", org);
        view.getModel().setValue("transferoutdate", Timestamp.valueOf("2024-03-15 00:00:00"));
        view.getModel().setValue("transferouttype", type);
    }

    @Test
    void licenceCheckClearsTheOrgAndTheDraftRunsOnceOrgDateAndTypeAreSet() {
        DynamicObject payer = record("bos_org", "name", "Org B");
        // This relation alone feeds the accountorg picker, which lists only Org B.
        record("tctb_org_take_relation", "org", org, "takeorg", payer);
        record("tctb_tax_main", "orgid", org.getLong("id"), "status", "C", "enable", "1");
        // Worked draft: totalsales is 1000 + 200 + 100 = 1300, and projectsales is 200 + 100 = 300
        // from the method types 4 and 3.
        record("tcvat_rule_apportion", "org", org, "wfhfzclx", "1", "isfromdraft1", true, "isfromdraft12", true);
        record("tcvat_account_summary", "org", org, "taxperiod", "2024-03", "taxamount", new BigDecimal("1000"), "taxmethodtype", "1");
        record("tcvat_account_summary", "org", org, "taxperiod", "2024-03", "taxamount", new BigDecimal("200"), "taxmethodtype", "4");
        record("tcvat_account_summary", "org", org, "taxperiod", "2024-03", "taxamount", new BigDecimal("100"), "taxmethodtype", "3");
        // Only the March invoice falls in the bill's month, so unablededucttax is 13.00 and the
        // April 7.00 is left out.
        DynamicObject invoice = record("til_invoice_list", "tax_org", org, "invoice_date", Timestamp.valueOf("2024-03-10 00:00:00"),
                "effective_tax_amount", new BigDecimal("13.00"));
        record("til_invoice_list", "tax_org", org, "invoice_date", Timestamp.valueOf("2024-04-10 00:00:00"), "effective_tax_amount", new BigDecimal("7.00"));

        FormView view = newBill();
        // With no licence the error names the org id and the org field is cleared, so fill must
        // set it again.
        assertTrue(view.getShown().get(0).startsWith("error: 组织" + org.getLong("id") + "没有应用tcvat的许可"));
        assertNull(view.getModel().getValue("org"));

        fill(view, org, typeOne);
        // The chosen 2024-03-15 is stored as 2024-03-01.
        assertEquals(Timestamp.valueOf("2024-03-01 00:00:00").getTime(), ((Date) view.getModel().getValue("transferoutdate")).getTime());
        assertEquals(new BigDecimal("13.00"), view.getModel().getValue("unablededucttax"));
        assertEquals(new BigDecimal("1300"), view.getModel().getValue("totalsales"));
        assertEquals(new BigDecimal("300"), view.getModel().getValue("projectsales"));

        ((BasedataEdit) view.getControl("accountorg")).openF7();
        ListView picker = (ListView) view.getChildren().get(0);
        assertEquals(1, picker.getRows().size());
        assertEquals(payer.getPkValue(), picker.getRows().get(0).getPkValue());

        // Saving writes callbackinfo whose sourceIds hold only the March invoice's id.
        view.doOperation("save");
        String callback = (String) view.getModel().getValue("callbackinfo");
        assertTrue(callback.contains("\"sourceIds\":[" + invoice.getPkValue() + "]"), callback);
        assertEquals(1, BusinessDataServiceHelper.load("til_proportion_bill", "id", null).length);
    }

    @Test
    void saveIsCancelledWhenTheOrgIsNotATaxMainEntity() {
        FormView view = newBill();
        fill(view, org, typeOne);

        view.doOperation("save");
        assertTrue(view.getShown().contains("error: 当前税务组织未审核或不可用，无法执行当前操作。"));
        assertEquals(0, BusinessDataServiceHelper.load("til_proportion_bill", "id", null).length);
    }

    @Test
    void deleteOfASavedBillNamesTheMonthWhoseReturnIsFiled() {
        record("tctb_tax_main", "orgid", org.getLong("id"), "status", "C", "enable", "1");
        // The return for March is non-draft, so deleting the saved March bill is refused, the
        // message names 2024-03 and the bill stays.
        record("tcvat_nsrxx", "org", org, "type", "zzsybnsr", "billstatus", "B", "datatype", "1",
                "skssqq", Timestamp.valueOf("2024-03-01 00:00:00"), "skssqz", Timestamp.valueOf("2024-03-31 00:00:00"));
        FormView view = newBill();
        fill(view, org, typeOne);
        view.doOperation("save");

        view.doOperation("delete");
        assertTrue(view.getShown().get(view.getShown().size() - 1).contains("所属税期【2024-03】"), view.getShown().toString());
        assertEquals(1, BusinessDataServiceHelper.load("til_proportion_bill", "id", null).length);
    }
}
