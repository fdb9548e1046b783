/*
 * Drives the list page of til_customs_payment through the host and checks its org filter, its
 * tax-period board cards and how clicking a card narrows the list. Each payment is saved with a
 * verify status and a term status, and the expected card figures follow from those pairs. For org
 * A, P1 alone fills the first card's count, P2 adds to its second value, and P3 and P4 make up the
 * second card. After a search or a delete the cards show the figures of the current org. An empty
 * org filter, or one that matches no org, is reported as an error.
 */
package kd.taxc.til.formplugin.customs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class InCustomsPaymentListPluginTest {

    /** The tax period: the filing day (31) has not passed, so it is last month. */
    private static final Date PERIOD = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1);

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Creates one record of the entity and saves it. The fields are set from arguments that must
     * come in name, value pairs.
     */
    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Each org made here gets a register address with filing day 31, which puts PERIOD in the
     * previous month. An org saved without one is reported when the page opens, as the last test
     * shows.
     */
    private static DynamicObject org(String name) {
        DynamicObject org = save("bos_org", "name", name);
        save("bdtaxr_register_address", "org", org, "applyendday", 31);
        return org;
    }

    /**
     * All payments share PERIOD and type zzs; only the org, the two statuses and the deductible
     * amount vary.
     */
    private static void payment(String billno, DynamicObject org, String verify, String term, String amount) {
        save("til_customs_payment", "billno", billno, "org", org, "period", PERIOD, "verifystatus", verify, "cometermstatus", term,
                "type", "zzs", "yxdkskje", new BigDecimal(amount));
    }

    /**
     * The bill numbers are sorted and joined, so the checks do not depend on the order in which
     * the list returns its rows.
     */
    private static String billnos(ListView view) {
        return view.getRows().stream().map(r -> r.getString("billno")).sorted().collect(Collectors.joining(","));
    }

    @Test
    void boardCardsSearchRefreshAndDelete() {
        DynamicObject a = org("A");
        DynamicObject b = org("B");
        payment("P1", a, "true", "yesverify", "100.005");
        payment("P2", a, "true", "not", "50");
        payment("P3", a, "false", "not", "30");
        payment("P4", a, "lack", "not", "20");
        payment("P5", b, "true", "yesverify", "7");

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_customs_payment");
        ListView view = (ListView) Host.open(parameter);

        // The org column is expected to be a required drop-down of both orgs, with A, the first
        // org saved, as its default.
        CommonFilterColumn orgColumn = ((FilterContainer) view.getControl("filtercontainerap")).getCommonFilterColumn("org.id");
        assertEquals("enum", orgColumn.getType());
        assertTrue(orgColumn.isMustInput());
        assertEquals(2, orgColumn.getComboItems().size());
        assertEquals(String.valueOf(a.getPkValue()), orgColumn.getDefaultValues().get(0));
        // Only two cards are expected, so cp3 stays hidden.
        assertFalse(view.isVisible("cp3"));
        assertEquals(String.format("%s年%s月税期看板", DateUtils.getYearOfDate(PERIOD), DateUtils.getMonthOfDate(PERIOD)),
                view.getModel().getValue("cardtitle"));
        assertEquals(1, view.getModel().getValue("cp1_text1"));
        // 100.005 shows as 100.01, so the card sum is rounded to two places with halves going up;
        // half-even rounding would give 100.00.
        assertEquals(new BigDecimal("100.01"), view.getModel().getValue("cp1_value1"));
        assertEquals(new BigDecimal("50.00"), view.getModel().getValue("cp1_value2"));
        // P3 (verify false) and P4 (verify lack) together give count 2 and value 30 + 20 = 50.00.
        assertEquals(2, view.getModel().getValue("cp2_text1"));
        assertEquals(new BigDecimal("50.00"), view.getModel().getValue("cp2_value1"));
        assertEquals("P1,P2,P3,P4", billnos(view));

        // Clicking a card filters the list to that card's payments. The refresh button drops the
        // card filter and shows all of org A's payments again.
        view.click("cp221");
        assertEquals("P3,P4", billnos(view));
        view.click("cp121");
        assertEquals("P1", billnos(view));
        view.itemClick("toolbarap", "tblrefresh");
        assertEquals("P1,P2,P3,P4", billnos(view));

        // Searching with no org value is refused with the required-org error.
        view.search("org.id");
        assertEquals("error: 组织不能为空。", view.getShown().get(view.getShown().size() - 1));
        // Switching to org B lists only P5, and the first card is recomputed from B's single
        // payment of 7.
        view.search("org.id", String.valueOf(b.getPkValue()));
        assertEquals("P5", billnos(view));
        assertEquals(new BigDecimal("7.00"), view.getModel().getValue("cp1_value1"));

        view.search("org.id", String.valueOf(a.getPkValue()));
        // Deleting P1 leaves org A with no payment in the first card, so its count falls to 0.
        view.select(view.getRows().stream().filter(r -> "P1".equals(r.getString("billno"))).findFirst().get().getPkValue());
        view.itemClick("toolbarap", "delete");
        assertEquals("P2,P3,P4", billnos(view));
        assertEquals(0, view.getModel().getValue("cp1_text1"));
    }

    @Test
    void fastSearchByAnOrgNumberThatMatchesNoOrgAsksForAnOrg() {
        payment("P1", org("A"), "true", "yesverify", "10");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_customs_payment");
        ListView view = (ListView) Host.open(parameter);

        // A fast-search condition on org.number whose value X-9 matches no saved org. The page
        // shows the required-org error and keeps listing P1.
        Map<String, List<Object>> condition = new HashMap<>();
        condition.put("FieldName", Collections.singletonList("org.number"));
        condition.put("Value", Collections.singletonList("X-9"));
        FilterContainer filter = (FilterContainer) view.getControl("filtercontainerap");
        view.request(() -> filter.commonSearch(Collections.singletonList(condition), new ArrayList<>(), "til_customs_payment"));
        assertEquals("error: 组织不能为空。", view.getShown().get(view.getShown().size() - 1));
        assertEquals("P1", billnos(view));
    }

    @Test
    void aPaymentOnThePeriodsLastDayCountsAndACardWithoutAPeriodFiltersNothing() {
        // B is saved first and has no register address, so it is the org the page opens on, and
        // the missing org data is reported at once.
        DynamicObject b = save("bos_org", "name", "B");
        DynamicObject a = org("A");
        // P1 is dated on the last day of PERIOD and must still count in that period's card.
        save("til_customs_payment", "billno", "P1", "org", a, "period", DateUtils.getLastDateOfMonth(PERIOD), "verifystatus", "true",
                "cometermstatus", "yesverify", "type", "zzs", "yxdkskje", new BigDecimal("10"));
        payment("P2", b, "true", "yesverify", "7");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_customs_payment");
        ListView view = (ListView) Host.open(parameter);
        assertEquals("error: 请完善组织信息。", view.getShown().get(0));
        // For org B no board period can be worked out, so clicking the card filters nothing by
        // period and the list still shows B's P2.
        view.click("cp121");
        assertEquals("P2", billnos(view));

        view.search("org.id", String.valueOf(a.getPkValue()));
        assertEquals(new BigDecimal("10.00"), view.getModel().getValue("cp1_value1"));
        view.click("cp121");
        assertEquals("P1", billnos(view));
    }
}
