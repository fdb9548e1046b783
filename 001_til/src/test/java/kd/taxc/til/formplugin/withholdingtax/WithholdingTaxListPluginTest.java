/*
 * Opens the withholding-tax bill list and checks its two amount cards, the card click filters,
 * refresh and the org search. org saves an org and, when registered, a filing day of 31, which
 * gives it a tax period. bill saves a bill with one withholding item of tax type and paid amount.
 * billnos sorts the shown bill numbers so the asserts do not depend on row order.
 */
package kd.taxc.til.formplugin.withholdingtax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class WithholdingTaxListPluginTest {

    /** The tax period: the filing day (31) has not passed, so it is last month. */
    private static final Date PERIOD = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1);
    /**
     * Equal to PERIOD when that month is January, which is why the first test branches on
     * sameMonth.
     */
    private static final Date YEAR_START = DateUtils.getFirstDateOfYear(PERIOD);

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static DynamicObject org(String name, boolean registered) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{org});
        if (registered) {
            DynamicObject address = BusinessDataServiceHelper.newDynamicObject("bdtaxr_register_address");
            address.set("org", org);
            address.set("applyendday", 31);
            SaveServiceHelper.save(new DynamicObject[]{address});
        }
        return org;
    }

    private static void bill(String billno, DynamicObject org, Date period, String taxtype, String amount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("til_withholding_tax");
        bill.set("billno", billno);
        bill.set("org", org);
        bill.set("period", period);
        DynamicObject item = bill.getDynamicObjectCollection("withholdingitems").addNew();
        item.set("taxtype", taxtype);
        item.set("actualpayment", new BigDecimal(amount));
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static String billnos(ListView view) {
        return view.getRows().stream().map(r -> r.getString("billno")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void boardCardsAndSearch() {
        DynamicObject a = org("A", true);
        DynamicObject b = org("B", false);
        // For org A only the zzs bills count in the cards: W1 in the period and W2 at the year
        // start. W3 is qysds, and W4 belongs to org B, which is not registered.
        bill("W1", a, PERIOD, "zzs", "100");
        bill("W2", a, YEAR_START, "zzs", "30");
        bill("W3", a, PERIOD, "qysds", "5");
        bill("W4", b, PERIOD, "zzs", "7");
        boolean sameMonth = PERIOD.equals(YEAR_START);

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_withholding_tax");
        ListView view = (ListView) Host.open(parameter);

        // The period card sums zzs in the period month: 100, or 130 when the year start is the
        // same month. The year card sums zzs from the year start: 100 + 30 = 130.
        assertEquals(new BigDecimal(sameMonth ? "130.00" : "100.00"), view.getModel().getValue("cp4_value1"));
        assertEquals(new BigDecimal("130.00"), view.getModel().getValue("cp5_value1"));
        // The list opens with org A's bills only.
        assertEquals("W1,W2,W3", billnos(view));
        // Clicking the period card narrows the list to the bills it counted, and the year card
        // narrows it to W1 and W2; refresh drops the card filter.
        view.click("cp421");
        assertEquals(sameMonth ? "W1,W2" : "W1", billnos(view));
        view.click("cp521");
        assertEquals("W1,W2", billnos(view));
        view.itemClick("toolbarap", "tblrefresh");
        assertEquals("W1,W2,W3", billnos(view));
        // After refresh, the cp521 card's style metadata holds this border value.
        assertEquals("{b={b=1px_solid_#d9d9d9}}", String.valueOf(view.getControlMetadata("cp521").get("s")));

        // An empty org search is refused with an error.
        view.search("org.id");
        assertEquals("error: 组织不能为空。", view.getShown().get(view.getShown().size() - 1));
        // Org B has no filing day, so it is reported as incomplete while its bill W4 is still
        // listed.
        view.search("org.id", String.valueOf(b.getPkValue()));
        assertEquals("error: 请完善组织信息。", view.getShown().get(view.getShown().size() - 1));
        assertEquals("W4", billnos(view));
        // Only the two search errors were shown, so opening on org A showed none.
        assertEquals(2, view.getShown().size());
    }

    private static ListView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_withholding_tax");
        return (ListView) Host.open(parameter);
    }

    @Test
    void aBillOnThePeriodsLastDayCounts() {
        // A bill on the last day of the period month still falls in the range of both cards and of
        // the period filter.
        bill("W1", org("A", true), DateUtils.getLastDateOfMonth(PERIOD), "zzs", "100");
        ListView view = list();
        assertEquals(new BigDecimal("100.00"), view.getModel().getValue("cp4_value1"));
        assertEquals(new BigDecimal("100.00"), view.getModel().getValue("cp5_value1"));
        view.click("cp421");
        assertEquals("W1", billnos(view));
    }

    @Test
    void aCardOfAnOrgWithoutAPeriodFiltersNothing() {
        DynamicObject b = org("B", false);
        DynamicObject a = org("A", true);
        bill("W4", b, PERIOD, "zzs", "7");
        // W5 lies thirteen months back, outside any period or year window.
        bill("W5", b, DateUtils.addMonth(PERIOD, -13), "zzs", "8");
        ListView view = list();
        // Opening on org B reports it as incomplete.
        assertEquals("error: 请完善组织信息。", view.getShown().get(0));
        view.click("cp421");
        // Without a period, the card click filters nothing, so both of B's bills remain.
        assertEquals("W4,W5", billnos(view));

        // Switching to A and back to B leaves B still without a period, so the year card filters
        // nothing either.
        view.search("org.id", String.valueOf(a.getPkValue()));
        view.search("org.id", String.valueOf(b.getPkValue()));
        view.click("cp521");
        assertEquals("W4,W5", billnos(view));
    }
}
