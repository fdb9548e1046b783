/*
 * Tests the allocation form til_transfer_allocate_l over one transfer-out bill, opened in edit or
 * look mode as a child of a bos_list of such bills. setUp saves org 100 and a bill of 1000.00
 * dated 2024-03-15 with one empty entry row. It also saves a policy record for that period and
 * three account summaries for 2024-03 with tax 600, 300 and 100. The edit test traces how the form
 * derives its row from those sums and what OK writes back to the bill. The look test checks saved
 * values shown read-only.
 */
package kd.taxc.til.formplugin.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class InTransferOutAllocatePluginTest {

    private DynamicObject bill;

    /** A bill of org 100 registered in March 2024 (1000.00, project type 3), and March's income by tax method. */
    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // The id is fixed at 100 so the policy's orgid and the summaries' org can refer to it by
        // number.
        org.set("id", 100L);
        bill = BusinessDataServiceHelper.newDynamicObject("til_in_transfer_out_bill");
        bill.set("org", org);
        bill.set("billno", "B1");
        bill.set("transferdate", DateUtils.stringToDate("2024-03-15", "yyyy-MM-dd"));
        bill.set("signamount", new BigDecimal("1000.00"));
        bill.set("projecttype", "3");
        bill.set("allocatestate", "1");
        bill.getDynamicObjectCollection("entryentity").addNew();
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject("tcvat_policy_confirm");
        policy.set("orgid", 100L);
        // The policy period is the transfer date itself, so both fall in March 2024.
        policy.set("reportperiod", bill.getDate("transferdate"));
        policy.set("status", "1");
        policy.set("draftpurpose", "nssb");
        SaveServiceHelper.save(new DynamicObject[]{org, bill, policy});
        // Each pair is a taxmethodtype and its tax amount; together they sum to 1000.
        for (String[] s : new String[][]{{"1", "600"}, {"4", "300"}, {"5", "100"}}) {
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("tcvat_account_summary");
            summary.set("org", 100L);
            summary.set("taxperiod", "2024-03");
            summary.set("taxmethodtype", s[0]);
            summary.set("taxamount", new BigDecimal(s[1]));
            SaveServiceHelper.save(new DynamicObject[]{summary});
        }
    }

    private FormView open(String type) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("til_in_transfer_out_bill");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_transfer_allocate_l");
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("pkids", Collections.singletonList(bill.getPkValue()));
        // The form opens with the list as its parent; type chooses the mode and pkids the bill.
        return Host.open(parameter, Host.open(list));
    }

    @Test
    void editAllocatesByTheMonthsIncomeAndOkSavesTheBill() {
        FormView view = open("edit");
        // The rate shown is 400 / 1000 = 0.40, displayed as 40.00%.
        assertEquals(new BigDecimal("400"), view.getModel().getValue("projectamount", 0));
        assertEquals(new BigDecimal("1000"), view.getModel().getValue("sumincome", 0));
        assertEquals("40.00%", ((EntryGrid) view.getControl("entryentity")).getCell(0, "rate"));

        view.getModel().setValue("projectamount", new BigDecimal("250"), 0);
        // The allocated amount is the bill's 1000 times 250 / 1000, which gives 250.
        assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) view.getModel().getValue("allocateamount", 0)));
        view.getModel().setValue("projectamount", new BigDecimal("2000"), 0);
        // At 2000 the allocation would exceed the bill's 1000, so an error is shown and the value
        // goes back to 250.
        assertEquals("error: 分摊税额应小于等于本次登记税额，请修改数据", view.getShown().get(0));
        assertEquals(new BigDecimal("250"), view.getModel().getValue("projectamount", 0));

        view.click("btnok");
        assertTrue(view.isClosed());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "til_in_transfer_out_bill");
        // OK saves the bill with allocatestate 3 and the row typed 5, holding the allocated amount
        // and the income.
        assertEquals("3", saved.getString("allocatestate"));
        DynamicObject row = saved.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("5", row.getString("type"));
        assertEquals(0, new BigDecimal("250").compareTo(row.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("1000").compareTo(row.getBigDecimal("sumincome")));
    }

    @Test
    void okRefusesARowWithoutIncomeAndLookShowsTheSavedValuesReadOnly() {
        FormView view = open("edit");
        // A zero income makes OK stop with an error for row 1 and keep the form open.
        view.getModel().setValue("sumincome", BigDecimal.ZERO, 0);
        view.click("btnok");
        assertEquals("error: 第1行收入总额应该大于0，请修改数据", view.getShown().get(0));
        assertFalse(view.isClosed());

        DynamicObject row = bill.getDynamicObjectCollection("entryentity").get(0);
        // With these saved values the rate is 30 / 70 = 42.86%. allocateamount shows the stored
        // 428.60, not a recomputed 1000 * 30 / 70 = 428.57.
        row.set("projectamount", new BigDecimal("30"));
        row.set("sumincome", new BigDecimal("70"));
        row.set("amount", new BigDecimal("428.60"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        FormView look = open("look");
        // In look mode the entry grid cannot be edited.
        assertFalse(look.isEnabled("entryentity"));
        assertEquals("42.86%", ((EntryGrid) look.getControl("entryentity")).getCell(0, "rate"));
        assertEquals(new BigDecimal("428.60"), look.getModel().getValue("allocateamount", 0));
    }
}
