/*
 * Drives the til_jxdk_lkysdk_list page, which lists tickets of several entities on tabs and lets
 * the user assign a tax period to them, cancel it, and make vouchers. Each test starts with one
 * org that files up to day 31, so the board's period is last month. Tickets are saved with a tax
 * amount and, when assigned, a year-month taxperiod text plus a taxperioddate. The board counts
 * assigned and unassigned tickets and their tax on each tab, and clicking a board panel filters
 * the list. Assigning goes through the til_jxdk_ssqq_select dialog. A ticket of an earlier period,
 * one issued before the cut-off day, or (for cancelling) one with no period is refused before any
 * dialog opens.
 */
package kd.taxc.til.formplugin.inputdeduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class LkysdkListFormPluginTest {

    /** The board's period: the org files up to the 31st, so this month's filing has not ended and it is last month. */
    private static final Date PERIOD = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1);
    private static final Date ISSUED = DateUtils.stringToDate("2024-05-06");

    private DynamicObject org;

    @BeforeEach
    void clear() {
        // The store is emptied, and the org and its register address are saved again, so each test
        // sees only its own records.
        Store.clear();
        org = save("bos_org", "name", "Org A");
        save("bdtaxr_register_address", "org", org, "applyendday", 31);
    }

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Saves a ticket of the entity for the test org. The issue day goes to issuedate or
     * invoicedate depending on the entity. A null period leaves both taxperiod and taxperioddate
     * empty, which makes the ticket unassigned. Extra name, value pairs are set afterwards, and
     * the record is saved a second time.
     */
    private DynamicObject ticket(String entity, Date issued, String tax, Date period, Object... more) {
        DynamicObject t = save(entity, "org", org, dateField(entity), issued, "taxamount", new BigDecimal(tax),
                "taxperiod", period == null ? null : DateUtils.format(period, "yyyy-MM"), "taxperioddate", period);
        for (int i = 0; i < more.length; i += 2) {
            t.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t;
    }

    private static String dateField(String entity) {
        return "tdm_input_ariport".equals(entity) ? "issuedate" : "invoicedate";
    }

    private static ListView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_jxdk_lkysdk_list");
        return (ListView) Host.open(parameter);
    }

    /**
     * Reads the record held in the store under the same key, so the checks look at what the page's
     * actions saved.
     */
    private static DynamicObject stored(String entity, DynamicObject record) {
        return Store.get(entity, record.getPkValue());
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static String last(FormView view) {
        return view.getShown().get(view.getShown().size() - 1);
    }

    /** The board value of this year's assigned tax: a period of last year (opened in January) does not count. */
    private static String thisYear(String tax) {
        return DateUtils.getYearOfDate(PERIOD) == DateUtils.getYearOfDate(new Date()) ? tax : "0";
    }

    @Test
    void boardPanelsAndAssigningAndCancellingThePeriod() {
        // One unassigned ticket of 9.00 and one of 5.50 assigned to PERIOD, so the board expects
        // one of each with those totals.
        DynamicObject open = ticket("tdm_input_ariport", ISSUED, "9.00", null);
        DynamicObject assigned = ticket("tdm_input_ariport", ISSUED, "5.50", PERIOD);
        ListView view = open();

        assertEquals(String.format("%s年%s月税期看板", DateUtils.getYearOfDate(PERIOD), DateUtils.getMonthOfDate(PERIOD)),
                view.getModel().getValue("fjpcardtitle"));
        assertEquals(1L, view.getModel().getValue("fjpselcount"));
        assertEquals(new BigDecimal("5.50"), view.getModel().getValue("fjpseltotal"));
        assertEquals(1L, view.getModel().getValue("fjpselcancount"));
        assertEquals(new BigDecimal("9.00"), view.getModel().getValue("fjpselcantotal"));
        // compareTo is used here, so only the amount of the yearly total matters and not its
        // scale.
        assertEquals(0, new BigDecimal(thisYear("5.50")).compareTo((BigDecimal) view.getModel().getValue("fjpauthseltotal")));

        view.click("fjpselflex");
        assertEquals(ids(Collections.singletonList(assigned)), ids(view.getRows()));
        view.click("fjpselcanflex");
        assertEquals(ids(Collections.singletonList(open)), ids(view.getRows()));
        // The clicked panel gets a 2px solid border in the given colour, which is read from the
        // control's style metadata.
        assertEquals("2px_solid_#5582F3", ((Map<?, ?>) ((Map<?, ?>) view.getControlMetadata("fjpselcanflex").get("s")).get("b")).get("b"));

        // Assigning opens the period dialog with the board's period passed as taxperiod.
        // Confirming with PERIOD writes both the text and the date onto the ticket and moves it
        // into the assigned count: 2 tickets, 9.00 + 5.50 = 14.50.
        view.select(open.getPkValue());
        view.itemClick("toolbarap", "doperiod");
        FormView dialog = view.getChildren().get(0);
        assertEquals("til_jxdk_ssqq_select", dialog.getFormShowParameter().getFormId());
        assertEquals(DateUtils.format(PERIOD, "yyyy-MM"), dialog.getFormShowParameter().getCustomParam("taxperiod"));
        dialog.getModel().setValue("period", PERIOD);
        dialog.click("btnok");
        assertEquals(DateUtils.format(PERIOD, "yyyy-MM"), stored("tdm_input_ariport", open).getString("taxperiod"));
        assertEquals(PERIOD, stored("tdm_input_ariport", open).getDate("taxperioddate"));
        assertEquals("success: 操作成功。", last(view));
        assertEquals(2L, view.getModel().getValue("fjpselcount"));
        assertEquals(new BigDecimal("14.50"), view.getModel().getValue("fjpseltotal"));
        assertEquals(0L, view.getModel().getValue("fjpselcancount"));

        // Cancelling with both tickets selected clears taxperiod and taxperioddate on each, so
        // both count as unassigned again.
        view.select(open.getPkValue(), assigned.getPkValue());
        view.itemClick("toolbarap", "cancelperiod");
        assertNull(stored("tdm_input_ariport", open).getDate("taxperioddate"));
        assertNull(stored("tdm_input_ariport", assigned).get("taxperiod"));
        assertEquals(0L, view.getModel().getValue("fjpselcount"));
        assertEquals(2L, view.getModel().getValue("fjpselcancount"));

        // A ticket saved directly in the store reaches the board only after the refresh button.
        ticket("tdm_input_ariport", ISSUED, "1.00", null);
        view.itemClick("toolbarap", "refresh");
        assertEquals(3L, view.getModel().getValue("fjpselcancount"));
    }

    @Test
    void theOtherTabsListTheirOwnTicketsAndInvoiceTypes() {
        // Two invoice types, numbered 16 and 20. The passenger ticket of type 16 is expected on
        // the kyp tab and the one of type 20 on the lcp tab, while the train ticket goes to hcp.
        DynamicObject special = save("bd_invoicetype", "number", "16");
        DynamicObject ordinary = save("bd_invoicetype", "number", "20");
        DynamicObject kyp = ticket("tdm_input_passenger", ISSUED, "3.00", null, "baseinvoicetype", special);
        ticket("tdm_input_passenger", ISSUED, "4.00", null, "baseinvoicetype", ordinary);
        ticket("tdm_input_train", ISSUED, "2.00", null);
        ListView view = open();

        ((Tab) view.getControl("tabap")).select("kyptabpageap");
        // Each tab has its own board fields and its own bill list; on the kyp tab only the type 16
        // ticket counts, for 3.00.
        assertEquals(1L, view.getModel().getValue("kypselcancount"));
        assertEquals(new BigDecimal("3.00"), view.getModel().getValue("kypselcantotal"));
        view.click("kypselcanflex");
        BillList list = view.getControl("billlistap2");
        assertEquals(ids(Collections.singletonList(kyp)), ids(list.getRows()));
        list.select(kyp.getPkValue());
        view.itemClick("toolbarap", "doperiod");
        FormView dialog = view.getChildren().get(0);
        // Assigning the month after PERIOD is accepted and stored as that month's text.
        dialog.getModel().setValue("period", DateUtils.addMonth(PERIOD, 1));
        dialog.click("btnok");
        assertEquals(DateUtils.format(DateUtils.addMonth(PERIOD, 1), "yyyy-MM"), stored("tdm_input_passenger", kyp).getString("taxperiod"));

        ((Tab) view.getControl("tabap")).select("lcptabpageap");
        assertEquals(new BigDecimal("4.00"), view.getModel().getValue("lcpselcantotal"));
        ((Tab) view.getControl("tabap")).select("hcptabpageap");
        assertEquals(new BigDecimal("2.00"), view.getModel().getValue("hcpselcantotal"));
    }

    @Test
    void periodChangesRefuseHistoricEarlyAndUnassignedTickets() {
        DynamicObject historic = ticket("tdm_input_ariport", ISSUED, "1.00", DateUtils.addMonth(PERIOD, -1));
        DynamicObject early = ticket("tdm_input_ariport", DateUtils.stringToDate("2019-03-31"), "1.00", null);
        ListView view = open();

        // With nothing selected, the action only shows a tip.
        view.itemClick("toolbarap", "doperiod");
        assertEquals("tip: 请选择要执行的数据。", last(view));
        // A ticket already in the month before PERIOD can be neither re-assigned nor cancelled.
        view.select(historic.getPkValue());
        view.itemClick("toolbarap", "doperiod");
        assertEquals("error: 操作失败，不能操作历史税期的发票，请重新选择。 ", last(view));
        view.itemClick("toolbarap", "cancelperiod");
        assertEquals("error: 操作失败，不能取消历史税期的数据，请重新选择。", last(view));
        // A ticket with no period that was issued before the cut-off day named in the message
        // cannot be assigned, and cancelling it fails because it has no period to cancel.
        view.select(early.getPkValue());
        view.itemClick("toolbarap", "doperiod");
        assertEquals("error: 操作失败，抵扣2019年4月1日以后开具的发票，请重新选择。", last(view));
        view.itemClick("toolbarap", "cancelperiod");
        assertEquals("error: 操作失败，不能取消所属期为空的数据，请重新选择。", last(view));
        // Every refusal comes before the period dialog, so no child form is open and the historic
        // ticket keeps its period.
        assertTrue(view.getChildren().isEmpty());
        assertEquals(DateUtils.addMonth(PERIOD, -1), stored("tdm_input_ariport", historic).getDate("taxperioddate"));
    }

    @Test
    void anOrgWithoutTaxRegistrationIsReported() {
        // Removes the org saved in clear and adds one without a register address, so opening the
        // page reports the missing tax data first.
        Store.clear();
        save("bos_org", "name", "Org B");
        assertEquals("error: 请维护组织税务信息", open().getShown().get(0));
    }

    @Test
    void vouchersAreGeneratedTracedAfterYesAndDeleted() {
        DynamicObject a = ticket("tdm_input_ariport", ISSUED, "9.00", null);
        DynamicObject b = ticket("tdm_input_ariport", ISSUED, "5.00", null);
        ListView view = open();

        // Previewing before any voucher exists shows the preview form and creates no voucher.
        view.select(a.getPkValue());
        view.itemClick("toolbarap", "previewvoucher");
        assertEquals("form: ai_previewvoucher", last(view));
        assertTrue(Store.find("gl_voucher", new QFilter[0]).isEmpty());

        // Generating saves one voucher for ticket a and opens it.
        view.itemClick("toolbarap", "generatevoucher");
        List<DynamicObject> vouchers = Store.find("gl_voucher", new QFilter[0]);
        assertEquals(1, vouchers.size());
        assertEquals("form: gl_voucher", last(view));

        // Once a voucher exists, preview asks whether to trace it. Cancel opens nothing, and Yes
        // opens the gl_voucher bill of that voucher.
        view.itemClick("toolbarap", "previewvoucher");
        assertEquals("confirm: 凭证已生成，是否继续联查凭证?", last(view));
        int opened = view.getChildren().size();
        view.confirm(MessageBoxResult.Cancel);
        assertEquals(opened, view.getChildren().size());
        view.itemClick("toolbarap", "previewvoucher");
        view.confirm(MessageBoxResult.Yes);
        FormView traced = view.getChildren().get(opened);
        assertEquals("gl_voucher", traced.getFormShowParameter().getFormId());
        assertEquals(vouchers.get(0).getPkValue(), ((BillShowParameter) traced.getFormShowParameter()).getPkId());

        // Once b has a voucher as well, tracing both tickets opens a list that holds the two
        // vouchers.
        view.select(b.getPkValue());
        view.itemClick("toolbarap", "generatevoucher");
        view.select(a.getPkValue(), b.getPkValue());
        view.itemClick("toolbarap", "previewvoucher");
        view.confirm(MessageBoxResult.Yes);
        assertEquals(2, ((ListView) view.getChildren().get(view.getChildren().size() - 1)).getRows().size());

        // Delete acts on the current selection of both tickets and leaves no voucher in the store.
        view.itemClick("toolbarap", "deletevoucher");
        assertEquals("success: 删除凭证成功。", last(view));
        assertTrue(Store.find("gl_voucher", new QFilter[0]).isEmpty());
    }
}
