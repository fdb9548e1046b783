/*
 * Checks the input invoice board form. It covers its summary fields, the list of invoices in the
 * current period, the check and cancel actions, certification through the cert dialog, the
 * refusals, a filter search and voucher generation in each tab. setUp saves org 100, which files
 * by the 1st, and four invoices A to D whose ids are kept in order. Tests select invoices by those
 * ids and read results back from the Store. Status changes made by one action feed the summary
 * fields, so the order of actions within a test matters.
 */
package kd.taxc.til.formplugin.tio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.filter.FilterContainer;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class TioCheckCertListPluginTest {

    /**
     * Invoice ids in creation order: A, B, C, D at indexes 0 to 3.
     */
    private final List<Object> ids = new ArrayList<>();

    /**
     * Org 100 files its VAT by the 1st, so the board shows last month; three VAT invoices of last month, entered this
     * month: A selected for deduction and certified (10), B selected not to deduct (20), C not selected (5); and D of
     * 2000, which neither the board nor the list shows.
     */
    @BeforeEach
    void setUp() {
        Store.clear();
        DynamicObject org = org(100L, "Org A");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Columns are invoice number, selectstatus, selectresult, certstatus and tax amount.
        for (String[] v : new String[][]{{"A", "1", "1", "1", "10.00"}, {"B", "1", "2", "0", "20.00"}, {"C", "0", "0", "0", "5.00"}, {"D", "1", "1", "0", "7.00"}}) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("tdm_invoice_input");
            invoice.set("org", org);
            invoice.set("invoiceno", v[0]);
            invoice.set("selectstatus", v[1]);
            invoice.set("selectresult", v[2]);
            invoice.set("certstatus", v[3]);
            invoice.set("taxamount", new BigDecimal(v[4]));
            // Invoice amount is ten times the tax, e.g. 100.00 for A.
            invoice.set("invoiceamount", new BigDecimal(v[4]).multiply(BigDecimal.TEN));
            boolean old = "D".equals(v[0]);
            // D gets the year 2000 period and date; the others get last month's period and a
            // period date of this month's first day.
            invoice.set("taxperiod", old ? "2000-01" : DateUtils.format(lastMonth.getTime(), "yyyy-MM"));
            invoice.set("taxperioddate", old ? DateUtils.stringToDate("2000-01-01", "yyyy-MM-dd") : DateUtils.getFirstDateOfMonth(new Date()));
            SaveServiceHelper.save(new DynamicObject[]{invoice});
            ids.add(invoice.getPkValue());
        }
    }

    /** An org that files its VAT by the 1st. */
    private static DynamicObject org(long id, String name) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("name", name);
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("bdtaxr_register_address");
        address.set("org", id);
        // Filing deadline day 1, which puts the board on last month.
        address.set("applyendday", 1);
        SaveServiceHelper.save(new DynamicObject[]{org, address});
        return org;
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tdm_invoice_input_inh");
        return Host.open(parameter);
    }

    private static DynamicObject invoice(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "tdm_invoice_input");
    }

    @Test
    void boardSelectionCheckAndCertification() {
        FormView view = open();
        BillList list = view.getControl("billlistap");
        // D's old period keeps it out, leaving A, B and C.
        assertEquals(3, list.getRows().size());
        // Selected count 2 is A and B; total 30.00 = 10 + 20; 20.00 is B alone, selected not to
        // deduct; one certified is A.
        assertEquals(2L, view.getModel().getValue("zzsselcount"));
        assertEquals(new BigDecimal("30.00"), view.getModel().getValue("zzsseltotal"));
        assertEquals(new BigDecimal("20.00"), view.getModel().getValue("zzsdknoseltotal"));
        assertEquals(1L, view.getModel().getValue("zzsauthselauthcount"));

        // The flex narrows the list to the one unselected invoice, C.
        view.click("zzsselcanflex");
        assertEquals(1, list.getRows().size());
        list.select(ids.get(2));
        view.itemClick("toolbarap", "checkdeduction");
        assertEquals("success: 操作成功", view.getShown().get(0));
        // Checking C for deduction sets selectresult "1", removes it from the narrowed list and
        // raises the selected count to 3.
        assertEquals("1", invoice(ids.get(2)).getString("selectresult"));
        assertEquals(0, list.getRows().size());
        assertEquals(3L, view.getModel().getValue("zzsselcount"));

        list.select(ids.get(2));
        // Send cert opens the cert dialog; its OK marks C certified and sets authdate.
        view.itemClick("toolbarap", "sendcert");
        assertEquals("form: til_cert_dialog", view.getShown().get(1));
        view.getChildren().get(0).itemClick("toolbarap", "okbtn");
        assertEquals("1", invoice(ids.get(2)).getString("certstatus"));
        assertNotNull(invoice(ids.get(2)).getDate("authdate"));
    }

    @Test
    void actionsRefuseWhatTheyCannotDo() {
        FormView view = open();
        BillList list = view.getControl("billlistap");
        // Cancel with nothing selected gives the first tip.
        view.itemClick("toolbarap", "cancelcheck");
        list.select(ids.get(0));
        // A is already selected, so marking it non-deductible is refused with its status.
        view.itemClick("toolbarap", "checknondeduction");
        list.select(ids.get(0));
        // A is already certified, so sending it again is refused.
        view.itemClick("toolbarap", "sendcert");
        list.select(ids.get(1), ids.get(2));
        // Only C is named in the refusal, as it is the unselected one of B and C.
        view.itemClick("toolbarap", "sendcert");
        assertEquals("tip: 未选中记录", view.getShown().get(0));
        assertEquals("tip: 操作失败：发票号码【A】发票代码【null】状态为【已勾选】", view.getShown().get(1));
        assertEquals("tip: 操作失败：发票号码【A】发票代码【null】已认证", view.getShown().get(2));
        assertEquals("tip: 操作失败：发票号码【C】发票代码【null】状态为【未勾选】", view.getShown().get(3));

        list.select(ids.get(1));
        // Cancelling B sets its selectstatus to "0", dropping the selected count from 2 to 1.
        view.itemClick("toolbarap", "cancelcheck");
        assertEquals("0", invoice(ids.get(1)).getString("selectstatus"));
        assertEquals(1L, view.getModel().getValue("zzsselcount"));
    }

    @Test
    void aLaterSearchKeepsTheDateCode() {
        // Org 200 and invoice E, which has no period text, only this month's period date.
        DynamicObject org = org(200L, "Org B");
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("tdm_invoice_input");
        invoice.set("org", org);
        invoice.set("invoiceno", "E");
        invoice.set("taxperioddate", DateUtils.getFirstDateOfMonth(new Date()));
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        FormView view = open();
        FilterContainer filter = view.getControl("filtercontainerap");
        // Filtering on org 200 shows only E.
        filter.search("org.id", "200");
        BillList list = view.getControl("billlistap");
        assertEquals(1, list.getRows().size());
        assertEquals("E", list.getRows().get(0).getString("invoiceno"));
    }

    @Test
    void vouchersForTheRowsSelectedInTheCurrentTab() {
        // Transit invoice shown in the second tab, listed by billlistap1.
        DynamicObject transit = BusinessDataServiceHelper.newDynamicObject("tdm_input_transit_inv");
        transit.set("taxamount", new BigDecimal("3.00"));
        SaveServiceHelper.save(new DynamicObject[]{transit});
        FormView view = open();
        ((BillList) view.getControl("billlistap")).select(ids.get(0), ids.get(1));
        // Two rows from the first tab give two tracker rows and open a gl_voucher list.
        view.itemClick("toolbarap", "generatevoucher");
        assertEquals(2, Store.table("ai_daptracker").size());
        assertEquals("gl_voucher", ((ListShowParameter) view.getChildren().get(0).getFormShowParameter()).getBillFormId());

        ((Tab) view.getControl("tabap")).select("txftabpageap");
        ((BillList) view.getControl("billlistap1")).select(transit.getPkValue());
        view.itemClick("toolbarap", "generatevoucher");
        // The second tab's single row brings the voucher count to 3, and its tracker row points
        // back to the transit invoice.
        assertEquals(3, Store.table("gl_voucher").size());
        assertEquals(transit.getPkValue(), Store.find("ai_daptracker", new QFilter[]{new QFilter("billtype", "=", "tdm_input_transit_inv")}).get(0).get("sourcebillid"));
    }
}
