/*
 * Opens the project-divide dialog the way the invoice report does and checks how it spreads
 * invoice tax over projects. Setup saves an org, two invoice types, two projects with contract
 * amounts and one earlier divide for invoice 11. open passes the selected tax, the project keys
 * and one map per invoice as custom parameters. The tests recompute rows under the three divide
 * modes "a", "b" and "c", check the ratio and amount limits enforced by the OK button, and read
 * back the saved detail records.
 */
package kd.taxc.til.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TilDevideDetailPluginTest {

    private DynamicObject org, special, bridge, tunnel;

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Saves a project with one contract row; a project's contract amount in the dialog is the sum
     * of all its contract rows.
     */
    private DynamicObject project(String name, String contractAmount) {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("tcvat_prepay_project_info");
        project.set("name", name);
        project.getDynamicObjectCollection("contractentity").addNew().set("amount", new BigDecimal(contractAmount));
        SaveServiceHelper.save(new DynamicObject[]{project});
        return project;
    }

    /** Projects Bridge (contract 100) and Tunnel (contract 300); an earlier divide of invoice 11 exists. */
    @BeforeEach
    void data() {
        Store.clear();
        org = save("bos_org", "name", "Org A");
        special = save("bd_invoicetype", "number", "4");
        save("bd_invoicetype", "number", "1");
        bridge = project("Bridge", "100");
        tunnel = project("Tunnel", "300");
        // An earlier detail of type "c" for invoice 11 lets the tests show that saving replaces it
        // rather than adding a second record.
        save("til_devide_detail", "invoiceid", "11", "baseinvoicetype", special, "devidetype", "c");
    }

    /** Opens the dialog as the report does, with a report row (as a map) per invoice. */
    private FormView open(String sumtax, String... invoiceNoAndTax) {
        // The arguments after sumtax alternate invoice number and tax amount; each pair becomes
        // one report-style row of type "4" whose invoice code is "C" plus the number.
        List<Map<String, Object>> invoices = new ArrayList<>();
        for (int i = 0; i < invoiceNoAndTax.length; i += 2) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", invoiceNoAndTax[i]);
            row.put("type", "4");
            row.put("org", org);
            row.put("invoicecode", "C" + invoiceNoAndTax[i]);
            row.put("invoiceno", invoiceNoAndTax[i]);
            row.put("taxamount", new BigDecimal(invoiceNoAndTax[i + 1]));
            invoices.add(row);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_project_devide");
        parameter.setCustomParam("selectsumtax", new BigDecimal(sumtax));
        // Project keys are passed as one comma-joined string in the order Bridge then Tunnel,
        // which fixes the order of the entry rows.
        parameter.setCustomParam("projectid", bridge.getPkValue() + "," + tunnel.getPkValue());
        parameter.setCustomParam("invoices", invoices);
        return Host.open(parameter);
    }

    private static String column(FormView view, String field) {
        // Values are stripped of trailing zeros so that 22.50 and 22.5 compare equal as text.
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString())
                .collect(Collectors.joining("|"));
    }

    /**
     * Loads every stored divide detail, so the size checks count details for all invoices.
     */
    private static List<DynamicObject> details() {
        return Arrays.asList(BusinessDataServiceHelper.load("til_devide_detail", "*", null));
    }

    private static String saved(DynamicObject detail, String field) {
        return ((DynamicObjectCollection) detail.get("entryentity")).stream().map(r -> r.getBigDecimal(field).stripTrailingZeros().toPlainString())
                .collect(Collectors.joining("|"));
    }

    @Test
    void dividesByContractAmountAndReplacesTheInvoicesDetail() {
        // In mode "a" each ratio is the contract amount over the contract total, 100/400 = 0.25
        // and 300/400 = 0.75, and each row's tax is 90 × ratio, giving 22.5 and 67.5.
        FormView view = open("90.00", "11", "90");
        assertEquals(new BigDecimal("90.00"), view.getModel().getValue("sumtax"));
        assertEquals("100|300", column(view, "intamount"));
        assertEquals("0.25|0.75", column(view, "floatratio"));
        assertEquals("22.5|67.5", column(view, "inttaxamount"));
        // With a single invoice, radiofield2 stays enabled.
        assertTrue(view.isEnabled("radiofield2"));

        // A successful OK returns "save_success" to the caller and closes the dialog.
        view.click("btnok");
        assertEquals("save_success", view.getReturnData());
        assertTrue(view.isClosed());
        DynamicObject detail = details().get(0);
        // Only one detail remains, so the earlier detail for invoice 11 was replaced; its type
        // code "4" resolves to the saved invoice type and its org is stored as a key.
        assertEquals(1, details().size());
        assertEquals("a", detail.getString("devidetype"));
        assertEquals(special.getPkValue(), detail.getDynamicObject("baseinvoicetype").getPkValue());
        assertEquals(org.getPkValue(), detail.getLong("org"));
        assertEquals("C11", detail.getString("invoicecode"));
        assertEquals("22.5|67.5", saved(detail, "devidetax"));
        assertEquals("100|300", saved(detail, "contractamount"));
    }

    @Test
    void aProjectWithTwoContractsTakesOneRowWithTheirSum() {
        // Bridge's second contract of 200 brings it to 300, equal to Tunnel, so both ratios are
        // 0.5 and each gets 45 of the 90.
        bridge.getDynamicObjectCollection("contractentity").addNew().set("amount", new BigDecimal("200"));
        SaveServiceHelper.save(new DynamicObject[]{bridge});
        FormView view = open("90.00", "11", "90");
        assertEquals("300|300", column(view, "intamount"));
        assertEquals("0.5|0.5", column(view, "floatratio"));
        view.click("btnok");
        assertEquals("45|45", saved(details().get(0), "devidetax"));
    }

    @Test
    void ratiosMustTotalOneAndAmountsTheSumTax() {
        FormView view = open("90.00", "11", "90");
        // Mode "b" makes the ratios editable and derives each row's tax from its own ratio,
        // leaving the other rows as they are.
        view.getModel().setValue("radiogroupfield", "b");
        view.getFormModel().setEntryCurrentRowIndex("entryentity", 1);
        view.getModel().setValue("floatratio", new BigDecimal("0.5"), 1);
        // Only row 1 changes: its ratio becomes 0.5 and its tax 90 × 0.5 = 45, while row 0 keeps
        // 0.25 and 22.5.
        assertEquals("0.25|0.5", column(view, "floatratio"));
        assertEquals("22.5|45", column(view, "inttaxamount"));
        // Ratios of 0.25 + 0.5 = 75% and then 0.6 + 0.5 = 110% are refused, each with an error and
        // nothing saved, so the stored detail is still "c".
        view.click("btnok");
        view.getModel().setValue("floatratio", new BigDecimal("0.6"), 0);
        view.click("btnok");
        assertEquals(Arrays.asList("error: 分摊比例合计为【75.00%】,小于100%,请重新输入", "error: 分摊比例合计为【110.00%】,大于100%,请重新输入"), view.getShown());
        assertEquals("c", details().get(0).getString("devidetype"));

        // 0.5 + 0.5 totals exactly 100%, so this save succeeds and stores type "b".
        view.getModel().setValue("floatratio", new BigDecimal("0.5"), 0);
        view.click("btnok");
        assertEquals("b", details().get(0).getString("devidetype"));
        assertEquals("45|45", saved(details().get(0), "devidetax"));

        // Two invoices with tax 60 and 40 make up the 100 selected.
        view = open("100.00", "11", "60", "12", "40");
        // With more than one invoice, radiofield2 is disabled.
        assertFalse(view.isEnabled("radiofield2"));
        view.getModel().setValue("radiogroupfield", "c");
        // In mode "c" amounts are typed directly: row 0 keeps its 25 from mode "a" (100 × 0.25),
        // and 25 + 80 = 105 is more than the 100 that can be divided.
        view.getModel().setValue("inttaxamount", new BigDecimal("80"), 1);
        view.click("btnok");
        assertEquals("error: 分摊税额合计为【105.000000】,大于【可分摊税额】，请重新输入", view.getShown().get(0));
        view.getModel().setValue("radiogroupfield", "a");
        // Switching back to "a" recomputes the amounts from the contract ratios, 25 and 75,
        // replacing the typed 80.
        assertEquals("25|75", column(view, "inttaxamount"));
        view.click("btnok");
        // One detail is saved per invoice, each splitting its own tax by the same ratios: 60 gives
        // 15 and 45, and 40 gives 10 and 30.
        assertEquals(2, details().size());
        assertEquals("15|45", saved(details().get(0), "devidetax"));
        assertEquals("10|30", saved(details().get(1), "devidetax"));
    }
}
