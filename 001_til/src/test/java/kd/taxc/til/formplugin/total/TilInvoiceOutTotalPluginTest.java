/*
 * Drives the transfer-out summary form against seeded bills and checks its default period, amount
 * cards, six-month trend chart, per-type table, date and org handling, refresh and detail link.
 * setUp clears the store and seeds two orgs with the request org set to 100, so each test starts
 * from the same state. filingDay decides which period the form opens on, bill writes the bills it
 * sums, and open shows the form only after the data is in place. value, table and period turn the
 * view's model and controls into values the assertions compare.
 */
package kd.taxc.til.formplugin.total;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class TilInvoiceOutTotalPluginTest {

    private DynamicObject orgA;
    private DynamicObject orgB;

    @BeforeEach
    void setUp() {
        Store.clear();
        orgA = save(org(100L, "Org A"));
        orgB = save(org(200L, "Org B"));
        // The form takes its default org from the request context, which is why the first test
        // sees org 100.
        RequestContext.get().setOrgId(100L);
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject org(long id, String name) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("name", name);
        return org;
    }

    /**
     * Registers the org's monthly filing deadline day; the form reports an org without one as
     * incomplete.
     */
    private static void filingDay(DynamicObject org, int day) {
        DynamicObject address = BusinessDataServiceHelper.newDynamicObject("bdtaxr_register_address");
        address.set("org", org);
        address.set("applyendday", day);
        save(address);
    }

    /** The first day of the month the given number of months before this one. */
    private static Date month(int back) {
        // With back 1 this is the first day of last month, whatever today is; bills and expected
        // periods both use it, so they line up.
        return DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -back));
    }

    /** A transfer-out bill of the org in that month, with entry rows of type code and amount. */
    private static void bill(DynamicObject org, int back, String signtype, String allocatestate, String datasource, String... typeAmount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("til_in_transfer_out_bill");
        bill.set("org", org);
        bill.set("transferdate", month(back));
        bill.set("signtype", signtype);
        bill.set("allocatestate", allocatestate);
        bill.set("datasource", datasource);
        // typeAmount alternates type code and amount, giving one entry row per pair.
        for (int i = 0; i < typeAmount.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("type", typeAmount[i]);
            row.set("amount", new BigDecimal(typeAmount[i + 1]));
        }
        save(bill);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_in_transfer_out_total");
        return Host.open(parameter);
    }

    private static BigDecimal value(FormView view, String field) {
        return (BigDecimal) view.getModel().getValue(field);
    }

    /** The table as "type:amount:share" for the rows with an amount, in table order. */
    private static String table(FormView view) {
        // Zero-amount rows are dropped because the table keeps empty type rows. Amounts lose
        // trailing zeros, while the share is printed as stored, e.g. "2:130:0.650000".
        return view.getModel().getEntryEntity("entryentity").stream().filter(r -> r.getBigDecimal("jxzcse").signum() != 0)
                .map(r -> r.get("jxzclx") + ":" + r.getBigDecimal("jxzcse").stripTrailingZeros().toPlainString() + ":" + r.get("bili"))
                .collect(Collectors.joining(" "));
    }

    private static String period(Date month) {
        // Builds the label text the form shows for a tax period from its year and month.
        return String.format("%d年%d月税期进行转出情况", DateUtils.getYearOfDate(month), DateUtils.getMonthOfDate(month));
    }

    @Test
    void opensOnThePreviousPeriodWithCardsTrendAndTypeTable() {
        // Filing day 1 is today or already past, so the form opens on the previous month.
        filingDay(orgA, 1);
        // Previous month for org A: 150 with signtype 1, 30 with allocatestate 3 from manual
        // source 2, and 20 with signtype 2 but allocatestate 1. The older bills only feed the
        // chart, and org B's bill counts nowhere.
        bill(orgA, 1, "1", "0", "1", "2", "100", "5", "50");
        bill(orgA, 1, "2", "3", "2", "2", "30");
        bill(orgA, 1, "2", "1", "1", "7", "20");
        bill(orgA, 2, "1", "0", "1", "3", "80");
        bill(orgA, 4, "1", "0", "2", "3", "0.5");
        bill(orgB, 1, "1", "0", "1", "2", "999");

        FormView view = open();

        assertEquals(100L, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(period(month(1)), ((Label) view.getControl("ljzclable")).getText());
        assertEquals(month(1), view.getModel().getValue("zcssdateq"));
        assertEquals(DateUtils.getLastDateOfMonth(month(1)), view.getModel().getValue("zcssdatez"));
        // Total 200 = 150 + 30 + 20. zjdjzc counts only the signtype 1 bill (150), and djhftz
        // takes the allocatestate 3 bill (30) but not the allocatestate 1 one. Datasource 1 gives
        // 150 + 20 = 170, and datasource 2 gives 30.
        assertEquals(0, value(view, "amounttotal").compareTo(new BigDecimal("200")));
        assertEquals(0, value(view, "zjdjzcamount").compareTo(new BigDecimal("150")));
        assertEquals(0, value(view, "djhftzcamount").compareTo(new BigDecimal("30")));
        assertEquals(0, value(view, "afpdjamount").compareTo(new BigDecimal("170")));
        assertEquals(0, value(view, "sgdjamount").compareTo(new BigDecimal("30")));
        PointLineChart chart = view.getControl("pointlinechartap");
        // The trend starts six months back and ends at the previous month. Months without bills
        // hold null rather than zero, and sums carry two decimals.
        assertEquals(DateUtils.formatMonth(month(6)), chart.getXAxes().get(0).getCategorys().get(0));
        assertEquals(Arrays.asList(null, null, new BigDecimal("0.50"), null, new BigDecimal("80.00"), new BigDecimal("200.00")), chart.getSeries().get(0).getData());
        // Type 2 merges 100 and 30 into 130, and 130 / 200 = 0.65. Rows come in descending amount
        // order with six-decimal shares.
        assertEquals("2:130:0.650000 5:50:0.250000 7:20:0.100000", table(view));
        // The table keeps ten rows even though only three have amounts.
        assertEquals(10, view.getModel().getEntryRowCount("entryentity"));
        // A normal open shows no message.
        assertTrue(view.getShown().isEmpty());
    }

    @Test
    void beforeTheFilingDayTheCurrentMonthShows() {
        LocalDate today = LocalDate.now();
        // On the last day of a month, day + 1 is not a day of that month, so the test is skipped
        // then.
        Assumptions.assumeTrue(today.getDayOfMonth() < today.lengthOfMonth());
        // A filing day still ahead makes the form open on the current month instead of the
        // previous one.
        filingDay(orgA, today.getDayOfMonth() + 1);
        bill(orgA, 0, "1", "0", "1", "4", "40");

        FormView view = open();

        assertEquals(period(month(0)), ((Label) view.getControl("ljzclable")).getText());
        assertEquals(0, value(view, "amounttotal").compareTo(new BigDecimal("40")));
    }

    @Test
    void datesReloadTheTableAClearedDateIsPutBackAndStartAfterEndIsRefused() {
        filingDay(orgA, 1);
        bill(orgA, 1, "1", "0", "1", "2", "100");
        bill(orgA, 2, "1", "0", "1", "3", "300");
        FormView view = open();

        // Moving the start back one month widens the range to two months: 300 + 100 = 400, with
        // shares 0.75 and 0.25.
        view.getModel().setValue("zcssdateq", month(2));
        assertEquals("3:300:0.750000 2:100:0.250000", table(view));

        // Clearing the end date restores the previous month's last day and leaves the table as it
        // was.
        view.getModel().setValue("zcssdatez", null);
        assertEquals(DateUtils.getLastDateOfMonth(month(1)), view.getModel().getValue("zcssdatez"));
        assertEquals("3:300:0.750000 2:100:0.250000", table(view));

        // A start in the current month lies after the end, so an error is shown and the table
        // keeps its two-month result.
        view.getModel().setValue("zcssdateq", month(0));
        assertEquals("error: 转出所属税期起不能大于转出所属税期止，请重新选择。", view.getShown().get(0));
        assertEquals("3:300:0.750000 2:100:0.250000", table(view));
    }

    @Test
    void changingTheOrgReloadsAllAndAnOrgWithoutFilingDayIsReported() {
        filingDay(orgA, 1);
        filingDay(orgB, 1);
        bill(orgA, 1, "1", "0", "1", "2", "100");
        bill(orgB, 1, "2", "3", "2", "9", "60");
        FormView view = open();

        // Setting the org by id reloads cards and table for org B, whose only bill is 60 with
        // allocatestate 3, a full share.
        view.getModel().setValue("org", 200L);
        assertEquals(0, value(view, "amounttotal").compareTo(new BigDecimal("60")));
        assertEquals(0, value(view, "djhftzcamount").compareTo(new BigDecimal("60")));
        assertEquals("9:60:1.000000", table(view));

        DynamicObject orgC = save(org(300L, "Org C"));
        // Org C has no filing day, so the form shows the incomplete-org error and its label falls
        // back to the current month.
        view.getModel().setValue("org", orgC.getLong("id"));
        assertEquals("error: 请完善组织信息", view.getShown().get(0));
        assertEquals(period(month(0)), ((Label) view.getControl("ljzclable")).getText());

        ((BasedataEdit) view.getControl("org")).openF7();
        ListView picker = (ListView) view.getChildren().get(0);
        assertEquals("id in (100,200,300)", ((ListShowParameter) picker.getFormShowParameter()).getListFilterParameter().getFilter().toString());
        assertEquals(3, picker.getRows().size());
    }

    @Test
    void refreshResetsThePeriodAndQueryMoreOpensTheDetailForm() {
        filingDay(orgA, 1);
        bill(orgA, 1, "1", "0", "1", "2", "100");
        FormView view = open();
        // After the range is widened, a manual-source bill of 50 is added that the form has not
        // loaded yet.
        view.getModel().setValue("zcssdateq", month(3));
        bill(orgA, 1, "1", "0", "2", "2", "50");

        // Refresh puts the start back to the previous month and reloads, so the new 50 appears and
        // type 2 totals 150 as the only share.
        view.itemClick("toolbarap", "refresh");
        assertEquals(month(1), view.getModel().getValue("zcssdateq"));
        assertEquals(0, value(view, "sgdjamount").compareTo(new BigDecimal("50")));
        assertEquals("2:150:1.000000", table(view));

        // querymore opens the detail form as a child of this page and passes showData as the text
        // "null".
        view.click("querymore");
        assertEquals("form: til_jxdk_query_more", view.getShown().get(0));
        FormShowParameter detail = view.getChildren().get(0).getFormShowParameter();
        assertEquals(view.getPageId(), detail.getParentPageId());
        assertEquals("null", detail.getCustomParam("showData"));
    }
}
