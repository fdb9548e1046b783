/*
 * Drives the til_jxdk_ncpjsdk_form page, where an org's invoices for the chosen tax period are
 * ticked to compute a purchase price and a deduction, and the result is saved as a
 * til_jxdk_ncpjsdk_bill. Org A is set up as an enabled tax main entity with status C; org B is
 * not, so saves for B are refused. Ticking updates ncpmj, dktax, sumamount and ygxfp on the model.
 * Saving writes one entry per ticked invoice and an operation log, and a second save from the same
 * page updates the bill instead of adding one. A manual mode takes a typed price and saves a bill
 * with no entries.
 */
package kd.taxc.til.formplugin.inputdeduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class NcpJsdkFormPluginTest {

    /**
     * First day of the previous month, the period the page is expected to open on.
     */
    private static final Date LAST_MONTH = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));

    private DynamicObject orgA;
    private DynamicObject orgB;

    @BeforeEach
    void setUp() {
        Store.clear();
        // The logs are cleared too, because the first test counts the operation logs written by a
        // save.
        ServiceFactory.getLogs().clear();
        orgA = record("bos_org", "name", "Org A");
        orgB = record("bos_org", "name", "Org B");
        // Only org A gets a tax main record; B has none, which makes its save fail in the last
        // test.
        record("tctb_tax_main", "orgid", orgA.getLong("id"), "status", "C", "enable", "1");
    }

    /**
     * Saves a record built from name, value pairs and returns it, so tests can use its id.
     */
    static DynamicObject record(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An ordinary invoice of agricultural goods (source "3"), with one detail line per amount. */
    static DynamicObject invoice(DynamicObject org, Date date, String... amounts) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("rim_inv_ordinary");
        inv.set("tax_org", org.getLong("id"));
        inv.set("invoice_date", date);
        inv.set("invoice_status", "0");
        inv.set("effective_tax_amount", new BigDecimal("5.00"));
        // The detail lines have tax rate zero and the same goods code. When the invoice is ticked
        // their amounts add up to its purchase price, e.g. 100.00 and 23.45 give 123.45.
        DynamicObjectCollection items = new DynamicObjectCollection(new DynamicObjectType("items"), inv);
        for (String amount : amounts) {
            DynamicObject item = items.addNew();
            item.set("tax_rate", BigDecimal.ZERO);
            item.set("goods_code", "1010101");
            item.set("detail_amount", new BigDecimal(amount));
        }
        inv.set("items", items);
        SaveServiceHelper.save(new DynamicObject[]{inv});
        return inv;
    }

    /**
     * Without an org the page opens with none chosen; otherwise the org key goes in as a string
     * custom parameter.
     */
    private static FormView open(Object org) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_jxdk_ncpjsdk_form");
        if (org != null) {
            parameter.setCustomParam("org", org.toString());
        }
        return Host.open(parameter);
    }

    private static List<Object> ids(BillList list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void ticksInvoicesAndSavesTheDeductionBill() {
        DynamicObject inv1 = invoice(orgA, LAST_MONTH, "100.00", "23.45");
        DynamicObject inv2 = invoice(orgA, LAST_MONTH, "50.05");
        invoice(orgB, LAST_MONTH, "70.00");
        // Only A's two invoices of LAST_MONTH should be listed. B's invoice and A's invoice from a
        // month earlier stay out.
        invoice(orgA, DateUtils.addMonth(LAST_MONTH, -1), "80.00");

        FormView view = open(orgA.getPkValue());
        assertEquals(LAST_MONTH, view.getModel().getValue("taxperiod"));
        BillList list = view.getControl("billlistap1");
        assertEquals(2, list.getRows().size());
        assertTrue(ids(list).containsAll(java.util.Arrays.asList(inv1.getPkValue(), inv2.getPkValue())));

        // Ticking inv1 sums its lines to 123.45. The deduction of 11.11 stays under a tenth of
        // that price, which is 12.345.
        list.select(inv1.getPkValue());
        assertEquals(new BigDecimal("123.45"), view.getModel().getValue("ncpmj"));
        assertEquals(new BigDecimal("11.11"), view.getModel().getValue("dktax"));
        // With both invoices ticked, the total is 123.45 + 50.05 = 173.50 over 2 invoices.
        list.selectAll();
        assertEquals(new BigDecimal("173.50"), view.getModel().getValue("sumamount"));
        assertEquals(2, view.getModel().getValue("ygxfp"));

        view.itemClick("toolbarap", "save");
        assertEquals("success: 保存成功。", view.getShown().get(view.getShown().size() - 1));
        DynamicObject[] bills = BusinessDataServiceHelper.load("til_jxdk_ncpjsdk_bill", "id", null);
        assertEquals(1, bills.length);
        // The bill records source 3 and one entry per ticked invoice. Each entry carries its
        // price, its deduction and the invoice's effective tax amount of 5.00.
        assertEquals("3", bills[0].getString("datasources"));
        DynamicObjectCollection entries = bills[0].getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        DynamicObject first = entries.stream().filter(r -> r.getLong("dataid") == inv1.getLong("id")).findFirst().get();
        assertEquals(new BigDecimal("123.45"), first.getBigDecimal("fpje"));
        assertEquals(new BigDecimal("11.11"), first.getBigDecimal("fpdkse"));
        assertEquals(new BigDecimal("5.00"), first.getBigDecimal("effectivetaxamount"));
        // The first save writes one operation log, which names Org A.
        assertEquals(1, ServiceFactory.getLogs().size());
        assertTrue(ServiceFactory.getLogs().get(0).getOpDescription().contains("Org A"));

        // saving again without a change updates the same bill
        view.itemClick("toolbarap", "save");
        assertEquals(1, BusinessDataServiceHelper.load("til_jxdk_ncpjsdk_bill", "id", null).length);
    }

    @Test
    void changingTheOrgAsksFirstAndNoPutsTheOldOrgBack() {
        invoice(orgA, LAST_MONTH, "10.00");
        DynamicObject invB = invoice(orgB, LAST_MONTH, "20.00");
        FormView view = open(orgA.getPkValue());
        BillList list = view.getControl("billlistap1");

        // Changing the org asks first. Cancel puts org A back without a second prompt, and Yes
        // loads B's invoices into the list.
        view.getModel().setValue("org", orgB.getPkValue());
        assertTrue(view.getShown().get(view.getShown().size() - 1).startsWith("confirm: 组织切换"));
        view.confirm(MessageBoxResult.Cancel);
        assertEquals(orgA.getLong("id"), ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(1, view.getShown().stream().filter(s -> s.startsWith("confirm")).count());

        view.getModel().setValue("org", orgB.getPkValue());
        view.confirm(MessageBoxResult.Yes);
        assertEquals(java.util.Collections.singletonList(invB.getPkValue()), ids(list));
    }

    @Test
    void manualModeComputesTheDeductionAndRefusesAZeroAmount() {
        FormView view = open(orgA.getPkValue());
        // Manual mode hides the invoice panel and needs a nonzero purchase price before it will
        // save.
        view.getModel().setValue("issdxz", true);
        assertFalse(view.isVisible("zyfppanle"));
        view.itemClick("toolbarap", "save");
        assertEquals("error: 农产品买价不能为0", view.getShown().get(view.getShown().size() - 1));

        // A typed price of 123.45 gives the same 11.11 deduction as ticked invoices. The saved
        // bill has source xz and no entries.
        view.getModel().setValue("ncpmj", new BigDecimal("123.45"));
        assertEquals(new BigDecimal("11.11"), view.getModel().getValue("dktax"));
        view.itemClick("toolbarap", "save");
        DynamicObject[] bills = BusinessDataServiceHelper.load("til_jxdk_ncpjsdk_bill", "id", null);
        assertEquals("xz", bills[0].getString("datasources"));
        assertEquals(0, bills[0].getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void withNoTaxRateChosenTickingAndSavingGiveNoDeduction() {
        DynamicObject inv = invoice(orgA, LAST_MONTH, "100.00");
        FormView view = open(orgA.getPkValue());
        // With the tax rate cleared, ticking still sums the price, but the deduction is zero both
        // on the page and on the saved entry.
        view.getModel().setValue("taxrate", null);
        ((BillList) view.getControl("billlistap1")).select(inv.getPkValue());
        assertEquals(new BigDecimal("100.00"), view.getModel().getValue("ncpmj"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("dktax")));

        view.itemClick("toolbarap", "save");
        assertEquals("success: 保存成功。", view.getShown().get(view.getShown().size() - 1));
        DynamicObject[] bills = BusinessDataServiceHelper.load("til_jxdk_ncpjsdk_bill", "id", null);
        assertEquals(0, BigDecimal.ZERO.compareTo(bills[0].getDynamicObjectCollection("entryentity").get(0).getBigDecimal("fpdkse")));
    }

    @Test
    void switchingTheDataSourceBeforeAnOrgIsChosenShowsItsList() {
        FormView view = open(null);
        // Switching the source to 26 before an org is chosen changes which list panel is visible.
        view.getModel().setValue("datasources", "26");
        assertTrue(view.isVisible("flexpanelap3"));
        assertFalse(view.isVisible("flexpanelap1"));
    }

    @Test
    void saveRefusesAnOrgThatIsNoTaxMainEntityAndAnInvoiceAlreadyDeducted() {
        DynamicObject invB = invoice(orgB, LAST_MONTH, "20.00");
        // Org B has no tax main record, so saving is refused and no bill exists.
        FormView view = open(orgB.getPkValue());
        ((BillList) view.getControl("billlistap1")).select(invB.getPkValue());
        view.itemClick("toolbarap", "save");
        assertEquals("error: 当前税务组织未审核或不可用，无法执行当前操作。", view.getShown().get(view.getShown().size() - 1));
        assertEquals(0, BusinessDataServiceHelper.load("til_jxdk_ncpjsdk_bill", "id", null).length);

        DynamicObject inv = invoice(orgA, LAST_MONTH, "10.00");
        // Two fresh pages tick the same invoice and save. The first save succeeds; the second is
        // refused because the invoice's cumulative deduction would pass 10% of its amount. view
        // ends as the second page, so the last message checked is that refusal.
        for (int i = 0; i < 2; i++) {
            FormView page = open(orgA.getPkValue());
            ((BillList) page.getControl("billlistap1")).select(inv.getPkValue());
            page.itemClick("toolbarap", "save");
            view = page;
        }
        assertEquals("error: 所选择的发票数据累计计算抵扣税额不得超过发票金额的10%", view.getShown().get(view.getShown().size() - 1));
        assertEquals(1, BusinessDataServiceHelper.load("til_jxdk_ncpjsdk_bill", "id", null).length);
    }
}
