/*
 * Checks the manual sign dialog opened from the list toolbar. The dialog defaults its org to the
 * org in the RequestContext and refuses to register until that org has an audited, enabled tax
 * main record. It also refuses a transfer date in a declared period. Once both checks pass, it
 * saves exactly one bill and closes. The test saves state between clicks, so the order of the
 * steps decides which refusal appears.
 */
package kd.taxc.til.formplugin.tio;

import static kd.taxc.til.formplugin.tio.TioData.date;
import static kd.taxc.til.formplugin.tio.TioData.declared;
import static kd.taxc.til.formplugin.tio.TioData.last;
import static kd.taxc.til.formplugin.tio.TioData.openList;
import static kd.taxc.til.formplugin.tio.TioData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;

class IntransferOutHandDialogPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @AfterEach
    void signOut() {
        // Restores the context org to 0 so later tests do not open dialogs with this test's org as
        // default.
        RequestContext.get().setOrgId(0L);
    }

    @Test
    void currentTaxOrgIsDefaultAndOnlyAnAuditedTaxMainInAnOpenPeriodRegisters() {
        // A second tax org saved first shows that the default follows the context org, not the
        // first stored org.
        save("bos_org", "name", "other", "fistax", true);
        DynamicObject org = save("bos_org", "name", "A", "fistax", true);
        // Declares March 2024, the period of the first transfer date tried below.
        declared(org, "2024-03");
        RequestContext.get().setOrgId(org.getLong("id"));
        ListView list = openList();
        list.itemClick("toolbarap", "manualsign");
        FormView hand = list.getChildren().get(0);
        assertEquals(org.getPkValue(), ((DynamicObject) hand.getModel().getValue("org")).getPkValue());
        hand.getModel().setValue("signtaxamount", new BigDecimal("12.50"));
        hand.getModel().setValue("type", "3");
        hand.getModel().setValue("mark", "by hand");

        // First click is refused because no tctb_tax_main exists yet for the org.
        hand.getModel().setValue("transferdate", date("2024-03-20"));
        hand.click("btnok");
        // Adds a tax main with status "C" and enable "1"; the next click then passes the org check
        // and fails on the declared March period.
        save("tctb_tax_main", "orgid", org.getLong("id"), "status", "C", "enable", "1");
        hand.click("btnok");
        // Moving the date to April lets the third click save the bill.
        hand.getModel().setValue("transferdate", date("2024-04-20"));
        hand.click("btnok");

        // Only the two refusals appear in the dialog's own messages; the success message goes to
        // the list instead.
        assertEquals(Arrays.asList("error: 当前税务组织未审核或不可用，无法执行当前操作。", "error: 当前选中的“转出所属税期2024年3月”已存在申报记录，请重新选择。"), hand.getShown());
        List<DynamicObject> bills = QueryServiceHelper.query("til_in_transfer_out_bill",
                "org,signamount,allocatestate,transferdate,datasource,invoicesigntype,mark,entryentity.type as type,entryentity.amount as amount", null);
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // The saved bill gets allocatestate "1", datasource "2", sign type manualsign and the
        // entered mark and type.
        assertEquals(Arrays.asList(org.getPkValue(), "1", "2", "manualsign", "by hand", "3"), Arrays.asList(bill.get("org"),
                bill.get("allocatestate"), bill.get("datasource"), bill.get("invoicesigntype"), bill.get("mark"), bill.get("type")));
        // Sign and entry amounts both carry 12.50, and the transfer date chosen as 20 April is
        // stored as the first of April.
        assertEquals("12.50/12.50/2024-04-01", bill.getBigDecimal("signamount") + "/" + bill.getBigDecimal("amount") + "/" + bill.getString("transferdate").substring(0, 10));
        assertEquals("success: 登记成功", last(list));
        // A manual bill has no invoice, so its invoice number shows the dash.
        assertEquals("——", list.getCell(0, "invoiceno"));
        assertTrue(hand.isClosed());
    }
}
