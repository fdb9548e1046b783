/*
 * Drives the list of til_jxdk_ncpjsdk_bill records through the host and checks its summary board
 * and its panel filters. setUp seeds an org that is an enabled tax main entity with a filing day.
 * Each test saves bills with bill() and then opens the list with list(). The first test checks
 * last month's totals and then adds a bill through the child form, checking that the board
 * refreshes. The second clicks two panels and checks the filtered rows and their cells.
 */
package kd.taxc.til.formplugin.inputdeduction;

import static kd.taxc.til.formplugin.inputdeduction.NcpJsdkFormPluginTest.invoice;
import static kd.taxc.til.formplugin.inputdeduction.NcpJsdkFormPluginTest.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.service.ServiceFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class NcpJsdkListPluginTest {

    /**
     * First day of the previous month. Bills dated here count on the board, and bills of any other
     * month are listed but not totalled.
     */
    private static final Date LAST_MONTH = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        // Both stores are cleared so each test sees only its own records, and log index 0 at the
        // addnew step is that click's entry.
        Store.clear();
        ServiceFactory.getLogs().clear();
        org = record("bos_org", "name", "Org A");
        record("tctb_tax_main", "orgid", org.getLong("id"), "status", "C", "enable", "1");
        // the month's VAT filing ends on its last day, so the board shows last month
        record("bdtaxr_register_address", "org", org.getLong("id"), "applyendday", 31);
    }

    /**
     * Amounts are parsed from strings, so their scale is kept as written. That matters because
     * assertEquals on BigDecimal also compares scale.
     */
    private DynamicObject bill(String source, String ncpmj, String dktax, Date period) {
        return record("til_jxdk_ncpjsdk_bill", "org", org, "taxperiod", period, "datasources", source,
                "ncpmj", new BigDecimal(ncpmj), "dktax", new BigDecimal(dktax), "billstatus", "A");
    }

    private static ListView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_jxdk_ncpjsdk_bill");
        return (ListView) Host.open(parameter);
    }

    @Test
    void boardCountsTheMonthAndAddnewSavesABillThatRefreshesIt() {
        // Worked totals: sgxz is the xz bill's 9.00, fpyrje is the source-4 bill's 200.00, ygrzje
        // is 100.00 + 200.00 = 300.00 and bqjsdkse is 9.00 + 13.00 = 22.00. The source-3 bill
        // dated two months back adds nothing.
        bill("xz", "100.00", "9.00", LAST_MONTH);
        bill("4", "200.00", "13.00", LAST_MONTH);
        bill("3", "500.00", "45.00", DateUtils.addMonth(LAST_MONTH, -1));

        ListView view = list();
        assertEquals(new BigDecimal("9.00"), view.getModel().getValue("sgxz"));
        assertEquals(new BigDecimal("200.00"), view.getModel().getValue("fpyrje"));
        assertEquals(new BigDecimal("300.00"), view.getModel().getValue("ygrzje"));
        assertEquals(new BigDecimal("22.00"), view.getModel().getValue("bqjsdkse"));
        // All three bills are listed, whatever their period.
        assertEquals(3, view.getRows().size());

        // The invoice is saved before addnew so the child form's invoice list already holds it
        // when it opens.
        DynamicObject inv = invoice(org, LAST_MONTH, "1000.00");
        view.itemClick("toolbarap", "addnew");
        FormView form = view.getChildren().get(0);
        assertEquals("form: til_jxdk_ncpjsdk_form", view.getShown().get(0));
        assertEquals("打开农产品计算抵扣新增页面", ServiceFactory.getLogs().get(0).getOpDescription());
        ((BillList) form.getControl("billlistap1")).select(inv.getPkValue());
        form.itemClick("toolbarap", "save");
        form.close();
        assertEquals(new BigDecimal("112.00"), view.getModel().getValue("bqjsdkse"));
        assertEquals(new BigDecimal("1200.00"), view.getModel().getValue("fpyrje"));
        assertEquals(4, view.getRows().size());
    }

    @Test
    void aPanelFiltersTheListAndManualRowsShowTheirAmountsInTheEntryColumns() {
        DynamicObject manual = bill("xz", "100.00", "9.00", LAST_MONTH);
        bill("3", "200.00", "18.00", LAST_MONTH);

        ListView view = list();
        // Clicking the sgxzflex panel keeps only the xz bill and gives the panel a border.
        view.click("sgxzflex");
        assertEquals(1, view.getRows().size());
        assertEquals(manual.getPkValue(), view.getRows().get(0).getPkValue());
        // The border style sits in the panel metadata under s, then b, then b.
        assertEquals("2px_solid_#5582F3", ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) view.getControlMetadata("sgxzflex").get("s")).get("b")).get("b"));
        // Manual rows show a fixed text as billno, and their ncpmj and dktax amounts in the entry
        // columns fpje and fpdkse.
        assertEquals("手工新增", view.getCell(0, "billno"));
        assertEquals(new BigDecimal("100.00"), view.getCell(0, "entryentity.fpje"));
        assertEquals(new BigDecimal("9.00"), view.getCell(0, "entryentity.fpdkse"));

        // Switching to the fpyrflex panel keeps only the source-3 bill, whose billno starts with a
        // fixed prefix.
        view.click("fpyrflex");
        assertEquals(1, view.getRows().size());
        assertTrue(view.getCell(0, "billno").toString().startsWith("农产品收购发票"));
    }
}
