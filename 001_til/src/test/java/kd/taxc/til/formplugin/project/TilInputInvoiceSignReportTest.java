/*
 * Drives the input-invoice sign report for the current org and checks its rows, filters, board and
 * toolbar actions. Setup saves invoices of three types for org A and one for org B, three projects
 * of which one is closed, project tags for invoices 001 and 002, and a divide record for 002. The
 * tests read the report columns, including a final total row, and narrow them with column filters,
 * fast filters and board cards. They also check how the toolbar tags, splits, divides and cancels,
 * with every tip, error, confirmation and opened form read back in order from getShown.
 */
package kd.taxc.til.formplugin.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TilInputInvoiceSignReportTest {

    /**
     * Month-level dates in the report are compared against this yyyy-MM text of the current month.
     */
    private static final String PERIOD = new SimpleDateFormat("yyyy-MM").format(new Date());
    private DynamicObject orgA, orgB, special, ordinary, bridge, tunnel, inv1, inv2, inv3, divide2;

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject invoice(String entity, DynamicObject org, DynamicObject type, String no, String tax) {
        return save(entity, "org", org, "tax_org", org, "invoice_type", type, "invoice_code", "C" + no, "invoice_no", no,
                "tax_period", Timestamp.valueOf("2024-05-01 00:00:00"), "total_tax_amount", new BigDecimal(tax),
                "invoice_date", Timestamp.valueOf("2024-05-03 00:00:00"));
    }

    /**
     * Org A: 001 (special) tagged to Bridge this period and split; 002 (ordinary) tagged to Bridge and Tunnel long
     * ago and divided this period; 003 (electric) untagged. Org B: 004 untagged.
     */
    @BeforeEach
    void data() {
        Store.clear();
        // Records stamped with now count as this period; the tags on 002 use a 2023 stamp so they
        // do not.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        orgA = save("bos_org", "name", "Org A", "fisaccounting", "1");
        orgB = save("bos_org", "name", "Org B", "fisaccounting", "1");
        // The report opens for the org in the request context, which is why org B's invoice 004 is
        // absent from the default rows.
        RequestContext.get().setOrgId(orgA.getLong("id"));
        // All three types are marked issystem "1"; a later test adds a type without that mark.
        special = save("bd_invoicetype", "number", "4", "issystem", "1");
        ordinary = save("bd_invoicetype", "number", "1", "issystem", "1");
        DynamicObject electric = save("bd_invoicetype", "number", "26", "issystem", "1");
        inv1 = invoice("rim_inv_special", orgA, special, "001", "100");
        inv2 = invoice("rim_inv_ordinary", orgA, ordinary, "002", "30");
        inv3 = invoice("rim_inv_electric", orgA, electric, "003", "50");
        invoice("rim_inv_special", orgB, special, "004", "70");
        // Only open projects are offered when tagging, so "Closed" never shows up in the picker.
        bridge = save("tcvat_prepay_project_info", "name", "Bridge", "org", orgA, "projectstatus", "open", "split", "1");
        tunnel = save("tcvat_prepay_project_info", "name", "Tunnel", "org", orgA, "projectstatus", "open", "split", "1");
        save("tcvat_prepay_project_info", "name", "Closed", "org", orgA, "projectstatus", "close");
        // 001 is tagged to Bridge this period and marked split; 002 has two old tags, Bridge and
        // Tunnel, and a divide made this period.
        save("til_in_invoice_project", "project", bridge, "invoiceid", inv1.getString("id"), "baseinvoicetype", special, "createtime", now, "split", "true");
        Timestamp old = Timestamp.valueOf("2023-01-10 10:00:00");
        save("til_in_invoice_project", "project", bridge, "invoiceid", inv2.getString("id"), "baseinvoicetype", ordinary, "createtime", old);
        save("til_in_invoice_project", "project", tunnel, "invoiceid", inv2.getString("id"), "baseinvoicetype", ordinary, "createtime", old);
        divide2 = save("til_devide_detail", "invoiceid", inv2.getString("id"), "baseinvoicetype", ordinary, "createtime", now,
                "sumtaxamount", new BigDecimal("30"));
    }

    private static ReportView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("til_in_invoice_sign");
        return (ReportView) Host.open(parameter);
    }

    private static String column(ReportView report, String field) {
        // Joins one field over every row, including the trailing total row, which is why most
        // expected strings end with "|".
        return report.getRows().stream().map(r -> r.getString(field)).collect(Collectors.joining("|"));
    }

    @Test
    void queryGivesTheOrgsInvoicesWithProjectsDivideStateCurrentPeriodAndTotals() {
        ReportView report = open();

        // Rows are the three invoices of org A followed by the total row, whose invoice number is
        // empty.
        assertEquals("001|002|003|", column(report, "invoiceno"));
        // An invoice tagged to several projects lists their names comma-joined, as for 002.
        assertEquals("Bridge|Bridge,Tunnel||", column(report, "projectname"));
        assertEquals("true|false|false|", column(report, "splitsign"));
        // Divide state is set only on 002, the invoice with a divide record; the others are empty.
        assertEquals("|1||", column(report, "devidestate"));
        // Only 001's tag falls in the current month, so only its row shows the period; 002's 2023
        // tags show nothing.
        assertEquals(PERIOD + "|||", column(report, "projectcreatetime"));
        assertEquals("|" + PERIOD + "||", column(report, "devidetime"));
        assertEquals(bridge.getPkValue() + "," + tunnel.getPkValue(), report.getRows().get(1).getString("projectid"));
        assertEquals(divide2.getLong("id"), report.getRows().get(1).getLong("devideid"));
        // The total row has type "count" and sums org A's tax, 100 + 30 + 50 = 180.00, leaving out
        // org B's 70.
        DynamicObject total = report.getRows().get(3);
        assertEquals("count", total.getString("type"));
        assertEquals(new BigDecimal("180.00"), total.getBigDecimal("taxamount"));
        // The report carries a fids column that is hidden.
        assertTrue(report.getColumns().stream().anyMatch(c -> ((ReportColumn) c).getFieldKey().equals("fids") && ((ReportColumn) c).isHide()));
    }

    @Test
    void dynamicColumnAndFastFiltersNarrowTheRowsAndNoMatchGivesAnEmptyReport() {
        ReportView report = open();
        // Divide status 1 keeps only 002, plus the total row.
        report.setFilterValue("devidestatus", "=", "1");
        report.search();
        assertEquals("002|", column(report, "invoiceno"));

        report.setFilterValue("devidestatus", "=", null);
        // Both filters must hold: the fast filter allows 001 and 003, but only 001 carries a
        // Bridge tag.
        report.setFilterValue("projectname", "like", "%Bridge%");
        report.setFastFilterValue("fastinvoiceno", "001", "003");
        report.search();
        assertEquals("001|", column(report, "invoiceno"));

        report.setFilterValue("projectname", "like", null);
        // Org B has only a special invoice, so asking for ordinary ones under org B gives no rows,
        // while the 30 columns stay in place.
        report.setFilterValue("orgs.id", "=", orgB.getString("id"));
        report.setFilterValue("baseinvoicetype.id", "=", ordinary.getString("id"));
        report.search();
        assertEquals(0, report.getRows().size());
        assertEquals(30, report.getColumns().size());

        // An "is null" test on the org name is refused with an error rather than run.
        report.setFilterValue("orgs.name", "is null", new QEmptyValue());
        report.search();
        assertEquals("error: 核算组织不能选择为空或不为空", report.getShown().get(report.getShown().size() - 1));
    }

    @Test
    void anUnknownOrgNameOrAnUnmappedTypeGivesAnEmptyReportAndBoard() {
        // Type 12 is saved for this test only, so it can be chosen as a filter although no invoice
        // has it.
        save("bd_invoicetype", "number", "12", "issystem", "1");
        ReportView report = open();
        report.setFilterValue("orgs.id", "=", null);
        // An org name that matches no org empties both the rows and the board counter.
        report.setFilterValue("orgs.name", "=", "Org C");
        report.search();
        assertEquals(0, report.getRows().size());
        assertEquals(0L, report.getModel().getValue("wgjsl"));

        report.setFilterValue("orgs.name", "=", null);
        // Filtering on type 12 also gives no rows and a zero board.
        report.setFilterValue("baseinvoicetype.id", "=", QueryServiceHelper.queryOne("bd_invoicetype", "id", new QFilter[]{new QFilter("number", "=", "12")}).getString("id"));
        report.search();
        assertEquals(0, report.getRows().size());
        assertEquals(0L, report.getModel().getValue("wgjsl"));
    }

    @Test
    void toolbarTagsAnInvoiceOfATypeNotMarkedSystem() {
        // A type without issystem set still lists its invoice, here 005 as row 3, and can be
        // tagged like the others.
        DynamicObject roll = save("bd_invoicetype", "number", "3");
        invoice("rim_inv_ordinary", orgA, roll, "005", "20");
        ReportView report = open();
        assertEquals("001|002|003|005|", column(report, "invoiceno"));
        // Rows are selected by index in the current report order.
        report.select(3);
        report.itemClick("toolbarap", "projectsign");
        ListView picker = (ListView) report.getChildren().get(0);
        picker.select(tunnel.getPkValue());
        picker.click("btnok");
        assertEquals("Tunnel", report.getRows().get(3).getString("projectname"));
    }

    @Test
    void toolbarTagsSplitsDividesAndCancels() {
        ReportView report = open();
        report.select(2);
        report.itemClick("toolbarap", "projectsign");
        ListView picker = (ListView) report.getChildren().get(0);
        // The picker lists only the open projects in name order, leaving out "Closed".
        assertEquals("Bridge|Tunnel", picker.getRows().stream().map(r -> r.getString("name")).collect(Collectors.joining("|")));
        picker.select(tunnel.getPkValue());
        picker.click("btnok");
        assertEquals("Tunnel", report.getRows().get(2).getString("projectname"));

        // Split and cancel split each flip the split sign of the selected row and refresh it.
        report.select(2);
        report.itemClick("toolbarap", "splitinvoice");
        assertEquals("true", report.getRows().get(2).getString("splitsign"));
        report.select(2);
        report.itemClick("toolbarap", "cancelsplitinvoice");
        assertEquals("false", report.getRows().get(2).getString("splitsign"));

        // Divide on 002 opens the divide dialog with its tax of 30.00 and the row's comma-joined
        // project keys; the dialog's "save_success" return is what makes the report show a success
        // message.
        report.select(1);
        report.itemClick("toolbarap", "devide");
        FormView dialog = report.getChildren().get(1);
        assertEquals("til_project_devide", dialog.getFormShowParameter().getFormId());
        assertEquals(new BigDecimal("30.00"), dialog.getFormShowParameter().getCustomParams().get("selectsumtax"));
        assertEquals(report.getRows().get(1).getString("projectid"), dialog.getFormShowParameter().getCustomParam("projectid"));
        dialog.returnDataToParent("save_success");
        dialog.close();

        // Cancelling a divide needs a Yes to its confirmation, then deletes the divide record and
        // sets the divide state to "0".
        report.select(1);
        report.itemClick("toolbarap", "canceldevide");
        report.confirm(MessageBoxResult.Yes);
        assertTrue(QueryServiceHelper.query("til_devide_detail", "id", null).isEmpty());
        assertEquals("0", report.getRows().get(1).getString("devidestate"));

        // Cancelling 003's new tag drops the tag count from four to three, leaving 001's tag and
        // 002's two.
        report.select(2);
        report.itemClick("toolbarap", "cancelprojectsign");
        report.confirm(MessageBoxResult.Yes);
        assertEquals(3, QueryServiceHelper.query("til_in_invoice_project", "id", null).size());
        // The full message trail in order: picker, two splits, the tag's success, the dialog, its
        // save, and each cancel with its confirmation.
        assertEquals(Arrays.asList("form: bos_listf7", "success: 操作成功", "success: 操作成功", "success: 取消成功！", "form: til_project_devide",
                "success: 操作成功", "confirm: 取消分摊后，所选数据的分摊明细数据将被清空，确认取消分摊吗？", "success: 取消成功！",
                "confirm: 取消标识后，所选数据的项目标识及分摊数据将被清空，确认取消标识吗？", "success: 取消成功！"), report.getShown());
    }

    @Test
    void toolbarRefusesWhatItChecksAndHyperlinksOpenTheDivideDetail() {
        ReportView report = open();
        // With nothing selected, the toolbar only shows a tip.
        report.itemClick("toolbarap", "projectsign");
        report.select(0);
        // 001 is already split, so it cannot be tagged again until the split is cancelled.
        report.itemClick("toolbarap", "projectsign");
        report.select(1);
        // 002 has two projects, so it cannot be marked split.
        report.itemClick("toolbarap", "splitinvoice");
        report.select(0);
        // 001's only project is Bridge, so divide is refused.
        report.itemClick("toolbarap", "devide");
        report.select(2);
        // 003 has neither a divide nor a tag, so both cancels are refused with errors.
        report.itemClick("toolbarap", "canceldevide");
        report.select(2);
        report.itemClick("toolbarap", "cancelprojectsign");
        // The two hyperlink clicks, on 001 and on the total row, add a single tip between them.
        report.hyperLinkClick(0, "invoiceno");
        report.hyperLinkClick(3, "invoiceno");
        assertEquals(Arrays.asList("tip: 请选择需要操作的数据", "error: 001发票已经分包，请先取消分包再进行操作！", "error: 002发票用于多个项目，不支持分包标识",
                "error: Bridge项目为单一项目，无需分摊，请重新选择！", "error: 003发票不存在分摊数据，无需取消分摊", "error: 003发票未标识，无需取消标识",
                "tip: 所选择数据行不存在分摊明细"), report.getShown());

        // 002 has a divide record, so its hyperlink opens that record by key, showing its tax of
        // 30.
        report.hyperLinkClick(1, "invoiceno");
        FormView detail = report.getChildren().get(0);
        assertEquals("til_devide_detail", detail.getFormShowParameter().getFormId());
        assertEquals(divide2.getPkValue(), ((BillShowParameter) detail.getFormShowParameter()).getPkId());
        assertEquals(new BigDecimal("30"), detail.getModel().getValue("sumtaxamount"));
    }

    @Test
    void boardCountsThisPeriodAndCardsNarrowAndHighlight() {
        ReportView report = open();
        // Board counters: one invoice tagged this period (001, 100), one untagged (003, 50), 30
        // divided this period (002) and 100 in split invoices (001).
        assertEquals(1L, report.getModel().getValue("bqgjsl"));
        assertEquals(new BigDecimal("100"), report.getModel().getValue("bqygjje"));
        assertEquals(1L, report.getModel().getValue("wgjsl"));
        assertEquals(new BigDecimal("50"), report.getModel().getValue("wgjje"));
        assertEquals(new BigDecimal("30"), report.getModel().getValue("bqyftje"));
        assertEquals(new BigDecimal("100"), report.getModel().getValue("yfbzse"));

        // Each card narrows the rows to its invoices and marks itself in its control metadata.
        report.click("ygjflex");
        assertEquals("001|", column(report, "invoiceno"));
        assertEquals("{s={b={b=2px_solid_#5582F3}}}", String.valueOf(report.getControlMetadata("ygjflex")));
        report.click("bqyftflex");
        assertEquals("002|", column(report, "invoiceno"));
        // Clicking another card puts the previous card's border style back.
        assertEquals("{s={b={b=1px_solid_#d9d9d9}}}", String.valueOf(report.getControlMetadata("ygjflex")));
        report.click("wgjflex");
        assertEquals("003|", column(report, "invoiceno"));
    }
}
