/*
 * Drives the sales-bill list screen through an in-memory host and checks its summary boards, the
 * filters behind them and its toolbar. Five bills across two orgs and two months are saved first,
 * then the list is opened on them. The test reads counters and top-three boards from the list
 * model, clicks boards to narrow the rows, and narrows again by org. It then deletes, opens and
 * imports through the toolbar, checking each dialog in the order the view records it.
 */
package kd.taxc.til.formplugin.out;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

class TioOutLoginSaleListPluginTest {

    /**
     * NOW and LAST_MONTH let one bill count as this month's on one date field and last month's on
     * the other, which is how the two boards are told apart below.
     */
    private static final Date NOW = new Date();
    private static final Date LAST_MONTH = DateUtils.addMonth(NOW, -1);

    @BeforeEach
    void clear() {
        // Empties the shared Store before each test so bills saved by one test never show up in
        // another's list.
        Store.clear();
    }

    /**
     * Takes alternating field names and values, so pairs must have even length or pairs[i + 1]
     * throws; the object is saved before it is returned, so its primary key is set.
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
     * Tax is always 13% of the amount, for example 300 gives 39, so the six hundred in this
     * month's bills below gives a tax total of 78.
     */
    private static DynamicObject sale(String billno, DynamicObject org, String type, int amount, Date postdate, Date created) {
        return save("til_sale", "billno", billno, "org", org, "saletype", type, "amount", new BigDecimal(amount),
                "taxamount", new BigDecimal(amount).multiply(new BigDecimal("0.13")), "postdate", postdate, "createdatefield", created);
    }

    private static String billnos(ListView view) {
        // Bill numbers are sorted before joining so the checks do not depend on the row order the
        // list returns.
        return view.getRows().stream().map(r -> r.getString("billno")).sorted().collect(Collectors.joining(","));
    }

    private static String top(ListView view, int i) {
        // Renders board i as its label text, an equals sign and the model total, for example
        // "无偿赠送=500".
        return ((Label) view.getControl("top" + i + "name")).getText() + "=" + view.getModel().getValue("top" + i + "total");
    }

    @Test
    void boardsFilterTheListAndToolbarActsOnBills() {
        DynamicObject a = save("bos_org", "name", "A");
        DynamicObject b = save("bos_org", "name", "B");
        // S3 is posted this month but created last month, and S5 is both posted and created last
        // month, which separates the counter board from the type boards.
        DynamicObject s1 = sale("S1", a, "3", 300, NOW, NOW);
        sale("S2", a, "3", 200, NOW, NOW);
        sale("S3", a, "1", 400, NOW, LAST_MONTH);
        sale("S4", b, "13", 100, NOW, NOW);
        sale("S5", b, "5", 50, LAST_MONTH, LAST_MONTH);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_sale");
        ListView view = (ListView) Host.open(parameter);

        // The counter boards use the created date: only S1, S2 and S4 were created this month, so
        // the count is 3 and the total is 300 + 200 + 100 = 600.
        assertEquals(3, view.getModel().getValue("logincount"));
        assertEquals(0, new BigDecimal("600").compareTo((BigDecimal) view.getModel().getValue("logintotal")));
        assertEquals(0, new BigDecimal("78").compareTo((BigDecimal) view.getModel().getValue("logintaxtotal")));
        // The type boards use the posting date: type 3 sums S1 and S2 to 500, S3 gives 400, S4
        // gives 100, and S5 is left out because it was posted last month.
        assertEquals("无偿赠送=500 集体福利=400 其他=100", top(view, 1) + " " + top(view, 2) + " " + top(view, 3));
        assertEquals("S1,S2,S3,S4,S5", billnos(view));
        // A board click replaces the rows with that board's bills, and a later board click
        // replaces them again rather than adding to them.
        view.click("logincountflex");
        assertEquals("S1,S2,S4", billnos(view));
        view.click("top2flex");
        assertEquals("S3", billnos(view));

        // Filtering on org A drops S4, so the third slot falls to a type whose total is 0.
        view.search("org.id", String.valueOf(a.getPkValue()));
        assertEquals(2, view.getModel().getValue("logincount"));
        assertEquals("无偿赠送=500 集体福利=400 个人消费=0", top(view, 1) + " " + top(view, 2) + " " + top(view, 3));
        assertEquals("S1,S2,S3", billnos(view));

        // The first delete has no selection and only shows a tip; the second asks for
        // confirmation, and the bill is removed from the store only after Yes.
        view.itemClick("toolbarap", "delete");
        view.select(s1.getPkValue());
        view.itemClick("toolbarap", "delete");
        view.confirm(MessageBoxResult.Yes);
        assertNull(Store.get("til_sale", s1.getPkValue()));
        assertEquals("S2,S3", billnos(view));

        // The first row after the delete is S2, so the hyperlink opens its bill as the first child
        // view.
        view.hyperLinkClick("billno", view.getRows().get(0).getPkValue());
        assertEquals("S2", view.getChildren().get(0).getModel().getValue("billno"));
        view.itemClick("toolbarap", "add");
        view.itemClick("toolbarap", "import");
        view.itemClick("toolbarap", "export");
        // getShown keeps every tip, confirmation, success message and opened form in order,
        // covering the delete, hyperlink, add, import and export clicks.
        assertEquals("[tip: 请选择要执行的数据。, confirm: 删除后将无法恢复，确定删除?, success: 删除成功, form: til_sale, form: til_sale, "
                + "form: bos_importstart, form: bos_exportdataprogress]", view.getShown().toString());
        // The bill opened by add is the second child and takes org A from the list's org filter.
        assertEquals(a.getPkValue(), ((DynamicObject) view.getChildren().get(1).getModel().getValue("org")).getPkValue());
    }
}
